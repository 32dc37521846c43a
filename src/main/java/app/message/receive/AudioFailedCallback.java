/*
 * A failure callback that only reports the error; neither the receiver passed in nor the reason is
 * used.
 */
package app.message.receive;

import app.debug.ErrorReporter;
import am.sdk.action.TaskCallbacks;

/**
 * Ends an audio message whose download failed. Nothing is saved or acknowledged, so the server
 * pushes the message again after the next login.
 */
final class AudioFailedCallback implements TaskCallbacks.FailureCallback {
    /**
     * The receiver argument is not kept.
     */
    AudioFailedCallback(final MessageReceiver messageReceiver) {
    }

    @Override
    public final void onActionFailed(final String reason) {
        ErrorReporter.report();
    }
}

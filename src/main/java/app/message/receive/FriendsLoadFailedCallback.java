/*
 * A failure callback for the friends reload that reports the error and changes nothing else; the
 * reason goes unused.
 */
package app.message.receive;

import app.debug.ErrorReporter;
import am.sdk.action.TaskCallbacks;

/**
 * A friends list that could not be reloaded keeps its old content until the next login loads it.
 */
final class FriendsLoadFailedCallback implements TaskCallbacks.FailureCallback {
    /**
     * The receiver argument is not kept.
     */
    FriendsLoadFailedCallback(final MessageReceiver messageReceiver) {
    }

    @Override
    public final void onActionFailed(final String reason) {
        ErrorReporter.report();
    }
}

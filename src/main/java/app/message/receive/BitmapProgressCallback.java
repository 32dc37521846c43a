/*
 * Relays image download progress by storing it under "progress" in the message's extra JSON, then
 * posting "IMReceiveBitmapProgress" so listeners read it from the message.
 */
package app.message.receive;

import app.storage.NotificationCenter;
import app.chat.user.UserChatMessage;
import app.debug.ErrorReporter;
import am.sdk.action.TaskCallbacks;

import org.json.JSONException;

final class BitmapProgressCallback implements TaskCallbacks.ProgressCallback {
    private final UserChatMessage message;
    private MessageReceiver receiver;

    BitmapProgressCallback(final MessageReceiver messageReceiver, final UserChatMessage message) {
        this.message = message;
    }

    @Override
    public final void onProgress(final double progress) {
        if (message.getExtra() == null) {
            ErrorReporter.report();
            return;
        }
        try {
            // The value is divided by 100 before storing, so a progress of 45.0 is stored as 0.45.
            message.getExtra().put("progress", Double.valueOf(progress / 100.0));
        } catch (JSONException exception) {
            exception.printStackTrace();
            ErrorReporter.report();
            return;
        }
        NotificationCenter.getInstance().postNotification("IMReceiveBitmapProgress", message);
    }
}

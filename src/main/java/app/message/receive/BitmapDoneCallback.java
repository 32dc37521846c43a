/*
 * Writes the bytes of a finished image download into the image cache entry that MessageReceiver
 * looked up for the message, then posts "IMReceiveBitmap" with the message.
 */
package app.message.receive;

import app.storage.NotificationCenter;
import app.cache.image.ImageEntry;
import app.chat.user.UserChatMessage;
import app.debug.ErrorReporter;
import am.sdk.action.TaskCallbacks;
import app.im.task.file.DownloadTask;

final class BitmapDoneCallback implements TaskCallbacks.DoneCallback {
    private final UserChatMessage message;
    private final ImageEntry bitmapEntry;
    private final DownloadTask downloader;
    private MessageReceiver receiver;

    BitmapDoneCallback(final MessageReceiver messageReceiver, final ImageEntry bitmapEntry, final UserChatMessage message, final DownloadTask downloader) {
        this.bitmapEntry = bitmapEntry;
        this.message = message;
        this.downloader = downloader;
    }

    @Override
    public final void onActionDoneEnd() {
        // The entry must be the one named by the message's file path, or no data is written.
        if (!bitmapEntry.name.equals(message.getFilePath())) {
            ErrorReporter.report();
            return;
        }
        bitmapEntry.setData(downloader.data);
        bitmapEntry.saveFile();
        // If the entry yields no bitmap once its data is set and saved, the error is reported and
        // listeners are not told.
        if (bitmapEntry.getBitmap() == null) {
            ErrorReporter.report();
            return;
        }
        NotificationCenter.getInstance().postNotification("IMReceiveBitmap", message);
    }
}

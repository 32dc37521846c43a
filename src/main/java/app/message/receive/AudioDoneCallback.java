/*
 * Completes an incoming audio message after its file download ends. It sends the receipt, stores
 * the message, re-keys the cached audio entry to the task's fileKey with the downloaded bytes,
 * records the conversation and posts "IMReceiveAudio". MessageReceiver creates it with the
 * message, the audio entry looked up by the message's file path, and the DownloadTask it reads.
 */
package app.message.receive;

import app.storage.NotificationCenter;
import app.cache.audio.AudioCache;
import app.cache.audio.AudioEntry;
import app.chat.user.UserChatMessage;
import app.debug.ErrorReporter;
import am.sdk.action.TaskCallbacks;
import app.im.task.file.DownloadTask;

final class AudioDoneCallback implements TaskCallbacks.DoneCallback {
    private final UserChatMessage message;
    private final AudioEntry audioEntry;
    private final DownloadTask downloader;
    private MessageReceiver receiver;

    AudioDoneCallback(final MessageReceiver messageReceiver, final UserChatMessage message, final AudioEntry audioEntry, final DownloadTask downloader) {
        receiver = messageReceiver;
        this.message = message;
        this.audioEntry = audioEntry;
        this.downloader = downloader;
    }

    @Override
    public final void onActionDoneEnd() {
        // A message already stored locally only gets its receipt; nothing is saved, cached or
        // posted again.
        if (message.isLocalFileExist()) {
            MessageReceiver.reportMessage(message);
            return;
        }
        MessageReceiver.reportMessage(message);
        if (!message.saveFile()) {
            ErrorReporter.report();
            return;
        }
        // The entry must still carry the message's file path as its name, or it is left untouched.
        if (!audioEntry.name.equals(message.getFilePath())) {
            ErrorReporter.report();
            return;
        }
        AudioCache.getInstance().rename(audioEntry.name, downloader.fileKey);
        audioEntry.name = downloader.fileKey;
        audioEntry.data = downloader.data;
        audioEntry.saveFile();
        MessageReceiver.updateConversation(message);
        NotificationCenter.getInstance().postNotification("IMReceiveAudio", message);
    }
}

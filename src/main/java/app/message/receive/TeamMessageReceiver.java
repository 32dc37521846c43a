/*
 * Runs one group-message push through its checks (login, sender id, parse, name, duplicate) before
 * any state changes. It then updates three stores in a fixed order: the message file, the team's
 * history and the recent-teams list, each saved and then announced. Media is handled last,
 * asynchronously, through a DownloadTask whose done callback fills the cache entry and announces
 * it after handle has returned.
 */
package app.message.receive;

import app.base.core.service.push.PushCommandHandler;
import app.cache.audio.AudioCache;
import app.cache.audio.AudioEntry;
import app.cache.image.ImageCache;
import app.cache.image.ImageEntry;
import app.chat.team.TeamChatMessage;
import app.chat.team.TeamChatMessageCache;
import app.debug.ErrorReporter;
import app.im.command.CommandType;
import app.im.task.file.DownloadTask;
import app.session.ImSession;
import app.session.Validator;
import app.storage.NotificationCenter;
import app.team.msg.ChatMsgHistory;
import app.team.msg.TeamMsgHistoryManager;
import app.user.info.UserInfoManager;
import am.sdk.action.TaskCallbacks;
import im.history.team.RecentTeamsCache;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the push command for incoming group messages: stores the message, puts it at the head
 * of its team history (raising the unread count) and moves the group up in the recent groups. A
 * photo's image is then downloaded into the image cache and announced as
 * "IMReceiveBitmapFromGroup"; a voice message's sound is downloaded into the audio cache and the
 * team history's key posted again.
 */
public final class TeamMessageReceiver extends PushCommandHandler {
    public TeamMessageReceiver() {
        this.commandId = CommandType.IM_PUSH_CMD_IM_TEAM_MSG.getValue();
    }

    @Override
    public final void handle(JSONObject json) {
        // As for user messages, pushes are dropped while not logged in.
        if (ImSession.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined) {
            return;
        }
        try {
            // The sender's name must be known before the message is parsed.
            UserInfoManager.getInstance().putUserId(json.getString("fromCustomUserId"), json.getLong("fromuid"));
        } catch (JSONException e) {
            ErrorReporter.report();
            return;
        }
        final TeamChatMessage message = TeamChatMessageCache.getInstance().fromJson(json);
        // A null msgType drops the push. The sender must also pass the user-id check, e.g. "bob_1"
        // passes and "bob 1" fails on the space.
        if (message == null || message.msgType == null || !Validator.isValidName(message.senderName)) {
            ErrorReporter.report();
            return;
        }
        // A message already stored (a repeated push) is not added again.
        if (message.isLocalFileExist()) {
            return;
        }
        // The time text is set before the save, so the stored message carries it.
        message.updateTimeText();
        message.saveFile();

        final ChatMsgHistory history = TeamMsgHistoryManager.getInstance().getChatHistory(message.teamId);
        // The new id goes to the head, keeping the history newest first; count gains one for each
        // stored push.
        history.prependRemoteKey(message.msgId);
        history.count = history.count + 1;
        history.saveFile();
        NotificationCenter.getInstance().notify(history.getNotificationKey());

        // Recent teams are keyed by the team id in hex, e.g. team 255 is stored as "ff".
        RecentTeamsCache.getInstance().addTeamToFront(Long.toHexString(message.teamId));
        RecentTeamsCache.getInstance().saveFile();
        NotificationCenter.getInstance().notify(RecentTeamsCache.getChangedAction());

        // Audio returns from its own branch, so the photo handling below never sees it.
        if (message.msgType == TeamChatMessage.TeamMessageType.Audio) {
            // The entry is fetched before the download so the callback can fill it. The history
            // key is posted again only once the sound is saved.
            final AudioEntry audio = AudioCache.getInstance().getEntry(message.getFilePath());
            final DownloadTask audioDownloader = new DownloadTask();
            audioDownloader.fileKey = message.getFilePath();
            audioDownloader.doneCallback = new TaskCallbacks.DoneCallback() {
                @Override
                public void onActionDoneEnd() {
                    audio.data = audioDownloader.data;
                    audio.saveFile();
                    NotificationCenter.getInstance().notify(history.getNotificationKey());
                }
            };
            audioDownloader.start();
            return;
        }
        if (message.msgType != TeamChatMessage.TeamMessageType.Photo) {
            return;
        }
        final ImageEntry entry = ImageCache.getInstance().getEntry(message.getFilePath());
        // With no cache entry for the key, nothing is downloaded or posted.
        if (entry == null) {
            return;
        }
        // An image already on disk is announced at once, without a download.
        if (entry.isLocalFileExist()) {
            NotificationCenter.getInstance().postNotification("IMReceiveBitmapFromGroup", message);
            return;
        }
        final DownloadTask downloader = new DownloadTask();
        downloader.fileKey = message.getFilePath();
        downloader.doneCallback = new TaskCallbacks.DoneCallback() {
            @Override
            public void onActionDoneEnd() {
                // The bytes are set and saved before the post, so the image is in the cache when
                // the notice goes out.
                entry.setData(downloader.data);
                entry.saveFile();
                NotificationCenter.getInstance().postNotification("IMReceiveBitmapFromGroup", message);
            }
        };
        downloader.start();
    }
}

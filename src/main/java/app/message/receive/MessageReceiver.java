/*
 * Handles the push command for incoming user messages. Each push starts a FetchUserMessageTask,
 * whose done callback validates the fetched message and routes it by type. For most types, a
 * message whose local file already exists only gets a receipt, while a new one is saved,
 * acknowledged through reportMessage and announced through NotificationCenter. Text, audio and
 * photo messages also update chat history and recent contacts through updateConversation. Audio
 * and images missing from the caches are downloaded, and the callback classes finish that work
 * when the download ends. dispatchMessage holds the same per-type routing without the validation
 * checks.
 */
package app.message.receive;

import app.base.core.service.push.PushCommandHandler;
import app.storage.ChatIdUtil;
import app.storage.NotificationCenter;
import app.cache.audio.AudioCache;
import app.cache.audio.AudioEntry;
import app.cache.image.ImageCache;
import app.cache.image.ImageEntry;
import app.im.command.CommandType;
import app.im.command.request.LoadListTask;
import app.session.ImSession;
import app.session.Validator;
import app.chat.user.UserChatMessage;
import app.cache.lists.FriendsListCache;
import im.history.session.HistoryManager;
import im.history.session.RecentContactsCache;
import im.history.session.UserChatHistory;
import im.history.session.UserCustomHistory;
import app.team.info.PrivateTeamInfo;
import app.team.info.TeamInfoManager;
import app.debug.ErrorReporter;
import am.sdk.action.TaskCallbacks;
import app.im.task.file.DownloadTask;
import app.im.task.message.FetchUserMessageTask;

import imsdk.data.IMMyself;

import org.json.JSONObject;

public final class MessageReceiver extends PushCommandHandler {
    public MessageReceiver() { this.commandId = CommandType.IM_PUSH_CMD_IM_USER_MSG.getValue();
    }

    @Override
    public final void handle(JSONObject json) {
        // counter is static, so every fifth push across all instances posts "heartbeat". It is
        // counted before the login check, so pushes that arrive while logged out still count.
        if (++counter % 5 == 0) {
            NotificationCenter.getInstance().notify("heartbeat");
        }
        // While not logged in, the push is dropped without a fetch, and its JSON is not kept.
        if (ImSession.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined) {
            return;
        }
        // The message is not read from the push JSON here. The JSON goes to the task as pushData,
        // and the fetched message is read from fetchTask.message in the done callback.
        FetchUserMessageTask fetchTask = new FetchUserMessageTask();
        // A failed fetch ends with no receipt and no error report.
        fetchTask.failedCallback = new TaskCallbacks.FailureCallback() {
            @Override
            public final void onActionFailed(String s) {
            }
        };
        fetchTask.doneCallback = new TaskCallbacks.DoneCallback() {
            @Override
            public final void onActionDoneEnd() {
                final UserChatMessage message = fetchTask.message;
                // A fetch that yields no message ends silently, without an error report or a
                // receipt.
                if (message == null) {
                    return;
                }
                // The checks below drop the message with an error report and no receipt. This
                // happens when it is of type Unit, when the sender or target name is invalid, when
                // it is addressed to a uid other than the logged-in user, or when its msgId or
                // sequenceNo is zero.
                if (message.msgType == UserChatMessage.UserMessageType.Unit) {
                    ErrorReporter.report();
                    return;
                }
                if (!Validator.isValidName(message.senderName)) {
                    ErrorReporter.report();
                    return;
                }
                if (!Validator.isValidName(message.targetName)) {
                    ErrorReporter.report();
                    return;
                }
                if (message.getTargetUid() != ImSession.getInstance().getUserId()) {
                    ErrorReporter.report();
                     return;
                }
                if (message.msgId == 0) {
                    ErrorReporter.report();
                    return;
                }
                if (message.sequenceNo == 0) {
                    ErrorReporter.report();
                    return;
                }
                // Each case ends with its own return or breaks to the single reportMessage after
                // the switch. The break is how an already stored message, where isLocalFileExist
                // is true, gets its receipt without being saved or announced a second time.
                switch (message.msgType) {
                    case Normal: {
                        // For new text, the receipt goes out before saving, so it is sent however
                        // saving turns out.
                        if (!message.isLocalFileExist()) {
                            reportMessage(message);
                            message.saveFile();
                            updateConversation(message);
                            NotificationCenter.getInstance().postNotification("IMReceiveText", message);
                            return;
                        }
                        break;
                    }
                    case Audio: {
                        // An invalid audio file key breaks out of the switch, so the message still
                        // gets a receipt although nothing is stored.
                        if (!Validator.isValidFileKey(message.getFilePath())) {
                            ErrorReporter.report();
                            break;
                        }
                        if (!message.isLocalFileExist()) {
                            // The audio cache is keyed by the message's file path. If that audio
                            // file is already on disk, the message is completed at once without a
                            // download.
                            AudioEntry audioEntry = AudioCache.getInstance().getEntry(message.getFilePath());
                            if (audioEntry.isLocalFileExist()) {
                                reportMessage(message);
                                message.saveFile();
                                updateConversation(message);
                                NotificationCenter.getInstance().postNotification("IMReceiveAudio", message);
                                return;
                            }
                            // Otherwise the receipt, save, conversation update and
                            // "IMReceiveAudio" all move to AudioDoneCallback after the download,
                            // and this path sends no receipt itself.
                            DownloadTask downloader = new DownloadTask();
                            downloader.failedCallback = new AudioFailedCallback(MessageReceiver.this);
                            downloader.doneCallback = new AudioDoneCallback(MessageReceiver.this, message, audioEntry, downloader);
                            downloader.fileKey = message.getFilePath();
                            downloader.start();
                            return;
                        }
                        break;
                    }
                    case Photo: {
                        // An empty photo returns with an error and, unlike most cases, with no
                        // receipt; an invalid file key below is handled the same way.
                        if (message.content.length() == 0) {
                            ErrorReporter.report();
                            return;
                        }
                        if (!message.isLocalFileExist()) {
                            if (!Validator.isValidFileKey(message.getFilePath())) {
                                ErrorReporter.report();
                                return;
                            }
                            // A cached image completes the message now and announces
                            // "IMReceiveBitmapMessage" without a download.
                            ImageEntry bitmapEntry = ImageCache.getInstance().getEntry(message.getFilePath());
                            if (bitmapEntry.isLocalFileExist()) {
                                reportMessage(message);
                                message.saveFile();
                                updateConversation(message);
                                NotificationCenter.getInstance().postNotification("IMReceiveBitmapMessage", message);
                                return;
                            }
                            // For an image still to be fetched, the message is acknowledged,
                            // saved, added to the conversation and announced before the download
                            // starts. Listeners therefore get the message first, then progress
                            // from BitmapProgressCallback and "IMReceiveBitmap" from
                            // BitmapDoneCallback.
                            reportMessage(message);
                            message.saveFile();
                            updateConversation(message);
                            DownloadTask downloader = new DownloadTask();
                            downloader.fileKey = message.getFilePath();
                            NotificationCenter.getInstance().postNotification("IMReceiveBitmapMessage", message);
                            downloader.progressCallback = new BitmapProgressCallback(MessageReceiver.this, message);
                            downloader.doneCallback = new BitmapDoneCallback(MessageReceiver.this, bitmapEntry, message, downloader);
                            downloader.start();
                            return;
                        }
                        break;

                    }
                    case IMSDKFriendRequest: {
                        if (!message.isLocalFileExist()) {
                            // A failed save still sends the receipt before the error report, so
                            // the message is acknowledged either way. Only a successful save posts
                            // "ReceiveFriendRequest".
                            if (!message.saveFile()) {
                                reportMessage(message);
                                ErrorReporter.report();
                                return;
                            }
                            reportMessage(message);
                            NotificationCenter.getInstance().postNotification("ReceiveFriendRequest", message);

                            return;
                        }
                        break;
                    }
                    case IMSDKAgreeToFriendRequest: {
                        if (!message.isLocalFileExist()) {
                            if (!message.saveFile()) {
                                reportMessage(message);
                                ErrorReporter.report();
                                return;
                            }
                            reportMessage(message);
                            NotificationCenter.getInstance().postNotification("ReceiveAgreeToFriendRequest", message);
                            // After an agreement, the friends list is reloaded for the sender's
                            // uid, and FriendsLoadedCallback is given the message for when the
                            // list arrives.
                            LoadListTask friendTask = new LoadListTask();
                            friendTask.failedCallback = new FriendsLoadFailedCallback(MessageReceiver.this);
                            friendTask.doneCallback = new FriendsLoadedCallback(MessageReceiver.this, message);
                            friendTask.listType = LoadListTask.ListType.Friends;
                            friendTask.uid = message.getSenderUid();
                            friendTask.send();
                            return;
                        }
                        break;
                    }
                    case IMSDKRejectToFriendRequest: {
                        if (!message.isLocalFileExist()) {
                            // As with friend requests, the receipt is sent whether or not saving
                            // succeeds.
                            if (!message.saveFile()) {
                                reportMessage(message);
                                ErrorReporter.report();
                                return;
                            }
                            reportMessage(message);
                            NotificationCenter.getInstance().postNotification("ReceiveRejectToFriendRequest", message);
                            return;
                        }
                        break;
                    }
                    case IMSDKBlacklist: {
                        if (!message.isLocalFileExist()) {
                            if (!message.saveFile()) {
                                reportMessage(message);
                                ErrorReporter.report();
                                return;
                            }
                            reportMessage(message);
                            // Recent contacts are saved and the change announced only when
                            // updateContact returns true. Likewise, the friends list is saved and
                            // "FriendsListUpdated" sent only when removeConversation returns true.
                            if (RecentContactsCache.getInstance().updateContact(message.senderName)) {
                                RecentContactsCache.getInstance().saveFile();
                                NotificationCenter.getInstance().notify(RecentContactsCache.getChangedAction());
                            }
                            if (FriendsListCache.getInstance().removeConversation(message.senderName)) {
                                FriendsListCache.getInstance().saveFile();
                                NotificationCenter.getInstance().notify("FriendsListUpdated");
                                return;
                            }
                            return;
                        }
                        break;
                    }
                    case IMSDKGroupNoticeBeAdded: {
                        if (!message.isLocalFileExist()) {
                            // Here the receipt precedes saving, so a failed save is reported after
                            // the message was already acknowledged. Nothing besides saving happens
                            // for this type.
                            reportMessage(message);
                            if (!message.saveFile()) {
                                ErrorReporter.report();
                                return;
                            }
                            return;
                        }
                        break;
                    }
                    case IMSDKGroupNoticeBeRemoved: {
                        if (!message.isLocalFileExist()) {
                            // The receipt again precedes saving, so every later failure in this
                            // case happens after acknowledgement.
                            reportMessage(message);
                            if (!message.saveFile()) {
                                ErrorReporter.report();
                                return;
                            }
                            String teamKey = message.getTeamKey();
                            // The team id is derived from the message's team key. A team unknown
                            // to TeamInfoManager ends with an error after the message was already
                            // saved.
                            final long teamId = ChatIdUtil.getTeamId(teamKey);
                            PrivateTeamInfo teamInfo = TeamInfoManager.getInstance().getTeamInfo(teamId);
                            if (teamInfo == null) {
                                ErrorReporter.report();
                                return;
                            }
                            // The team info is updated and saved before any notification.
                            // "TeamUpdated:" plus teamInfo.teamId, for example "TeamUpdated:42",
                            // is posted only for Group teams, with the current user name as
                            // payload.
                            teamInfo.setOwnerUid(ImSession.getInstance().getUserId());
                            teamInfo.saveFile();
                            if (teamInfo.teamType == PrivateTeamInfo.TeamType.Group) {
                                NotificationCenter.getInstance().postNotification("TeamUpdated:" + teamInfo.teamId, ImSession.getInstance().getUserName());
                            }
                            // The team id is then removed from the session's contact ids, and the
                            // session is saved before "RemovedFromGroup" is posted.
                            ImSession.getInstance().removeContactId(teamId);
                            ImSession.getInstance().saveFile();
                            NotificationCenter.getInstance().postNotification("RemovedFromGroup", message);
                            return;
                        }
                        break;
                    }
                    // Custom messages go to a separate per-sender custom history instead of
                    // updateConversation, so recent contacts are not touched. That history gets
                    // the msgId, a count raised by one and its own new-message notification.
                    case Custom: {
                        if (!message.isLocalFileExist()) {
                            if (!message.saveFile()) {
                                reportMessage(message);
                                ErrorReporter.report();
                                return;
                            }
                            reportMessage(message);
                            final UserCustomHistory customHistory = HistoryManager.getInstance().getCustomHistory(message.senderName);
                            customHistory.addReceivedMessage(message.msgId);
                            customHistory.count = customHistory.count + 1L;
                            customHistory.saveFile();
                            NotificationCenter.getInstance().notify(customHistory.getNewMsgNotificationKey());
                            NotificationCenter.getInstance().postNotification("IMReceiveCustomMessage", message);
                            return;
                        }
                        break;
                    }
                    default: {
                        // Any other type is reported as an error but is still saved and
                        // acknowledged. If saving fails, the receipt is sent here before
                        // returning; otherwise the break leads to the receipt below.
                        ErrorReporter.report();
                        if (!message.isLocalFileExist() && !message.saveFile()) {
                            reportMessage(message);
                            ErrorReporter.report();
                            return;
                        }
                        break;
                    }
                }
                // Reached only through a break. It gives exactly one receipt to already stored
                // messages, invalid audio keys and unlisted types.
                reportMessage(message);
            }
        };
        // The callbacks and pushData are all set before start().
        fetchTask.pushData = json;
        fetchTask.start();
    }

    /**
     * 心跳
     */
    private static int counter = 0;

    /**
     * 发送消息报告
     * @param message
     *            用户消息对象
     */
    static void reportMessage(final UserChatMessage message) {
        // Sends a MessageReportTask with the message's msgId and sender uid. A null message, or a
        // zero msgId or sender uid, is reported as an error and nothing is sent. It is static and
        // package-visible so the download callbacks can send the receipt when a download ends.
        if (message == null) {
            ErrorReporter.report();
            return;
        }
        if (message.msgId == 0L) {
            ErrorReporter.report();
            return;
        }
        if (message.getSenderUid() == 0L) {
            ErrorReporter.report();
            return;
        }
        MessageReportTask reportTask = new MessageReportTask();
        reportTask.msgId = message.msgId;
        reportTask.fromUid = message.getSenderUid();
        reportTask.send();
    }

    /**
     * 更新会话
     * @param message
     *            用户消息对象
     */
    static void updateConversation(final UserChatMessage message) {
        // Adds a received message to its peer's chat history and moves the peer up in recent
        // contacts. The peer name must be valid, received must be true, and msgId must be nonzero.
        if (!Validator.isValidName(message.senderName)) {
            ErrorReporter.report();
            return;
        }
        if (!message.received) {
            ErrorReporter.report();
            return;
        }
        if (message.msgId == 0L) {
            ErrorReporter.report();
            return;
        }
        // Called for new text, audio and photo messages, including from AudioDoneCallback; custom
        // messages use their own history instead. The history is looked up by sender name, and
        // listeners on its new-message key are notified only after it is saved.
        final UserChatHistory history = HistoryManager.getInstance().getChatHistory(message.senderName);
        history.addReceivedMessage(message.msgId);
        // The unread count is raised for every received message before saving.
        ++history.count;
        history.saveFile();
        NotificationCenter.getInstance().notify(history.getNewMsgNotificationKey());
        // Unlike the blacklist case, the updateContact result is ignored here. Recent contacts are
        // saved and their change announced for every message that passes the checks above.
        RecentContactsCache.getInstance().updateContact(message.senderName);
        RecentContactsCache.getInstance().saveFile();
        NotificationCenter.getInstance().notify(RecentContactsCache.getChangedAction());
    }

    /**
     * Routes a message by type as handle's done callback does, but skips the checks on Unit type,
     * names, target uid, msgId and sequenceNo. No receipt follows the switch, so each case sends
     * its own, and each path sends at most one.
     */
    private void dispatchMessage(final UserChatMessage message) {
        switch (message.msgType) {
            case Normal: {
                if (message.isLocalFileExist()) {
                    reportMessage(message);
                    break;
                }
                reportMessage(message);
                message.saveFile();
                updateConversation(message);
                NotificationCenter.getInstance().postNotification("IMReceiveText", message);
                break;
            }
            case Photo: {
                // An empty photo returns with no receipt, as in handle.
                if (message.content.length() == 0) {
                    ErrorReporter.report();
                    return;
                }
                if (message.isLocalFileExist()) {
                    reportMessage(message);
                    break;
                }
                // An invalid photo key breaks with no receipt, because nothing runs after the
                // switch.
                if (!Validator.isValidFileKey(message.getFilePath())) {
                    ErrorReporter.report();
                    break;
                }
                ImageEntry bitmapEntry = ImageCache.getInstance().getEntry(message.getFilePath());
                if (bitmapEntry.isLocalFileExist()) {
                    reportMessage(message);
                    message.saveFile();
                    updateConversation(message);
                    NotificationCenter.getInstance().postNotification("IMReceiveBitmapMessage", message);
                    break;
                }
                reportMessage(message);
                message.saveFile();
                updateConversation(message);
                DownloadTask downloader = new DownloadTask();
                downloader.fileKey = message.getFilePath();
                NotificationCenter.getInstance().postNotification("IMReceiveBitmapMessage", message);
                downloader.progressCallback = new BitmapProgressCallback(this, message);
                downloader.doneCallback = new BitmapDoneCallback(this, bitmapEntry, message, downloader);
                downloader.start();
                return;
            }
            case Audio: {
                // An invalid audio key gets its receipt inside the case, since nothing after the
                // switch would send it.
                if (!Validator.isValidFileKey(message.getFilePath())) {
                    ErrorReporter.report();
                    reportMessage(message);
                    break;
                }
                if (message.isLocalFileExist()) {
                    reportMessage(message);
                    break;
                }
                AudioEntry audioEntry = AudioCache.getInstance().getEntry(message.getFilePath());
                if (audioEntry.isLocalFileExist()) {
                    reportMessage(message);
                    message.saveFile();
                    updateConversation(message);
                    NotificationCenter.getInstance().postNotification("IMReceiveAudio", message);
                    break;
                }
                // The download path sends no receipt here; AudioDoneCallback sends it when the
                // download ends.
                DownloadTask downloader = new DownloadTask();
                downloader.failedCallback = new AudioFailedCallback(this);
                downloader.doneCallback = new AudioDoneCallback(this, message, audioEntry, downloader);
                downloader.fileKey = message.getFilePath();
                downloader.start();
                break;
            }
            case Custom: {
                if (message.isLocalFileExist()) {
                    reportMessage(message);
                    break;
                }
                if (!message.saveFile()) {
                    reportMessage(message);
                    ErrorReporter.report();
                    break;
                }
                reportMessage(message);
                // The custom history is updated only after a successful save and the receipt.
                final UserCustomHistory customHistory = HistoryManager.getInstance().getCustomHistory(message.senderName);
                customHistory.addReceivedMessage(message.msgId);
                customHistory.count = customHistory.count + 1L;
                customHistory.saveFile();
                NotificationCenter.getInstance().notify(customHistory.getNewMsgNotificationKey());
                NotificationCenter.getInstance().postNotification("IMReceiveCustomMessage", message);
                break;
            }
            case IMSDKBlacklist: {
                if (message.isLocalFileExist()) {
                    reportMessage(message);
                    break;
                }
                if (!message.saveFile()) {
                    reportMessage(message);
                    ErrorReporter.report();
                    break;
                }
                reportMessage(message);
                // The blacklist handling matches handle: each cache is saved and announced only
                // when its update returns true.
                if (RecentContactsCache.getInstance().updateContact(message.senderName)) {
                    RecentContactsCache.getInstance().saveFile();
                    NotificationCenter.getInstance().notify(RecentContactsCache.getChangedAction());
                }
                if (FriendsListCache.getInstance().removeConversation(message.senderName)) {
                    FriendsListCache.getInstance().saveFile();
                    NotificationCenter.getInstance().notify("FriendsListUpdated");
                    break;
                }
                break;
            }
            case IMSDKFriendRequest: {
                if (message.isLocalFileExist()) {
                    reportMessage(message);
                    break;
                }
                if (!message.saveFile()) {
                    reportMessage(message);
                    ErrorReporter.report();
                    break;
                }
                reportMessage(message);
                NotificationCenter.getInstance().postNotification("ReceiveFriendRequest", message);
                break;
            }
            case IMSDKAgreeToFriendRequest: {
                if (message.isLocalFileExist()) {
                    reportMessage(message);
                    break;
                }
                if (!message.saveFile()) {
                    reportMessage(message);
                    ErrorReporter.report();
                    break;
                }
                reportMessage(message);
                NotificationCenter.getInstance().postNotification("ReceiveAgreeToFriendRequest", message);
                // The friends list reload starts only after the save, the receipt and the
                // "ReceiveAgreeToFriendRequest" post.
                final LoadListTask friendTask = new LoadListTask();
                friendTask.failedCallback = new FriendsLoadFailedCallback(this);
                friendTask.doneCallback = new FriendsLoadedCallback(this, message);
                friendTask.listType = LoadListTask.ListType.Friends;
                friendTask.uid = message.getSenderUid();
                friendTask.send();
                break;
            }
            case IMSDKRejectToFriendRequest: {
                if (message.isLocalFileExist()) {
                    reportMessage(message);
                    break;
                }
                if (!message.saveFile()) {
                    reportMessage(message);
                    ErrorReporter.report();
                    break;
                }
                reportMessage(message);
                NotificationCenter.getInstance().postNotification("ReceiveRejectToFriendRequest", message);
                break;
            }
            case IMSDKGroupNoticeBeAdded: {
                if (message.isLocalFileExist()) {
                    reportMessage(message);
                    break;
                }
                reportMessage(message);
                if (!message.saveFile()) {
                    ErrorReporter.report();
                    break;
                }
                break;
            }
            case IMSDKGroupNoticeBeRemoved: {
                if (message.isLocalFileExist()) {
                    reportMessage(message);
                    break;
                }
                // As in handle, the receipt precedes saving, and a missing team info returns after
                // the message is saved.
                reportMessage(message);
                if (!message.saveFile()) {
                    ErrorReporter.report();
                    break;
                }
                String teamKey = message.getTeamKey();
                final long teamId = ChatIdUtil.getTeamId(teamKey);
                PrivateTeamInfo teamInfo = TeamInfoManager.getInstance().getTeamInfo(teamId);
                if (teamInfo == null) {
                    ErrorReporter.report();
                    return;
                }
                teamInfo.setOwnerUid(ImSession.getInstance().getUserId());
                teamInfo.saveFile();
                if (teamInfo.teamType == PrivateTeamInfo.TeamType.Group) {
                    NotificationCenter.getInstance().postNotification("TeamUpdated:" + teamInfo.teamId, ImSession.getInstance().getUserName());
                }
                ImSession.getInstance().removeContactId(teamId);
                ImSession.getInstance().saveFile();
                NotificationCenter.getInstance().postNotification("RemovedFromGroup", message);
                break;
            }
            default: {
                // Unit and any other unlisted type land here, since this method filters no types
                // first. They are reported as an error but still saved and acknowledged.
                ErrorReporter.report();
                if (message.isLocalFileExist()) {
                    reportMessage(message);
                    break;
                }
                if (!message.saveFile()) {
                    reportMessage(message);
                    ErrorReporter.report();
                    break;
                }
                reportMessage(message);
                break;
            }
        }
    }
}

/*
 * The caller fills the public fields and calls execute() once. The stored message is marked with
 * fileStatus 1 and shown. For Photo and Audio, an UploadTask runs first, and its done callback
 * renames the file and then calls send(). send() posts the message; on reply it rekeys the message
 * to the server id with status 0. Every failure goes through failed(), which sets status -1. The
 * fields message and history are shared by the asynchronous callbacks.
 */
package app.im.action.group;

import am.sdk.action.TaskCallbacks;
import am.sdk.socket.SocketManager;
import app.chat.team.TeamChatMessage;
import app.chat.team.TeamChatMessageCache;
import app.im.command.CommandType;
import app.im.task.file.UploadTask;
import app.storage.ChatIdUtil;
import app.storage.NotificationCenter;
import app.team.msg.ChatMsgHistory;
import app.team.msg.TeamMsgHistoryManager;
import im.history.team.RecentTeamsCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one message to a group. The message is stored under its local id and shown in the team
 * history and the recent groups at once. A photo's image (the ImageCache entry its content names)
 * or a voice message's sound (its AudioCache entry) is uploaded first under the message's file key,
 * which then names the cache entry and replaces the "fileID" of the content, as for 1:1 messages.
 * Once the server has the message, the message and its history key are renamed after the server
 * id. Each status change is posted on the message's own channel.
 */
public final class GroupSendTask {
	public String groupID;
	public long localId;
	public String content;
	public TeamChatMessage.TeamMessageType msgType;
	// seconds, 0 = the socket layer's default
	public long timeout = 0;
	public TaskCallbacks.DoneCallback doneCallback;
	public TaskCallbacks.FailureCallback failureCallback;
	public TaskCallbacks.ProgressCallback progressCallback;

	private TeamChatMessage message;
	private ChatMsgHistory history;

	public void execute() {
		// ChatIdUtil turns groupID into the numeric team id that keys both the cache and the
		// history.
		final long teamId = ChatIdUtil.getTeamId(groupID);
		message = TeamChatMessageCache.getInstance().loadByLocalId(teamId, localId);
		// The message must already be stored under localId. If it is not, the task fails without
		// touching the history.
		if (message == null) {
			failureCallback.onActionFailed("IMSDK Error");
			return;
		}
		message.content = content;
		message.msgType = msgType;
		message.fileStatus = 1;
		message.saveFile();

		history = TeamMsgHistoryManager.getInstance().getChatHistory(teamId);
		// The message is listed under its local key, so the unsent message shows at once;
		// updateSentKey swaps that key later.
		history.prependLocalKey(localId);
		history.saveFile();
		NotificationCenter.getInstance().notify(history.getNotificationKey());

		RecentTeamsCache.getInstance().addTeamToFront(groupID);
		RecentTeamsCache.getInstance().saveFile();
		NotificationCenter.getInstance().notify(RecentTeamsCache.getChangedAction());

		final boolean photo = msgType == TeamChatMessage.TeamMessageType.Photo;
		// Only Photo and Audio upload first; every other type goes straight to send().
		if (!photo && msgType != TeamChatMessage.TeamMessageType.Audio) {
			send();
			return;
		}
		UploadTask upload = new UploadTask();
		upload.fileKey = message.getFileKey();
		// The photo flag chooses whether the image or the sound is read.
		upload.data = UploadTask.readMessageFile(message, photo);
		upload.timeout = timeout;
		upload.progressCallback = progressCallback;
		upload.failedCallback = new TaskCallbacks.FailureCallback() {
			@Override
			public void onActionFailed(String reason) {
				failed(reason);
			}
		};
		upload.doneCallback = new TaskCallbacks.DoneCallback() {
			@Override
			public void onActionDoneEnd() {
				try {
					// The rename updates message.content before send() builds the body, so the
					// server gets the uploaded file key. A JSONException here fails the task
					// without sending.
					UploadTask.renameMessageFile(message, photo);
				} catch (JSONException e) {
					failed(e.toString());
					return;
				}
				send();
			}
		};
		upload.start();
	}

	private void send() {
		final JSONObject body = new JSONObject();
		try {
			body.put("teamid", message.teamId);
			// getCode gives the type's numeric code for the request body.
			body.put("msgtype", message.msgType.getCode());
			body.put("msgcontent", message.content);
		} catch (JSONException e) {
			failed(e.toString());
			return;
		}
		SocketManager.getInstance().send(CommandType.IM_CMD_SEND_TEAM_MSG, body, timeout, new SocketManager.Reply() {
			@Override
			public void onReply(int errno, JSONObject reply) {
				if (errno != 0) {
					failed(String.valueOf(errno));
					return;
				}
				// The file named by the local id goes; the message is saved again as "S_<msgId>".
				message.removeFile();
				message.msgId = reply.optLong("msgid");
				message.sendTime = reply.optLong("sendtime");
				message.updateTimeText();
				message.fileStatus = 0;
				// The rekey happens after msgId is set and before saveFile(), so the cache and the
				// saved file both use the server id.
				TeamChatMessageCache.getInstance().rekeyMessage(message);
				message.saveFile();
				// The history replaces the local key with the sent key, and the change is posted
				// on the history's channel.
				history.updateSentKey(message);
				history.saveFile();
				NotificationCenter.getInstance().notify(history.getNotificationKey());
				NotificationCenter.getInstance().notify(message.getNotifyKey());
				doneCallback.onActionDoneEnd();
			}
		});
	}

	private void failed(String reason) {
		// Upload, rename, encoding and server errors all end here. The message keeps its local id,
		// stays in the history, and is saved with status -1.
		message.fileStatus = -1;
		message.saveFile();
		NotificationCenter.getInstance().notify(message.getNotifyKey());
		failureCallback.onActionFailed(reason);
	}
}

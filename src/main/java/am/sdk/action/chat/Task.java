/*
 * execute marks the message as sending. Text and the other plain types are sent at once. Photo and
 * audio first read the message's file, upload it with UploadTask and rename the stored file before
 * sending. sendMessage posts IM_CMD_SEND_USER_MSG. On success the message takes the server's msgid
 * and send time, is rekeyed in UserChatMessageCache and saved. Every failure path goes through
 * failed, which sets status -1, notifies the row and calls errorCallback.
 */
package am.sdk.action.chat;

import am.sdk.action.TaskCallbacks;
import am.sdk.socket.SocketManager;
import app.chat.user.UserChatMessage;
import app.chat.user.UserChatMessageCache;
import app.im.command.CommandType;
import app.im.task.file.UploadTask;
import app.storage.NotificationCenter;
import app.user.info.UserInfoManager;
import app.debug.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one user chat message. A photo's or an audio's file is uploaded first, in chunks of 16 KiB,
 * under the message's file key, which then names the cache entry and replaces the "fileID" of the
 * content. fileStatus is 1 while sending, 0 once the server has the message and -1 on failure; each
 * change is posted on the message's file key, which its row listens to. Runs on the main thread.
 */
public final class Task {
	public TaskCallbacks.DoneCallback doneCallback;
	// gets the errno as a decimal string
	public TaskCallbacks.ErrorCallback errorCallback;
	// 0..100 while the file uploads
	public TaskCallbacks.ProgressCallback progressCallback;
	public UserChatMessage message;
	// seconds per request; 0 leaves the socket's default
	public long timeout;
	public long requestId;

	public void execute() {
		// Status 1 is posted before any work, so the row shows the message as sending even when a
		// failure is found right away.
		setStatus(1);
		final boolean photo = message.msgType == UserChatMessage.UserMessageType.Photo;
		if (!photo && message.msgType != UserChatMessage.UserMessageType.Audio) {
			sendMessage();
			return;
		}
		UploadTask upload = new UploadTask();
		upload.data = UploadTask.readMessageFile(message, photo);
		if (upload.data == null) {
			ErrorReporter.report();
			failed("-1");
			return;
		}
		upload.fileKey = message.getFileKey();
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
					// Must come before sendMessage, because the content's fileID is rewritten here
					// and sendMessage sends the content as it then stands.
					UploadTask.renameMessageFile(message, photo);
				} catch (JSONException e) {
					e.printStackTrace();
					ErrorReporter.report();
					failed("-1");
					return;
				}
				sendMessage();
			}
		};
		upload.start();
	}

	private void sendMessage() {
		JSONObject body;
		try {
			body = new JSONObject().put("toCustomUserId", message.targetName).put("msgtype", message.msgType.getCode())
					.put("msgcontent", message.content);
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.report();
			failed("-1");
			return;
		}
		SocketManager.getInstance().send(CommandType.IM_CMD_SEND_USER_MSG, body, timeout, new SocketManager.Reply() {
			@Override
			public void onReply(int errno, JSONObject reply) {
				if (errno != 0) {
					failed(String.valueOf(errno));
					return;
				}
				// The peer's uid from the reply is stored under its name; a reply without touid
				// stores 0.
				UserInfoManager.getInstance().putUserId(message.targetName, reply.optLong("touid"));
				// The file named by the local id gives way to the one named by the server id.
				message.removeFile();
				message.msgId = reply.optLong("msgid");
				message.sendTime = reply.optLong("sendtime");
				message.updateTimeText();
				// removeFile ran while msgId was still the local id. The cache is rekeyed after
				// msgId changes, and the file is then saved under the new id.
				UserChatMessageCache.getInstance().rekeyMessage(message);
				message.saveFile();
				setStatus(0);
				doneCallback.onActionDoneEnd();
			}
		});
	}

	private void setStatus(int status) {
		message.fileStatus = status;
		// The notification name is the file key, so only listeners on this message's row hear it.
		NotificationCenter.getInstance().notify(message.getFileKey());
	}

	private void failed(String reason) {
		setStatus(-1);
		errorCallback.onError(reason);
	}
}

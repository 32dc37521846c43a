/*
 * Asks the server for one user message by the msgid and fromuid of a push, then parses the reply
 * into message. The caller fills pushData and both callbacks, calls start(), and reads message
 * once doneCallback runs. failedCallback gets the reason as text.
 */
package app.im.task.message;

import am.sdk.action.TaskCallbacks;
import am.sdk.socket.SocketManager;
import app.chat.user.UserChatMessage;
import app.chat.user.UserChatMessageCache;
import app.im.command.CommandType;
import app.user.info.UserInfoManager;
import app.debug.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user message that a push announces. The names of both uids are recorded before the
 * reply is parsed, since the parser looks them up; message is null when the reply does not parse.
 */
public final class FetchUserMessageTask {
	public JSONObject pushData;
	public UserChatMessage message;
	public TaskCallbacks.FailureCallback failedCallback;
	public TaskCallbacks.DoneCallback doneCallback;

	public void start() {
		JSONObject body;
		try {
			// Both keys must be present as numbers. A missing one fails at once with reason "1",
			// and nothing is sent.
			body = new JSONObject().put("msgid", pushData.getLong("msgid")).put("fromuid", pushData.getLong("fromuid"));
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.report();
			failedCallback.onActionFailed("1");
			return;
		}
		SocketManager.getInstance().send(CommandType.IM_CMD_FETCH_USER_MSG, body, 0, new SocketManager.Reply() {
			@Override
			public void onReply(int errno, JSONObject reply) {
				// A non-zero errno is passed on as its decimal text, e.g. 5 becomes "5".
				if (errno != 0) {
					failedCallback.onActionFailed(String.valueOf(errno));
					return;
				}
				UserInfoManager.getInstance().putUserId(reply.optString("fromCustomUserId"), reply.optLong("fromuid"));
				UserInfoManager.getInstance().putUserId(reply.optString("toCustomUserId"), reply.optLong("touid"));
				message = UserChatMessageCache.getInstance().fromJson(reply);
				if (message != null) {
					message.sequenceNo = reply.optLong("sequenceNo");
					message.updateTimeText();
				}
				// Also reached for a reply that did not parse, so a done call does not mean
				// message is set.
				doneCallback.onActionDoneEnd();
			}
		});
	}
}

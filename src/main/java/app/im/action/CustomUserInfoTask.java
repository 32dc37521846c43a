/*
 * The caller sets userName and both callbacks, then calls start(). One request is sent; on
 * success, the reply's "info" is stored as the user's remark and saved.
 */
package app.im.action;

import am.sdk.action.TaskCallbacks;
import am.sdk.socket.SocketManager;
import app.im.command.CommandType;
import app.user.info.PrivateUserInfo;
import app.user.info.UserInfoManager;
import app.debug.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a user's custom user info at login and keeps it (saved) as the remark of the user's
 * stored info, where IMSDKCustomUserInfo.get reads it.
 */
public final class CustomUserInfoTask {
	public String userName;
	public TaskCallbacks.FailureCallback failureCallback;
	public TaskCallbacks.DoneCallback doneCallback;

	public void start() {
		JSONObject body;
		try {
			// If building the body fails, neither callback is called.
			body = new JSONObject().put("customUserId", userName);
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.report();
			return;
		}
		SocketManager.getInstance().send(CommandType.IM_CMD_GET_CUSTOM_USER_INFO, body, 0, new SocketManager.Reply() {
			@Override
			public void onReply(int errno, JSONObject reply) {
				// The reason passed on is the error number as decimal text.
				if (errno != 0) {
					failureCallback.onActionFailed(String.valueOf(errno));
					return;
				}
				final PrivateUserInfo userInfo = UserInfoManager.getInstance().getUserInfoByName(userName);
				// Only users already known to UserInfoManager are updated.
				if (userInfo == null) {
					failureCallback.onActionFailed("unknown user " + userName);
					return;
				}
				// optString gives "" when "info" is missing, so the remark becomes empty rather
				// than null.
				userInfo.remark = reply.optString("info");
				userInfo.saveFile();
				doneCallback.onActionDoneEnd();
			}
		});
	}
}

/*
 * Sends IM_CMD_SET_CUSTOM_USER_INFO with the info field and routes the reply: an error goes to
 * commonFailedListener, and success goes to recvEndListener after the session is updated. info and
 * both listeners must be set before execute().
 */
package app.sdk.remote.command;

import am.sdk.socket.SocketManager;
import app.base.core.comm.request.callback.CommonError;
import app.base.core.comm.request.callback.CommonFailedListener;
import app.base.core.comm.request.callback.RecvEndListener;
import app.im.command.CommandType;
import app.session.ImSession;
import app.debug.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the current user's custom user info on the server; once accepted it is kept (saved) as the
 * session's remark, where IMSDKCustomUserInfo.get reads it.
 */
public final class CustomUserInfoTask {
	public String info;
	public CommonFailedListener commonFailedListener;
	public RecvEndListener recvEndListener;

	public void execute() {
		JSONObject body;
		try {
			body = new JSONObject().put("info", info);
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.report();
			// A body that cannot be built is reported, and neither listener is called.
			return;
		}
		SocketManager.getInstance().send(CommandType.IM_CMD_SET_CUSTOM_USER_INFO, body, 0, new SocketManager.Reply() {
			@Override
			public void onReply(int errno, JSONObject reply) {
				// errno -1 counts as a network error and any other non-zero errno as a server
				// error, e.g. 3 gives Server.
				if (errno != 0) {
					// No data, so the listener reports the errno.
					commonFailedListener.onCommonFailed(errno == -1 ? CommonError.Network : CommonError.Server, errno, null);
					return;
				}
				// The remark changes only on success and is saved before the listener runs.
				ImSession.getInstance().remark = info;
				ImSession.getInstance().saveFile();
				recvEndListener.onRecvEnd(reply);
			}
		});
	}
}

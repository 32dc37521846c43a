/*
 * Sends an empty IM_CMD_EXTRA_INFO request. On success it copies two values from the reply into
 * ConfigStore and saves it, then hands the whole reply body to successListener. Missing keys read
 * as 0 through optLong and optInt.
 */
package app.im.net.request;

import am.sdk.socket.SocketManager;
import app.base.core.comm.request.callback.CommonError;
import app.base.core.comm.request.callback.CommonFailedListener;
import app.base.core.comm.request.callback.RecvEndListener;
import app.im.command.CommandType;
import app.session.ConfigStore;

import org.json.JSONObject;

/**
 * Fetches the app's extra info at login: the customer-service account's uid and flag, which are
 * stored in ConfigStore before successListener is called.
 */
public final class ExtraInfoRequest {
	public CommonFailedListener failureListener;
	public RecvEndListener successListener;

	public void start() {
		SocketManager.getInstance().send(CommandType.IM_CMD_EXTRA_INFO, new JSONObject(), 0,
				new SocketManager.Reply() {
					@Override
					public void onReply(int errno, JSONObject body) {
						if (errno != 0) {
							if (failureListener != null) {
								// An errno of -1 is reported as a network error and any other
								// nonzero errno as a server error; the raw errno and body are
								// passed along in both cases.
								failureListener.onCommonFailed(errno == -1 ? CommonError.Network
										: CommonError.Server, errno, body);
							}
							return;
						}
						ConfigStore.getInstance().customerServiceUid = body.optLong("customerServiceUid");
						ConfigStore.getInstance().customerServiceFlag = body.optInt("customerServiceFlag");
						ConfigStore.getInstance().saveFile();
						if (successListener != null) {
							successListener.onRecvEnd(body);
						}
					}
				});
	}
}

/*
 * Sends an empty IM_CMD_HEARTBEAT request; the reply is only logged with its errno, whether it
 * succeeded or not, and no state changes either way.
 */
package app.im.net.request;

import am.sdk.socket.SocketManager;
import app.debug.ErrorReporter;
import app.im.command.CommandType;

import org.json.JSONObject;

/**
 * One heartbeat to the server, which keeps the session alive; nothing waits for its answer.
 */
public final class HeartbeatRequest {
	public void start() {
		SocketManager.getInstance().send(CommandType.IM_CMD_HEARTBEAT, new JSONObject(), 0,
				new SocketManager.Reply() {
					@Override
					public void onReply(int errno, JSONObject body) {
						ErrorReporter.log("heartbeat errno:" + errno);
					}
				});
	}
}

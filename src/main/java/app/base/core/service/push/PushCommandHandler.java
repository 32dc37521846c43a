/*
 * commandId is read once, when SocketManager.register stores the handler under it, so changing the
 * field later does not move the handler.
 */
package app.base.core.service.push;

import org.json.JSONObject;

/**
 * A handler of one server push: SocketManager hands it the body of every push whose command id
 * equals commandId, on the main thread.
 */
public abstract class PushCommandHandler {
	public int commandId;

	public abstract void handle(JSONObject body);
}

/*
 * A lazy singleton whose register() hands four new push receivers to SocketManager.
 */
package app.im.action;

import am.sdk.socket.SocketManager;
import app.debug.ErrorReporter;
import app.message.receive.LoginConflictReceiver;
import app.message.receive.MessageReceiver;
import app.message.receive.SystemMessageReceiver;
import app.message.receive.TeamMessageReceiver;

/**
 * Registers the push handlers with the socket each time the session changes user (ImSession.reinit
 * calls it). A handler registered again replaces the one with the same command id.
 */
public final class SessionRegistry {
	private static SessionRegistry instance;

	/**
	 * The method is synchronized, so concurrent first calls share one instance.
	 */
	public static synchronized SessionRegistry getInstance() {
		if (instance == null) {
			instance = new SessionRegistry();
		}
		return instance;
	}

	public void register(long userId) {
		// userId is only logged.
		ErrorReporter.log("register push handlers, previous uid:" + userId);
		// New receivers are made on each call, so no receiver instance carries over from the
		// previous user.
		SocketManager.getInstance().register(new MessageReceiver());
		SocketManager.getInstance().register(new TeamMessageReceiver());
		SocketManager.getInstance().register(new SystemMessageReceiver());
		SocketManager.getInstance().register(new LoginConflictReceiver());
	}
}

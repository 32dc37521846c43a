/*
 * Runs one login at a time through a static instance. execute() sets the login status and connects
 * if needed. The step runnable runs again on each SOCKET_UPDATED while the action waits, and sends
 * register or login once the socket is Connected. Every reply is checked against the current
 * instance, so an action dropped by reset or recreate ends quietly. Success saves the account in
 * UserInfoManager, ImSession and ConfigStore. Failure either schedules another reconnect or posts
 * a failure notification, and both clear the instance.
 */
package am.sdk.action;

import am.common.base.support.socket.SocketClient.SocketState;
import am.sdk.socket.SocketManager;
import app.core.AppContext;
import app.debug.ErrorReporter;
import app.im.command.CommandType;
import app.session.ConfigStore;
import app.session.ImSession;
import app.storage.NotificationCenter;
import app.user.info.UserInfoManager;

import imsdk.data.IMMyself.LoginStatus;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one running login of the current user: register, login, login with auto register, auto
 * login at init, or reconnect after a drop. execute() waits for the socket to be connected, then
 * sends the request; the singleton is cleared when the action ends. Register and login end in
 * "IMActionLogin_done" or "IMActionUserLogin_failed" (String), auto login in "IMActionLogin_done"
 * or "IMActionLogin_failed" (Boolean isAccountError); a reconnect posts neither and tries again
 * after a pause until it succeeds, the account is refused, or the status leaves Reconnecting.
 */
public final class LoginAction {
	public enum LoginType {
		None, AutoLogin, Reconnect, OneKeyLogin, PureLogin, PureRegister
	}

	private static final int RECONNECT_DELAY_SECONDS = 5;

	/**
	 * The posted step and the reply callbacks compare this with their own action to tell whether
	 * they are stale.
	 */
	private static LoginAction instance;

	/**
	 * Passed unchanged to SocketManager.send as seconds, where 0 selects its default of 10.
	 */
	public long timeout;
	public long userId;
	public String customUserId = "";
	public String appKey = "";
	private String password = "";
	private LoginType type = LoginType.None;
	// true while waiting for the socket, then running while the request is on its way
	private boolean waiting;
	private boolean running;

	/** Null when no action runs. */
	public static LoginAction getInstance() {
		return instance;
	}

	public static void recreate() {
		instance = new LoginAction();
	}

	/** Drops the current action; a reply it still gets is ignored. */
	public static void reset() {
		instance = null;
	}

	public LoginType getType() {
		return type;
	}

	public void setType(LoginType type) {
		this.type = type;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isRunning() {
		return running;
	}

	public void execute() {
		// AutoLogin leaves the status as it is, so a login started by init does not set Logining.
		if (type == LoginType.Reconnect) {
			ImSession.getInstance().setLoginStatus(LoginStatus.Reconnecting);
		} else if (type != LoginType.AutoLogin) {
			ImSession.getInstance().setLoginStatus(LoginStatus.Logining);
		}
		waiting = true;
		// Otherwise no new connect is made, so the first step is posted directly. If the socket is
		// still Connecting, that step does nothing, and the update posted on connection runs the
		// next one.
		if (SocketManager.getInstance().getStatus() == SocketState.None) {
			// connect() posts SOCKET_UPDATED, which schedules the first step
			SocketManager.getInstance().connect();
			return;
		}
		AppContext.postDelayed(0, step);
	}

	// One observer serves every action. The request is never sent inside the SOCKET_UPDATED
	// dispatch itself: the waiting action checks the socket in a step of its own.
	static {
		NotificationCenter.getInstance().subscribe("SOCKET_UPDATED", new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				if (instance != null && instance.waiting) {
					AppContext.postDelayed(0, instance.step);
				}
			}
		});
	}

	/**
	 * Sends at most once, because waiting is set false before the request goes out. A None status
	 * means the connect failed or the connection dropped, which becomes errno -1. Example: execute
	 * runs while the status is None. connect() posts SOCKET_UPDATED while Connecting, and that
	 * step waits. onConnected then posts the update again with Connected, and sendLogin runs.
	 */
	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (!waiting) {
				return;
			}
			// An action replaced by recreate or cleared by reset stops waiting here instead of
			// sending.
			if (instance != LoginAction.this) {
				waiting = false;
				return;
			}
			switch (SocketManager.getInstance().getStatus()) {
			case Connected:
				waiting = false;
				running = true;
				if (type == LoginType.PureRegister) {
					sendRegister();
				} else {
					sendLogin();
				}
				break;
			case None:
				waiting = false;
				failed(-1);
				break;
			default:
				// still connecting: the next update decides
				break;
			}
		}
	};

	/**
	 * Every request carries the same three fields. A put failure is only reported, and the body is
	 * sent as far as it was filled.
	 */
	private JSONObject accountBody() {
		JSONObject body = new JSONObject();
		try {
			body.put("customUserId", customUserId);
			body.put("password", password);
			body.put("appKey", appKey);
		} catch (JSONException e) {
			ErrorReporter.reportError();
		}
		return body;
	}

	/** A new account is registered and then logged in, on the same connection. */
	private void sendRegister() {
		SocketManager.getInstance().send(CommandType.IM_CMD_REGISTER, accountBody(), timeout,
				new SocketManager.Reply() {
					@Override
					public void onReply(int errno, JSONObject body) {
						if (instance != LoginAction.this) {
							running = false;
							return;
						}
						if (errno != 0) {
							failed(errno);
							return;
						}
						sendLogin();
					}
				});
	}

	private void sendLogin() {
		JSONObject body = accountBody();
		try {
			// Only OneKeyLogin asks the server to create a missing account; PureRegister has
			// already registered it on this connection.
			body.put("autoRegister", type == LoginType.OneKeyLogin);
		} catch (JSONException e) {
			ErrorReporter.reportError();
		}
		SocketManager.getInstance().send(CommandType.IM_CMD_LOGIN, body, timeout,
				new SocketManager.Reply() {
					@Override
					public void onReply(int errno, JSONObject body) {
						if (instance != LoginAction.this) {
							running = false;
							return;
						}
						if (errno != 0) {
							failed(errno);
							return;
						}
						// A reply without uid gives 0 from optLong.
						loggedIn(body.optLong("uid"));
					}
				});
	}

	/**
	 * Saves what the next init needs to log in again by itself (the name to uid mapping, the
	 * session of that uid with the password, the config), then sets Logined and starts the
	 * session's start-up steps: all of them after a login, the missing ones after a reconnect.
	 */
	private void loggedIn(long uid) {
		// The instance is cleared before the session and the notification are touched, so
		// getInstance returns null to anything they call.
		running = false;
		instance = null;
		if (type == LoginType.Reconnect) {
			ImSession.getInstance().setLoginStatus(LoginStatus.Logined);
			ImSession.getInstance().markPartialInitialized();
			return;
		}
		UserInfoManager.getInstance().putUserId(customUserId, uid);
		UserInfoManager.getInstance().saveFile();
		// The session finds its uid only when it is created, so it is created again for it.
		if (ImSession.getInstance().getUserId() != uid) {
			ImSession.getInstance().reinitKeepingLoginStatus();
		}
		ImSession.getInstance().setPassword(password);
		ImSession.getInstance().saveFile();

		ConfigStore config = ConfigStore.getInstance();
		config.customUserId = customUserId;
		config.userId = uid;
		config.password = password;
		config.savedUserId = customUserId;
		config.savedPassword = password;
		config.saveFile();

		ImSession.getInstance().setLoginStatus(LoginStatus.Logined);
		ImSession.getInstance().reset();
		NotificationCenter.getInstance().notify("IMActionLogin_done");
	}

	private void failed(int errno) {
		running = false;
		// Errno 3 is the refused account, and only it stops further reconnect attempts.
		boolean isAccountError = errno == 3;
		// Example: a reconnect that gets errno -1 keeps the instance for 5 seconds, then clears it
		// and connects again if the status is still Reconnecting. With errno 3 it falls through
		// instead, sets the status to None and posts nothing.
		if (type == LoginType.Reconnect && !isAccountError) {
			// The action stays until the pause ends, so the updates meanwhile start no second
			// try; connect() then posts the SOCKET_UPDATED on which IMManager starts the next one.
			AppContext.postDelayed(RECONNECT_DELAY_SECONDS, new Runnable() {
				@Override
				public void run() {
					if (instance != LoginAction.this) {
						return;
					}
					instance = null;
					if (ImSession.getInstance().getLoginStatus() == LoginStatus.Reconnecting) {
						SocketManager.getInstance().connect();
					}
				}
			});
			return;
		}
		instance = null;
		ImSession.getInstance().setLoginStatus(LoginStatus.None);
		if (type == LoginType.AutoLogin) {
			// AutoLogin listeners get only whether the account was refused; user-started logins
			// get the readable message.
			NotificationCenter.getInstance().postNotification("IMActionLogin_failed", isAccountError);
		} else if (type != LoginType.Reconnect) {
			NotificationCenter.getInstance().postNotification("IMActionUserLogin_failed",
					errorMessage(errno));
		}
	}

	/**
	 * Maps the known errnos to text; any other errno, for example 7, becomes "errno 7".
	 */
	private static String errorMessage(int errno) {
		switch (errno) {
		case -1:
			return "network error";
		case 3:
			return "wrong user id or password";
		case 4:
			return "user id already registered";
		default:
			return "errno " + errno;
		}
	}
}

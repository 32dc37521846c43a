/*
 * Keeps one SocketClient at a time and a pair of maps from seq to the pending reply and its
 * timeout runnable. send numbers each request, writes it and arms a timeout. receive routes seq 0
 * to push handlers and any other seq to the waiting reply, cancelling its timeout. Listener
 * callbacks from the reader thread are reposted to the main thread and ignored unless they come
 * from the current client. That way an old connection cannot change state after start, disconnect
 * or a new connect.
 */
package am.sdk.socket;

import am.common.base.support.socket.SocketClient;
import am.common.base.support.socket.SocketClient.SocketState;
import app.base.core.service.push.PushCommandHandler;
import app.core.AppContext;
import app.debug.ErrorReporter;
import app.im.command.CommandType;
import app.storage.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's one socket to the IM server. Requests are {"cmd","seq","body"} lines, replies carry the
 * request's seq and an errno, pushes carry a push command id and seq 0. The system property
 * "chatkit.server" (host:port), when set, is the address used instead of the fixed ones init
 * gives. State is touched on the main thread only; every reply and push is handed to it, and
 * "SOCKET_UPDATED" is posted on every state change and on every connect() call.
 */
public final class SocketManager {
	/** Called once on the main thread; errno -1 means not connected, dropped or timed out. */
	public interface Reply {
		void onReply(int errno, JSONObject body);
	}

	private static final long DEFAULT_TIMEOUT_SECONDS = 10;

	private static SocketManager instance;

	public static synchronized SocketManager getInstance() {
		if (instance == null) {
			instance = new SocketManager();
		}
		return instance;
	}

	private String ip = "";

	/**
	 * None, then Connecting on connect(), Connected on the client's onConnected, and back to None
	 * when the client closes or on disconnect or start.
	 */
	private SocketState status = SocketState.None;
	private SocketClient client;
	/**
	 * Never reset, so seqs stay unique for the manager's lifetime. The first is 1, which keeps 0
	 * free for pushes.
	 */
	private long lastSeq;
	/**
	 * replies and timeouts hold the same keys; every path that removes one entry removes the other
	 * too.
	 */
	private final HashMap<Long, Reply> replies = new HashMap<Long, Reply>();
	private final HashMap<Long, Runnable> timeouts = new HashMap<Long, Runnable>();
	private final HashMap<Integer, PushCommandHandler> handlers = new HashMap<Integer, PushCommandHandler>();

	private SocketManager() {
	}

	/** Only the ip is dialled; the domain, the host and the fallback ip are not used. */
	public void setDomain(String domain) {
	}

	/** host:port */
	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setHost(String host) {
	}

	public void setFallbackIp(String fallbackIp) {
	}

	/** Starts afresh for a new context: a connection left from before is closed without a post. */
	public void start() {
		// The old client is nulled before its onClosed arrives, so the from != client check drops
		// that callback and no SOCKET_UPDATED is posted for it.
		if (client != null) {
			client.close();
			client = null;
		}
		status = SocketState.None;
		failAll();
	}

	/** Connects when not connected, and posts "SOCKET_UPDATED" in any case. */
	public void connect() {
		if (status == SocketState.None) {
			String address = System.getProperty("chatkit.server");
			if (address == null || address.length() == 0) {
				address = ip;
			}
			int colon = address.lastIndexOf(':');
			client = new SocketClient(address.substring(0, colon),
					Integer.parseInt(address.substring(colon + 1)), listener);
			status = SocketState.Connecting;
			client.connect();
		}
		// Posted even when already connecting or connected, which is what wakes a waiting
		// LoginAction.
		NotificationCenter.getInstance().notify("SOCKET_UPDATED");
	}

	public void disconnect() {
		if (client == null) {
			return;
		}
		client.close();
		client = null;
		dropped();
	}

	public SocketState getStatus() {
		return status;
	}

	/** A timeout of 0 means the default of 10 seconds. */
	public void send(CommandType cmd, JSONObject body, long timeoutSeconds, final Reply reply) {
		// The failure is posted rather than called directly, so the reply never runs before send
		// returns.
		if (status != SocketState.Connected) {
			AppContext.postDelayed(0, new Runnable() {
				@Override
				public void run() {
					reply.onReply(-1, new JSONObject());
				}
			});
			return;
		}
		// Pre-increment: with lastSeq at 0 the request gets seq 1.
		final long seq = ++lastSeq;
		JSONObject request = new JSONObject();
		try {
			request.put("cmd", cmd.getValue());
			request.put("seq", seq);
			request.put("body", body != null ? body : new JSONObject());
		} catch (JSONException e) {
			ErrorReporter.reportError();
		}
		Runnable timeout = new Runnable() {
			@Override
			public void run() {
				timeouts.remove(seq);
				Reply pending = replies.remove(seq);
				if (pending != null) {
					pending.onReply(-1, new JSONObject());
				}
			}
		};
		replies.put(seq, reply);
		timeouts.put(seq, timeout);
		// Example: timeoutSeconds 0 posts the timeout after 10 seconds, and 30 posts it after 30;
		// the long is cast to int.
		AppContext.postDelayed((int) (timeoutSeconds > 0 ? timeoutSeconds : DEFAULT_TIMEOUT_SECONDS),
				timeout);
		client.write(request);
	}

	/** Pushes are dispatched by the handler's commandId; a later handler replaces an earlier one. */
	public void register(PushCommandHandler handler) {
		handlers.put(handler.commandId, handler);
	}

	private final SocketClient.Listener listener = new SocketClient.Listener() {
		@Override
		public void onConnected(final SocketClient from) {
			AppContext.postDelayed(0, new Runnable() {
				@Override
				public void run() {
					if (from != client) {
						return;
					}
					status = SocketState.Connected;
					NotificationCenter.getInstance().notify("SOCKET_UPDATED");
				}
			});
		}

		@Override
		public void onReceive(final SocketClient from, final JSONObject json) {
			AppContext.postDelayed(0, new Runnable() {
				@Override
				public void run() {
					if (from != client) {
						return;
					}
					receive(json);
				}
			});
		}

		@Override
		public void onClosed(final SocketClient from) {
			AppContext.postDelayed(0, new Runnable() {
				@Override
				public void run() {
					if (from != client) {
						return;
					}
					client = null;
					dropped();
				}
			});
		}
	};

	private void receive(JSONObject json) {
		long seq = json.optLong("seq");
		JSONObject body = json.optJSONObject("body");
		if (body == null) {
			body = new JSONObject();
		}
		// Seq 0 marks a push, and so does a missing seq, since optLong gives 0. A command with no
		// registered handler is logged and dropped.
		if (seq == 0) {
			PushCommandHandler handler = handlers.get(json.optInt("cmd"));
			if (handler == null) {
				ErrorReporter.log("no handler for push " + json.optInt("cmd"));
				return;
			}
			handler.handle(body);
			return;
		}
		// a reply that comes after its timeout finds nothing here
		Reply reply = replies.remove(seq);
		Runnable timeout = timeouts.remove(seq);
		if (reply == null) {
			return;
		}
		// The timeout is cancelled before the callback runs, so it cannot send a second answer.
		AppContext.removeCallbacks(timeout);
		reply.onReply(json.optInt("errno"), body);
	}

	/** The connection is gone: the waiting requests fail first, then the update is posted. */
	private void dropped() {
		// The status is None before the replies fail, so a reply callback that calls send again
		// gets -1 posted instead of writing to the old client.
		status = SocketState.None;
		failAll();
		NotificationCenter.getInstance().notify("SOCKET_UPDATED");
	}

	private void failAll() {
		// The keys are copied first because the loop removes entries from replies while it goes
		// through them.
		ArrayList<Long> seqs = new ArrayList<Long>(replies.keySet());
		for (Long seq : seqs) {
			AppContext.removeCallbacks(timeouts.remove(seq));
			Reply reply = replies.remove(seq);
			if (reply != null) {
				reply.onReply(-1, new JSONObject());
			}
		}
	}
}

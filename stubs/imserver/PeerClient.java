package imserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IM server stand-in's own small blocking client, for tests and the example: it plays a
 * second user. Pushes are collected by a reader thread and read with {@link #nextPush}.
 */
public final class PeerClient {
	/** A reply with errno != 0 (-1 when the connection is gone or the reply timed out). */
	public static final class ErrnoException extends IOException {
		public final int errno;

		public ErrnoException(int errno) {
			super("errno " + errno);
			this.errno = errno;
		}
	}

	private final Socket mSocket;
	private final OutputStream mOut;
	private final BlockingQueue<JSONObject> mPushes = new LinkedBlockingQueue<>();
	private final Map<Long, BlockingQueue<JSONObject>> mWaiting = new ConcurrentHashMap<>();
	private long mSeq;

	public PeerClient(String host, int port) throws IOException {
		mSocket = new Socket(host, port);
		mOut = mSocket.getOutputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(() -> {
			try {
				String line;
				while ((line = in.readLine()) != null) {
					JSONObject json = new JSONObject(line);
					BlockingQueue<JSONObject> waiter = mWaiting.remove(json.optLong("seq"));
					if (json.optLong("seq") == 0) {
						mPushes.add(json);
					} else if (waiter != null) {
						waiter.add(json);
					}
				}
			} catch (IOException | JSONException e) {
				// closed
			}
		}, "peerclient-reader");
		reader.setDaemon(true);
		reader.start();
	}

	public long register(String customUserId, String password) throws IOException {
		return request(1, ImServer.json("customUserId", customUserId, "password", password, "appKey", "")).optLong("uid");
	}

	public long login(String customUserId, String password) throws IOException {
		return request(2, ImServer.json("customUserId", customUserId, "password", password, "appKey", "",
				"autoRegister", false)).optLong("uid");
	}

	/** Sends one request and waits (10 s at most) for its reply body. */
	public JSONObject request(int cmd, JSONObject body) throws IOException {
		BlockingQueue<JSONObject> waiter = new LinkedBlockingQueue<>();
		JSONObject reply;
		synchronized (this) {
			long seq = ++mSeq;
			mWaiting.put(seq, waiter);
			mOut.write((ImServer.json("cmd", cmd, "seq", seq, "body", body).toString() + "\n").getBytes(StandardCharsets.UTF_8));
			mOut.flush();
		}
		try {
			reply = waiter.poll(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			reply = null;
		}
		if (reply == null || reply.optInt("errno") != 0) {
			throw new ErrnoException(reply == null ? -1 : reply.optInt("errno"));
		}
		return reply.optJSONObject("body");
	}

	/** Sends a text (msgtype 0); returns its msgid. */
	public long sendText(String toCustomUserId, String text) throws IOException {
		return request(10, ImServer.json("toCustomUserId", toCustomUserId, "msgtype", 0, "msgcontent", text)).optLong("msgid");
	}

	/** The next push ({cmd, seq, body}), or null after the timeout. */
	public JSONObject nextPush(long timeoutMillis) throws InterruptedException {
		return mPushes.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Waits for a user-message push (skipping other pushes), fetches and acks it; returns its
	 * msgcontent, or null after the timeout.
	 */
	public String receiveText(long timeoutMillis) throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		JSONObject push;
		do {
			push = nextPush(end - System.currentTimeMillis());
		} while (push != null && push.optInt("cmd") != 100);
		if (push == null) {
			return null;
		}
		JSONObject ids = push.optJSONObject("body");
		JSONObject message = request(11, ids);
		request(12, ids);
		return message.optString("msgcontent");
	}

	public void close() throws IOException {
		mSocket.close();
	}
}

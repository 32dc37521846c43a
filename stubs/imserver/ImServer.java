package imserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the IM server, which cannot be had: a small working replacement that keeps all
 * state in memory (accounts, sessions, user messages and their queues, files). Groups, around
 * lists, relations, custom user info and main photos are added by {@link SocialModule} and
 * {@link GroupModule}. What a real server's operators would set up is done through the public
 * operator calls below ({@link #setCustomerService}, {@link #pushSystemText},
 * {@link #dropConnection}).
 *
 * Wire format: TCP on 127.0.0.1, UTF-8, one JSON object per line.
 * <pre>
 * request {"cmd":int,"seq":long&gt;0,"body":{...}}
 * reply   {"seq":same seq,"errno":int (0 = ok),"body":{...}}
 * push    {"cmd":push id,"seq":0,"body":{...}}
 * errno: 1 bad request / unknown cmd, 2 not logged in, 3 account error, 4 account exists,
 *        5 no such user, 6 no such file, 7 no such group or not a member, 8 not allowed
 * 1  register {customUserId, password, appKey} -&gt; {uid}
 * 2  login {customUserId, password, appKey, autoRegister} -&gt; {uid}; an older connection of the
 *    account gets push 103 and is closed; after the reply everything queued for the user is pushed
 * 3  heartbeat {} -&gt; {};  4 extra info {} -&gt; {customerServiceUid, customerServiceFlag}
 * 10 send user msg {toCustomUserId, msgtype, msgcontent} -&gt; {msgid, sendtime, touid}; the
 *    message stays queued for the target until acked, push 100 {msgid, fromuid} goes out at once
 *    when the target is online
 * 11 fetch user msg {msgid, fromuid} -&gt; {sendtime, msgcontent, msgid, msgtype, touid, fromuid,
 *    fromCustomUserId, toCustomUserId, sequenceNo}
 * 12 report (ack) user msg {msgid, fromuid} -&gt; {}
 * 20 upload file {fileKey, offset, total, data (base64, at most 16 KiB)} -&gt; {received}
 * 21 download file {fileKey, offset, length} -&gt; {total, data (base64)}
 * 30.. modules (see SocialModule, GroupModule)
 * pushes: 100 user msg {msgid, fromuid}; 101 team msg; 102 system msg {touid, sendtime,
 *    msgcontent, systemmsgid}; 103 login conflict {}
 * </pre>
 * Times are in seconds. Every command but 1, 2 and 3 needs a logged-in connection.
 * "#CustomerService" names the customer-service account.
 */
public final class ImServer {
	public interface Handler {
		JSONObject handle(Connection c, JSONObject body) throws Failure;
	}

	/** A request that fails with the given errno. */
	public static final class Failure extends Exception {
		public final int errno;

		public Failure(int errno) {
			super("errno " + errno);
			this.errno = errno;
		}
	}

	private static final int CHUNK = 16 * 1024;

	private static final class Account {
		long uid;
		String name;
		String password;
	}

	private final int mPort;
	private ServerSocket mServerSocket;
	private final Map<Integer, Handler> mHandlers = new HashMap<>();
	private final Map<String, Account> mAccounts = new HashMap<>();
	private final Map<Long, Account> mAccountsByUid = new HashMap<>();
	private final Set<Connection> mConnections = new HashSet<>();
	private final Map<Long, Connection> mOnline = new HashMap<>();
	// msgid -> stored user message; uid -> msgids not yet acked; uid -> other pushes for the next login
	private final Map<Long, JSONObject> mMessages = new HashMap<>();
	private final Map<Long, List<Long>> mUnacked = new HashMap<>();
	private final Map<Long, List<JSONObject>> mQueued = new HashMap<>();
	private final Map<String, byte[]> mFiles = new HashMap<>();
	private final Map<String, ByteArrayOutputStream> mUploads = new HashMap<>();
	private long mNextMsgId = System.currentTimeMillis() * 1000;
	private long mNextSequenceNo = 1;
	private long mCustomerServiceUid;
	private int mCustomerServiceFlag;

	public ImServer(int port) {
		mPort = port;
		on(1, (c, b) -> {
			if (mAccounts.containsKey(name(b, "customUserId"))) {
				throw new Failure(4);
			}
			return json("uid", createAccount(name(b, "customUserId"), b.optString("password")).uid);
		});
		on(2, this::login);
		on(3, (c, b) -> new JSONObject());
		on(4, (c, b) -> json("customerServiceUid", mCustomerServiceUid, "customerServiceFlag", mCustomerServiceFlag));
		on(10, (c, b) -> {
			long toUid = uidOf(name(b, "toCustomUserId"));
			if (toUid == 0) {
				throw new Failure(5);
			}
			if (!b.has("msgtype") || !b.has("msgcontent")) {
				throw new Failure(1);
			}
			JSONObject m = mMessages.get(deliverUserMessage(c.uid, toUid, b.optInt("msgtype"), b.optString("msgcontent")));
			return json("msgid", m.optLong("msgid"), "sendtime", m.optLong("sendtime"), "touid", toUid);
		});
		on(11, (c, b) -> {
			JSONObject m = mMessages.get(b.optLong("msgid"));
			if (m == null || m.optLong("fromuid") != b.optLong("fromuid")) {
				throw new Failure(1);
			}
			if (m.optLong("touid") != c.uid && m.optLong("fromuid") != c.uid) {
				throw new Failure(8);
			}
			JSONObject reply = json("fromCustomUserId", nameOf(m.optLong("fromuid")), "toCustomUserId", nameOf(m.optLong("touid")));
			for (Iterator<String> keys = m.keys(); keys.hasNext();) {
				String key = keys.next();
				put(reply, key, m.opt(key));
			}
			return reply;
		});
		on(12, (c, b) -> {
			List<Long> ids = mUnacked.get(c.uid);
			if (ids != null) {
				ids.remove(Long.valueOf(b.optLong("msgid")));
			}
			return new JSONObject();
		});
		on(20, (c, b) -> {
			String key = name(b, "fileKey");
			long offset = b.optLong("offset", -1);
			byte[] chunk = Base64.getMimeDecoder().decode(b.optString("data"));
			ByteArrayOutputStream part = offset == 0 ? new ByteArrayOutputStream() : mUploads.get(c.uid + "/" + key);
			if (part == null || part.size() != offset || chunk.length > CHUNK || offset + chunk.length > b.optLong("total")) {
				throw new Failure(1);
			}
			part.write(chunk, 0, chunk.length);
			if (part.size() == b.optLong("total")) {
				mUploads.remove(c.uid + "/" + key);
				storeFile(key, part.toByteArray());
			} else {
				mUploads.put(c.uid + "/" + key, part);
			}
			return json("received", part.size());
		});
		on(21, (c, b) -> {
			byte[] data = fileData(name(b, "fileKey"));
			if (data == null) {
				throw new Failure(6);
			}
			int offset = b.optInt("offset");
			int length = b.optInt("length");
			if (offset < 0 || offset > data.length) {
				throw new Failure(1);
			}
			if (length <= 0 || length > CHUNK) {
				length = CHUNK;
			}
			byte[] slice = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + length));
			return json("total", data.length, "data", Base64.getEncoder().encodeToString(slice));
		});
		SocialModule.install(this);
		GroupModule.install(this);
	}

	/** Starts the stand-in alone: {@code ImServer [port]} (default 18000). */
	public static void main(String[] args) throws Exception {
		ImServer server = new ImServer(args.length > 0 ? Integer.parseInt(args[0]) : 18000);
		server.start();
		System.out.println("IM server stand-in listening on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	public void start() throws IOException {
		mServerSocket = new ServerSocket();
		mServerSocket.setReuseAddress(true);
		mServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort));
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = mServerSocket.accept();
					Connection c = new Connection(socket);
					synchronized (this) {
						mConnections.add(c);
					}
					Thread t = new Thread(() -> serve(c), "imserver-connection");
					t.setDaemon(true);
					t.start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, "imserver-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return mServerSocket.getLocalPort();
	}

	public void stop() {
		try {
			mServerSocket.close();
		} catch (IOException e) {
		}
		synchronized (this) {
			for (Connection c : mConnections) {
				c.close();
			}
		}
	}

	public synchronized void on(int cmd, Handler h) {
		mHandlers.put(cmd, h);
	}

	/** The account's uid, or 0 when unknown. "#CustomerService" names the customer-service account. */
	public synchronized long uidOf(String customUserId) {
		if ("#CustomerService".equals(customUserId)) {
			return mCustomerServiceUid;
		}
		Account a = mAccounts.get(customUserId);
		return a == null ? 0 : a.uid;
	}

	/** The account's customUserId, or "" when unknown. */
	public synchronized String nameOf(long uid) {
		Account a = mAccountsByUid.get(uid);
		return a == null ? "" : a.name;
	}

	/** Stores a user message, queues it for the target until acked and pushes 100 when the target is online. */
	public synchronized long deliverUserMessage(long fromUid, long toUid, int msgtype, String content) {
		long msgid = mNextMsgId++;
		mMessages.put(msgid, json("msgid", msgid, "sendtime", System.currentTimeMillis() / 1000, "msgtype", msgtype,
				"msgcontent", content, "fromuid", fromUid, "touid", toUid, "sequenceNo", mNextSequenceNo++));
		mUnacked.computeIfAbsent(toUid, k -> new ArrayList<>()).add(msgid);
		Connection target = mOnline.get(toUid);
		if (target != null) {
			target.send(push(100, json("msgid", msgid, "fromuid", fromUid)));
		}
		return msgid;
	}

	/** Pushes now when the user is online, else right after the user's next login. */
	public synchronized void pushOrQueue(long uid, int cmd, JSONObject body) {
		JSONObject push = push(cmd, body);
		Connection c = mOnline.get(uid);
		if (c == null || !c.send(push)) {
			mQueued.computeIfAbsent(uid, k -> new ArrayList<>()).add(push);
		}
	}

	public synchronized void storeFile(String key, byte[] data) {
		mFiles.put(key, data);
	}

	/** The file's bytes, or null when unknown. */
	public synchronized byte[] fileData(String key) {
		return mFiles.get(key);
	}

	/** Operator call: makes the account (created with its id as password when missing) the customer service. */
	public synchronized void setCustomerService(String customUserId, int flag) {
		Account a = mAccounts.get(customUserId);
		mCustomerServiceUid = (a != null ? a : createAccount(customUserId, customUserId)).uid;
		mCustomerServiceFlag = flag;
	}

	/** Operator call: sends a system text to the user (push 102, queued while offline). */
	public synchronized void pushSystemText(String customUserId, String text) {
		long uid = uidOf(customUserId);
		if (uid == 0) {
			throw new IllegalArgumentException("no such user: " + customUserId);
		}
		pushOrQueue(uid, 102, json("touid", uid, "sendtime", System.currentTimeMillis() / 1000, "msgcontent", text,
				"systemmsgid", mNextMsgId++));
	}

	/** Operator call: closes the user's socket without a conflict push, as a network drop would. */
	public synchronized void dropConnection(String customUserId) {
		Connection c = mOnline.remove(uidOf(customUserId));
		if (c != null) {
			c.close();
		}
	}

	/** Builds a JSON object from key, value pairs. */
	public static JSONObject json(Object... pairs) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			put(o, (String) pairs[i], pairs[i + 1]);
		}
		return o;
	}

	private static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static JSONObject push(int cmd, JSONObject body) {
		return json("cmd", cmd, "seq", 0, "body", body);
	}

	/** A non-empty string field, else errno 1. */
	private static String name(JSONObject body, String key) throws Failure {
		String value = body.optString(key);
		if (value.length() == 0) {
			throw new Failure(1);
		}
		return value;
	}

	private Account createAccount(String name, String password) {
		Account a = new Account();
		// stable per name, so a client's saved uid survives a restart of the stand-in
		a.uid = 0x10000000000L + (name.hashCode() & 0xffffffffL);
		while (mAccountsByUid.containsKey(a.uid)) {
			a.uid++;
		}
		a.name = name;
		a.password = password;
		mAccounts.put(name, a);
		mAccountsByUid.put(a.uid, a);
		return a;
	}

	private JSONObject login(Connection c, JSONObject b) throws Failure {
		String name = name(b, "customUserId");
		Account a = mAccounts.get(name);
		if (a == null && b.optBoolean("autoRegister")) {
			a = createAccount(name, b.optString("password"));
		}
		if (a == null || !a.password.equals(b.optString("password"))) {
			throw new Failure(3);
		}
		if (c.uid != 0 && mOnline.get(c.uid) == c) {
			mOnline.remove(c.uid);
		}
		Connection older = mOnline.get(a.uid);
		if (older != null && older != c) {
			older.send(push(103, new JSONObject()));
			older.uid = 0;
			older.close();
		}
		c.uid = a.uid;
		mOnline.put(a.uid, c);
		return json("uid", a.uid);
	}

	/** After a login reply: every unacked user message, then the other queued pushes. */
	private void flushQueued(Connection c) {
		for (long msgid : mUnacked.getOrDefault(c.uid, new ArrayList<>())) {
			c.send(push(100, json("msgid", msgid, "fromuid", mMessages.get(msgid).optLong("fromuid"))));
		}
		List<JSONObject> queued = mQueued.remove(c.uid);
		if (queued != null) {
			for (JSONObject push : queued) {
				pushOrQueue(c.uid, push.optInt("cmd"), push.optJSONObject("body"));
			}
		}
	}

	private void serve(Connection c) {
		try {
			String line;
			while ((line = c.in.readLine()) != null) {
				JSONObject request;
				try {
					request = new JSONObject(line);
				} catch (JSONException e) {
					continue;
				}
				int cmd = request.optInt("cmd");
				JSONObject body = request.optJSONObject("body");
				synchronized (this) {
					int errno = 0;
					JSONObject result = null;
					try {
						Handler h = mHandlers.get(cmd);
						if (h == null) {
							throw new Failure(1);
						}
						if (c.uid == 0 && cmd > 3) {
							throw new Failure(2);
						}
						result = h.handle(c, body == null ? new JSONObject() : body);
					} catch (Failure f) {
						errno = f.errno;
					} catch (RuntimeException e) {
						e.printStackTrace();
						errno = 1;
					}
					c.send(json("seq", request.optLong("seq"), "errno", errno, "body", result == null ? new JSONObject() : result));
					if (cmd == 2 && errno == 0) {
						flushQueued(c);
					}
				}
			}
		} catch (IOException e) {
			// dropped
		} finally {
			synchronized (this) {
				mConnections.remove(c);
				if (mOnline.get(c.uid) == c) {
					mOnline.remove(c.uid);
				}
			}
			c.close();
		}
	}
}

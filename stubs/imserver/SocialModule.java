package imserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the IM server: custom user info, main photos and relations, kept in
 * memory per account.
 * <pre>
 * 30 get custom user info {customUserId} -&gt; {info}; errno 5 unknown user
 * 31 set custom user info {info} -&gt; {}
 * 40 set main photo {fileKey} -&gt; {hash}; the file is uploaded before with 20, errno 6 otherwise
 * 41 get main photo {customUserId} -&gt; {fileKey, hash}; errno 5 unknown user, 6 no photo
 * 50 load list {listType: "Friends" | "Blacklist"} -&gt; {users: [{uid, customUserId}]}, newest first
 * 51 friend request {toCustomUserId, sessionId} -&gt; {}; the target gets user message 0x0a with the
 *    session id as content; errno 8 when the target has the sender on its blacklist
 * 52 agree {toCustomUserId (the requester), sessionId} -&gt; {}; errno 8 without a pending request;
 *    both become friends, the requester gets 0x0b
 * 53 reject {toCustomUserId (the requester), sessionId} -&gt; {}; the requester gets 0x0c with the
 *    session id; errno 8 without a pending request
 * 54 remove friend {toCustomUserId} -&gt; {}; only from the caller's own list
 * 55 move to blacklist {toCustomUserId} -&gt; {}; ends the friendship both ways, the peer gets 0x0d
 * 56 remove from blacklist {toCustomUserId} -&gt; {}
 * </pre>
 * Every handler runs under the server's lock.
 */
public final class SocialModule {
	private final ImServer server;
	private final Map<Long, String> infos = new HashMap<>();
	// uid -> {fileKey, hash}
	private final Map<Long, JSONObject> photos = new HashMap<>();
	private final Map<Long, Set<Long>> friends = new HashMap<>();
	private final Map<Long, Set<Long>> blacklists = new HashMap<>();
	// "<from uid>:<to uid>" of friend requests not yet answered
	private final Set<String> pending = new HashSet<>();

	private SocialModule(ImServer server) {
		this.server = server;
	}

	public static void install(ImServer server) {
		SocialModule m = new SocialModule(server);
		server.on(30, (c, b) -> ImServer.json("info", m.infos.getOrDefault(m.peer(b, "customUserId"), "")));
		server.on(31, (c, b) -> {
			m.infos.put(c.uid, b.optString("info"));
			return new JSONObject();
		});
		server.on(40, (c, b) -> {
			byte[] data = server.fileData(b.optString("fileKey"));
			if (data == null) {
				throw new ImServer.Failure(6);
			}
			long hash = Arrays.hashCode(data) & 0xffffffffL;
			m.photos.put(c.uid, ImServer.json("fileKey", b.optString("fileKey"), "hash", hash));
			return ImServer.json("hash", hash);
		});
		server.on(41, (c, b) -> {
			JSONObject photo = m.photos.get(m.peer(b, "customUserId"));
			if (photo == null) {
				throw new ImServer.Failure(6);
			}
			return photo;
		});
		server.on(50, (c, b) -> {
			Set<Long> uids;
			if ("Friends".equals(b.optString("listType"))) {
				uids = m.list(m.friends, c.uid);
			} else if ("Blacklist".equals(b.optString("listType"))) {
				uids = m.list(m.blacklists, c.uid);
			} else {
				throw new ImServer.Failure(1);
			}
			List<Long> newestFirst = new ArrayList<>(uids);
			Collections.reverse(newestFirst);
			JSONArray users = new JSONArray();
			for (long uid : newestFirst) {
				users.put(ImServer.json("uid", uid, "customUserId", server.nameOf(uid)));
			}
			return ImServer.json("users", users);
		});
		server.on(51, (c, b) -> {
			long to = m.peer(b, "toCustomUserId");
			if (m.list(m.blacklists, to).contains(c.uid)) {
				throw new ImServer.Failure(8);
			}
			m.pending.add(c.uid + ":" + to);
			server.deliverUserMessage(c.uid, to, 0x0a, b.optString("sessionId"));
			return new JSONObject();
		});
		server.on(52, (c, b) -> {
			long requester = m.peer(b, "toCustomUserId");
			if (!m.pending.remove(requester + ":" + c.uid)) {
				throw new ImServer.Failure(8);
			}
			m.list(m.friends, c.uid).add(requester);
			m.list(m.friends, requester).add(c.uid);
			server.deliverUserMessage(c.uid, requester, 0x0b, b.optString("sessionId"));
			return new JSONObject();
		});
		server.on(53, (c, b) -> {
			long requester = m.peer(b, "toCustomUserId");
			if (!m.pending.remove(requester + ":" + c.uid)) {
				throw new ImServer.Failure(8);
			}
			server.deliverUserMessage(c.uid, requester, 0x0c, b.optString("sessionId"));
			return new JSONObject();
		});
		server.on(54, (c, b) -> {
			m.list(m.friends, c.uid).remove(m.peer(b, "toCustomUserId"));
			return new JSONObject();
		});
		server.on(55, (c, b) -> {
			long to = m.peer(b, "toCustomUserId");
			m.list(m.blacklists, c.uid).add(to);
			m.list(m.friends, c.uid).remove(to);
			m.list(m.friends, to).remove(c.uid);
			server.deliverUserMessage(c.uid, to, 0x0d, "");
			return new JSONObject();
		});
		server.on(56, (c, b) -> {
			m.list(m.blacklists, c.uid).remove(m.peer(b, "toCustomUserId"));
			return new JSONObject();
		});
	}

	/** The uid of the named account, errno 5 when there is none. */
	private long peer(JSONObject body, String key) throws ImServer.Failure {
		long uid = server.uidOf(body.optString(key));
		if (uid == 0) {
			throw new ImServer.Failure(5);
		}
		return uid;
	}

	private Set<Long> list(Map<Long, Set<Long>> lists, long uid) {
		return lists.computeIfAbsent(uid, k -> new LinkedHashSet<>());
	}
}

package imserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the IM server: groups and the around list.
 * <pre>
 * 60 group list {} -&gt; {teams:[{teamid, teamtype, teamname, uid (owner), coreinfo, exinfo, maxcount}]}
 *    (the groups the asking user is a member of)
 * 61 send team msg {teamid, msgtype, msgcontent} -&gt; {msgid, sendtime}; every other member gets
 *    push 101 {sendtime, msgcontent, msgid, msgtype, toteamid, fromuid, fromCustomUserId}, queued
 *    while offline; errno 7 when the group is unknown or the sender is no member
 * 70 around list {page, pageSize} -&gt; {users:[{uid, customUserId, latitude, longitude}], end}:
 *    the located users nearest to the asking user (who is left out), page 0 first
 * </pre>
 * Groups and users' locations are set up through the operator calls, reached with
 * {@link #of(ImServer)}. Group type is always 1 (group); core and extra info stay empty.
 */
public final class GroupModule {
	private static final Map<ImServer, GroupModule> MODULES = Collections.synchronizedMap(new WeakHashMap<ImServer, GroupModule>());

	private static final class Group {
		long id;
		int type = 1;
		String name;
		long ownerUid;
		String coreInfo = "";
		String exInfo = "";
		long maxCount = 500;
		final Set<Long> members = new LinkedHashSet<>();
	}

	private final ImServer server;
	private final Map<Long, Group> groups = new LinkedHashMap<>();
	// uid -> {latitude, longitude}
	private final Map<Long, double[]> locations = new LinkedHashMap<>();
	private long nextTeamId = 1000;
	// as for user messages, ids do not repeat when a stand-in is started again
	private long nextMsgId = System.currentTimeMillis() * 1000;

	private GroupModule(ImServer server) {
		this.server = server;
	}

	public static void install(ImServer server) {
		GroupModule module = new GroupModule(server);
		MODULES.put(server, module);
		server.on(60, (c, b) -> module.groupList(c));
		server.on(61, (c, b) -> module.sendTeamMessage(c, b));
		server.on(70, (c, b) -> module.aroundList(c, b));
	}

	/** The module installed on the given server. */
	public static GroupModule of(ImServer server) {
		return MODULES.get(server);
	}

	/** Operator call: creates a group owned by the owner, with the owner and the given users as members; returns its team id. */
	public long createGroup(String name, String ownerCustomUserId, String... memberCustomUserIds) {
		synchronized (server) {
			Group g = new Group();
			g.id = nextTeamId++;
			g.name = name;
			g.ownerUid = knownUid(ownerCustomUserId);
			g.members.add(g.ownerUid);
			for (String member : memberCustomUserIds) {
				g.members.add(knownUid(member));
			}
			groups.put(g.id, g);
			return g.id;
		}
	}

	/** Operator call: removes the user from the group and sends them the removed-from-group notice (user message 0x20). */
	public void removeMember(long teamId, String customUserId) {
		synchronized (server) {
			Group g = groups.get(teamId);
			long uid = knownUid(customUserId);
			if (g == null || !g.members.remove(uid)) {
				throw new IllegalArgumentException("not a member of " + teamId + ": " + customUserId);
			}
			server.deliverUserMessage(g.ownerUid, uid, 0x20, ImServer.json("groupID", Long.toHexString(teamId)).toString());
		}
	}

	/** Operator call: sets where the user is. */
	public void setLocation(String customUserId, double latitude, double longitude) {
		synchronized (server) {
			locations.put(knownUid(customUserId), new double[] { latitude, longitude });
		}
	}

	private long knownUid(String customUserId) {
		long uid = server.uidOf(customUserId);
		if (uid == 0) {
			throw new IllegalArgumentException("no such user: " + customUserId);
		}
		return uid;
	}

	private JSONObject groupList(Connection c) {
		JSONArray teams = new JSONArray();
		for (Group g : groups.values()) {
			if (g.members.contains(c.uid)) {
				teams.put(ImServer.json("teamid", g.id, "teamtype", g.type, "teamname", g.name, "uid", g.ownerUid,
						"coreinfo", g.coreInfo, "exinfo", g.exInfo, "maxcount", g.maxCount));
			}
		}
		return ImServer.json("teams", teams);
	}

	private JSONObject sendTeamMessage(Connection c, JSONObject b) throws ImServer.Failure {
		Group g = groups.get(b.optLong("teamid"));
		if (g == null || !g.members.contains(c.uid)) {
			throw new ImServer.Failure(7);
		}
		if (!b.has("msgtype") || !b.has("msgcontent")) {
			throw new ImServer.Failure(1);
		}
		long msgid = nextMsgId++;
		long sendtime = System.currentTimeMillis() / 1000;
		for (long member : g.members) {
			if (member != c.uid) {
				server.pushOrQueue(member, 101, ImServer.json("sendtime", sendtime, "msgcontent", b.optString("msgcontent"),
						"msgid", msgid, "msgtype", b.optInt("msgtype"), "toteamid", g.id, "fromuid", c.uid,
						"fromCustomUserId", server.nameOf(c.uid)));
			}
		}
		return ImServer.json("msgid", msgid, "sendtime", sendtime);
	}

	private JSONObject aroundList(Connection c, JSONObject b) throws ImServer.Failure {
		int page = b.optInt("page", -1);
		int pageSize = b.optInt("pageSize");
		if (page < 0 || pageSize <= 0) {
			throw new ImServer.Failure(1);
		}
		// An asker without a location gets the located users in the order they were located.
		final double[] here = locations.get(c.uid);
		List<Long> users = new ArrayList<>(locations.keySet());
		users.remove(Long.valueOf(c.uid));
		if (here != null) {
			users.sort(Comparator.comparingDouble(uid -> distance(here, locations.get(uid))));
		}
		JSONArray list = new JSONArray();
		for (int i = page * pageSize; i < Math.min(users.size(), (page + 1) * pageSize); i++) {
			long uid = users.get(i);
			double[] at = locations.get(uid);
			list.put(ImServer.json("uid", uid, "customUserId", server.nameOf(uid), "latitude", at[0], "longitude", at[1]));
		}
		return ImServer.json("users", list, "end", (long) (page + 1) * pageSize >= users.size());
	}

	/** Great-circle distance in kilometres. */
	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}

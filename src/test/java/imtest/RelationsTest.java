/*
 * Checks friend relations between the client and the local server. PeerClient requests stand for
 * the other users: 51 sends a friend request, 52 agrees, 53 rejects, 55 blacklists and 50 reads a
 * list. The client acts through IMMyselfRelations. act runs one action and blocks until its
 * listener answers, and listen turns every relation callback into a string in events. The tests
 * then assert on those strings and on both sides' lists.
 */
package imtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import imsdk.data.IMMyself;
import imsdk.data.relations.IMMyselfRelations;
import imserver.ImServer;
import imserver.PeerClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class RelationsTest extends ImTestBase {
	/**
	 * This list is filled by the listeners installed in listen. Tests clear it before a step whose
	 * exact sequence of events is compared.
	 */
	private final List<String> events = new ArrayList<>();

	/**
	 * The result is the JSON array text, so the callers' contains(me) is a substring test on that
	 * text.
	 */
	private static String peerList(PeerClient p, String type) throws Exception {
		JSONArray users = p.request(50, ImServer.json("listType", type)).getJSONArray("users");
		return users.toString();
	}

	/**
	 * The kind codes are 0 send request, 1 agree, 5 reject, 2 remove friend, 3 blacklist, and any
	 * other value removes from the blacklist. sessionId is passed on only for kinds 0 and 5.
	 */
	private String act(int kind, String id, String sessionId) {
		final String[] result = new String[1];
		IMMyself.OnActionListener l = new IMMyself.OnActionListener() {
			public void onSuccess() {
				result[0] = "ok";
			}

			public void onFailure(String error) {
				result[0] = "failed";
			}
		};
		switch (kind) {
			case 0: IMMyselfRelations.sendFriendRequest(id, sessionId, 10, l); break;
			case 1: IMMyselfRelations.agreeToFriendRequest(id, 10, l); break;
			case 5: IMMyselfRelations.rejectToFriendRequest(id, sessionId, 10, l); break;
			case 2: IMMyselfRelations.removeUserFromFriendsList(id, 10, l); break;
			case 3: IMMyselfRelations.moveUserToBlacklist(id, 10, l); break;
			default: IMMyselfRelations.removeUserFromBlacklist(id, 10, l); break;
		}
		// This blocks until one of the two callbacks has set result. The answer is "ok" or
		// "failed".
		waitFor(() -> result[0] != null);
		return result[0];
	}

	private void listen() {
		// onInitialized is left empty here; initialization is watched through
		// setOnInitializedListener instead.
		IMMyselfRelations.setOnRelationsEventListener(new IMMyselfRelations.OnRelationsEventListener() {
			public void onInitialized() {
			}

			public void onReceiveFriendRequest(String id, String sessionId, long t) {
				events.add("request " + id + " " + sessionId);
			}

			public void onReceiveAgreeToFriendRequest(String id, long t) {
				events.add("agree " + id);
			}

			public void onReceiveRejectToFriendRequest(String id, String sessionId, long t) {
				events.add("reject " + id + " " + sessionId);
			}

			public void onBuildFriendshipWithUser(String id, long t) {
				events.add("built " + id);
			}
		});
		// The friends, blacklist and combined listeners each log their own word, so tests can
		// check the order in which they fire.
		IMMyselfRelations.setOnFriendsListDataChangedListener(() -> events.add("friends"));
		IMMyselfRelations.setOnBlacklistDataChangedListener(() -> events.add("blacklist"));
		IMMyselfRelations.setOnDataChangedListener(() -> events.add("both"));
	}

	/** Relations: the lists load at login; a queued request is heard and agreed; the user's own request is agreed. */
	@Test
	public void friendRequestsBothWays() throws Exception {
		String me = newId("rel"), b = newId("relb"), c = newId("relc");
		PeerClient pb = peer(b), pc = peer(c);
		// Before the library logs in, b's request is agreed from a raw session of the user, so b
		// is already a friend when the lists load.
		PeerClient old = peer(me);
		pb.request(51, ImServer.json("toCustomUserId", me, "sessionId", "s0"));
		old.request(52, ImServer.json("toCustomUserId", b, "sessionId", "s0"));
		old.close();
		// queued while the user is offline, heard after the login
		pc.request(51, ImServer.json("toCustomUserId", me, "sessionId", "s1"));
		// All listeners are set before login, so the load and the held request are both caught.
		listen();
		boolean[] init = new boolean[1];
		IMMyselfRelations.setOnInitializedListener(() -> init[0] = true);
		login(me, "pw");
		// Both the callback and the isInitialized flag must be true before the lists are read.
		waitFor(() -> init[0] && IMMyselfRelations.isInitialized());
		assertEquals(List.of(b), IMMyselfRelations.getFriendsList());
		assertEquals(0, IMMyselfRelations.getBlacklist().size());

		waitFor(() -> events.contains("request " + c + " s1"));
		// Agreeing needs no session id, so null is passed.
		assertEquals("ok", act(1, c, null));
		assertTrue(IMMyselfRelations.isMyFriend(c));
		assertTrue(events.contains("friends") && events.contains("both") && events.contains("built " + c));
		// The server's own friends list for c must now include the user.
		assertTrue(peerList(pc, "Friends").contains(me));

		String d = newId("reld");
		PeerClient pd = peer(d);
		events.clear();
		assertEquals("ok", act(0, d, "s2"));
		// The peer receives the request's session id as a text.
		assertEquals("s2", pd.receiveText(5000));
		pd.request(52, ImServer.json("toCustomUserId", me, "sessionId", "s2"));
		waitFor(() -> events.contains("built " + d));
		assertTrue(events.contains("agree " + d) && events.contains("friends"));
		// d, the newest friend, comes first in the list.
		assertEquals(d, IMMyselfRelations.getFriendsList().get(0));
		pb.close();
		pc.close();
		pd.close();
	}

	/** Rejections both ways: the peer's reaches the user's listener, the user's reaches the peer. */
	@Test
	public void rejections() throws Exception {
		String me = newId("rel"), b = newId("relb");
		PeerClient pb = peer(b);
		login(me, "pw");
		listen();
		assertEquals("ok", act(0, b, "s9"));
		// The request's text is consumed here before the peer rejects it.
		pb.receiveText(5000);
		pb.request(53, ImServer.json("toCustomUserId", me, "sessionId", "s9"));
		waitFor(() -> events.contains("reject " + b + " s9"));
		assertFalse(IMMyselfRelations.isMyFriend(b));
		// b now asks in turn, with a new session id, s8.
		pb.request(51, ImServer.json("toCustomUserId", me, "sessionId", "s8"));
		waitFor(() -> events.contains("request " + b + " s8"));
		assertEquals("ok", act(5, b, "s8"));
		// The user's rejection reaches the peer carrying the same session id.
		assertEquals("s8", pb.receiveText(5000));
		assertFalse(IMMyselfRelations.isMyFriend(b));
		pb.close();
	}

	/** Remove, blacklist and unblacklist change both sides' lists and fire the data listeners. */
	@Test
	public void removeAndBlacklist() throws Exception {
		String me = newId("rel"), b = newId("relb"), c = newId("relc");
		PeerClient pb = peer(b), pc = peer(c);
		login(me, "pw");
		listen();
		// This waits for the lists to finish loading before the requests begin.
		waitFor(IMMyselfRelations::isInitialized);
		for (PeerClient p : new PeerClient[] {pb, pc}) {
			p.request(51, ImServer.json("toCustomUserId", me, "sessionId", "x"));
		}
		// One request event for each peer must arrive before either is agreed.
		waitFor(() -> events.size() >= 2);
		assertEquals("ok", act(1, b, null));
		assertEquals("ok", act(1, c, null));
		assertEquals(2, IMMyselfRelations.getFriendsList().size());

		events.clear();
		assertEquals("ok", act(2, b, null));
		assertFalse(IMMyselfRelations.isMyFriend(b));
		// Removing a friend fires the friends listener and then the combined one, and nothing
		// else.
		assertEquals(List.of("friends", "both"), events);

		events.clear();
		assertEquals("ok", act(3, c, null));
		assertFalse(IMMyselfRelations.isMyFriend(c));
		assertTrue(IMMyselfRelations.isMyBlacklistUser(c));
		// Blacklisting a friend changes two lists, and each change is followed by "both".
		assertEquals(List.of("friends", "both", "blacklist", "both"), events);
		assertFalse(peerList(pc, "Friends").contains(me));
		try {
			pc.request(51, ImServer.json("toCustomUserId", me, "sessionId", "y"));
			throw new AssertionError("blacklisted request went through");
		} catch (PeerClient.ErrnoException e) {
			assertEquals(8, e.errno);
		}

		events.clear();
		assertEquals("ok", act(4, c, null));
		assertFalse(IMMyselfRelations.isMyBlacklistUser(c));
		// Leaving the blacklist touches only the blacklist, so the friends listener does not fire.
		assertEquals(List.of("blacklist", "both"), events);
		pb.close();
		pc.close();
	}

	/** A peer that blacklists the user drops out of the user's friends list. */
	@Test
	public void blacklistedByPeer() throws Exception {
		String me = newId("rel"), b = newId("relb");
		PeerClient pb = peer(b);
		login(me, "pw");
		listen();
		assertEquals("ok", act(0, b, "s"));
		pb.receiveText(5000);
		// Agreeing to the user's request makes b a friend.
		pb.request(52, ImServer.json("toCustomUserId", me, "sessionId", "s"));
		waitFor(() -> IMMyselfRelations.isMyFriend(b));
		events.clear();
		// Request 55 carries only the target; the user's friends list must then lose b.
		pb.request(55, ImServer.json("toCustomUserId", me));
		waitFor(() -> !IMMyselfRelations.isMyFriend(b));
		assertTrue(events.contains("friends"));
		pb.close();
	}

	@Test
	public void invalidOrUnknownUserFails() {
		login(newId("rel"), "pw");
		// An empty id fails and leaves a non-empty last error.
		assertEquals("failed", act(0, "", "s"));
		assertNotNull(IMMyselfRelations.getLastError());
		assertFalse(IMMyselfRelations.getLastError().isEmpty());
		// Blacklisting an unregistered id also fails and sets the error.
		assertEquals("failed", act(3, newId("nobody"), null));
		assertFalse(IMMyselfRelations.getLastError().isEmpty());
	}
}

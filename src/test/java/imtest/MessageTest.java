/*
 * Drives one-to-one messaging end to end. A PeerClient on the local ImServer socket speaks for the
 * other user, while the client library is logged in as the second user. Each test checks what
 * reaches the listeners, the local history, the recent contacts and the unread counts. The
 * recorder and listener callbacks all append to the shared events list, and tests wait on it or
 * compare its string form. A send from the client must follow sendLater because of the
 * one-send-per-second limit, and restart is what lets a test check what survives a new session.
 */
package imtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.api.IMManager;
import app.cache.image.ImageCache;
import app.chat.user.UserChatMessageCache;
import app.user.info.UserInfoManager;
import im.history.session.HistoryManager;
import im.history.session.RecentContactsCache;
import imsdk.data.IMMyself;
import imsdk.data.localchatmessagehistory.IMChatMessage;
import imsdk.data.localchatmessagehistory.IMMyselfLocalChatMessageHistory;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;
import imserver.ImServer;
import imserver.PeerClient;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** One-to-one messages: send, receive, history, recent contacts, unread counts. */
public class MessageTest extends ImTestBase {
	/**
	 * JUnit makes a new instance for each test, so this starts empty every time. It must be
	 * cleared before a step whose exact events are compared as a whole.
	 */
	private final List<String> events = new ArrayList<>();

	/**
	 * For example, recorder("send") adds "send ok" or "send failed". The error text is dropped, so
	 * tests can only tell success from failure.
	 */
	private IMMyself.OnActionListener recorder(final String name) {
		return new IMMyself.OnActionListener() {
			public void onSuccess() {
				events.add(name + " ok");
			}

			public void onFailure(String error) {
				events.add(name + " failed");
			}
		};
	}

	/** Waits out the one-send-per-second limit left by an earlier send. */
	private static void sendLater() {
		// The condition is strictly greater than 1000 ms. With a last send at 5000 ms, the wait
		// ends once the clock reads 6001.
		waitFor(() -> System.currentTimeMillis() - IMManager.getLastSendTextTimeMillis() > 1000);
	}

	/**
	 * Each text is recorded as "<from>: <text>", which is the string that waitFor looks for.
	 * System texts are ignored, so they never show in events.
	 */
	private void listenForText() {
		IMManager.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener() {
			public void onReceiveText(String text, String from, long time) {
				events.add(from + ": " + text);
			}

			public void onReceiveSystemText(String text, long time) {
			}
		});
	}

	/** The user's messages that the server still waits to have acknowledged. */
	private static List<?> unacked(String id) {
		try {
			// The map is private to ImServer, so it is read by reflection; it is keyed by the uid
			// the server gives the custom id.
			Field f = ImServer.class.getDeclaredField("mUnacked");
			f.setAccessible(true);
			// The copy is taken while holding the server's monitor, which is the same lock
			// GroupModule's operator calls use. A user with no entry gives an empty list rather
			// than null.
			synchronized (server) {
				List<?> ids = ((Map<?, List<?>>) f.get(server)).get(server.uidOf(id));
				return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Drops the message-area singletons, as a new process would have none, and logs in again. */
	private static void restart(String id) throws Exception {
		IMMyself.logout();
		// Only static fields whose type is the class itself are cleared, for example a static
		// UserChatMessageCache field inside UserChatMessageCache. Any other static state in these
		// classes survives the restart.
		for (Class<?> c : new Class<?>[] { UserChatMessageCache.class, HistoryManager.class, RecentContactsCache.class,
				UserInfoManager.class, ImageCache.class }) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		login(id, "pw");
	}

	@Test
	public void textFromPeerReachesListenerHistoryContactsAndUnreadCount() throws Exception {
		String a = newId("ta"), b = newId("tb");
		PeerClient peer = peer(a);
		login(b, "pw");
		listenForText();
		// This is set before the peer sends, so the contacts change caused by the incoming text is
		// recorded.
		IMMyselfRecentContacts.setOnDataChangedListener(() -> events.add("contacts"));
		peer.sendText(b, "hello");
		waitFor(() -> events.contains(a + ": hello"));
		// The contacts event must already be present by the time the text listener has fired.
		assertTrue(events.contains("contacts"));
		assertEquals(1, IMMyselfLocalChatMessageHistory.getChatMessageCount(a));
		IMChatMessage m = IMMyselfLocalChatMessageHistory.getLastChatMessage(a);
		assertEquals("hello", m.getText());
		assertEquals(a, m.getFromCustomUserID());
		assertTrue(m.isReceivedMessage());
		assertEquals(a, IMMyselfRecentContacts.getUser(0));
		assertEquals(1, IMMyselfRecentContacts.getUnreadChatMessageCount(a));
		// The total equals a's own count because a is the only contact with anything unread.
		assertEquals(1, IMMyselfRecentContacts.getUnreadChatMessageCount());

		// Clearing everything returns true while something is unread, and false on a second call
		// when there is nothing left.
		assertTrue(IMMyselfRecentContacts.clearUnreadChatMessage());
		assertEquals(0, IMMyselfRecentContacts.getUnreadChatMessageCount(a));
		assertFalse("nothing left to clear", IMMyselfRecentContacts.clearUnreadChatMessage());
		// The text is 506 characters long: "again " is 6 characters, plus 500 x's.
		String again = "again " + "x".repeat(500); // a long text is acknowledged too
		peer.sendText(b, again);
		waitFor(() -> events.contains(a + ": " + again));
		// This waits until the server holds no unacknowledged message for b, which shows that the
		// client acknowledged the long push.
		waitFor(() -> unacked(b).isEmpty());
		// This returns true because the long text raised a's unread count back to 1.
		assertTrue(IMMyselfRecentContacts.clearUnreadChatMessage(a));
		assertEquals(0, IMMyselfRecentContacts.getUnreadChatMessageCount());

		// Request 10 with msgtype 100 sends a custom message. It lands in the custom history, and
		// the chat count stays at 2 ("hello" and the long text).
		peer.request(10, ImServer.json("toCustomUserId", b, "msgtype", 100, "msgcontent", "custom"));
		waitFor(() -> HistoryManager.getInstance().getCustomHistory(a).getSize() == 1);
		assertEquals(2, IMMyselfLocalChatMessageHistory.getChatMessageCount(a));
		// The list is cleared so that removeUser is shown to fire exactly one contacts change and
		// nothing else.
		events.clear();
		assertTrue(IMMyselfRecentContacts.removeUser(a));
		assertEquals("[contacts]", events.toString());
		assertFalse(IMMyselfRecentContacts.getUsersList().contains(a));
		// A second removal returns false because a is already gone.
		assertFalse(IMMyselfRecentContacts.removeUser(a));
		// The removal must still hold after the session is rebuilt.
		restart(b);
		assertFalse(IMMyselfRecentContacts.getUsersList().contains(a));
		peer.close();
	}

	@Test
	public void sentTextReachesPeerAndHistoryReadsBackAfterRestart() throws Exception {
		String a = newId("sa"), b = newId("sb");
		PeerClient peer = peer(a);
		login(b, "pw");
		listenForText();
		// The peer writes first, so the history holds a received message before the reply is sent.
		peer.sendText(b, "hi");
		waitFor(() -> events.contains(a + ": hi"));
		sendLater();
		IMMyself.sendText("reply", a, 10, recorder("send"));
		waitFor(() -> events.contains("send ok"));
		assertEquals("reply", peer.receiveText(5000));
		// Index 0 is the newest message. Here it is the reply, and after the restart "hi" sits at
		// index 1.
		IMChatMessage sent = IMMyselfLocalChatMessageHistory.getChatMessage(a, 0);
		assertFalse(sent.isReceivedMessage());
		assertEquals(IMChatMessage.SUCCESS, sent.getState());

		restart(b);
		// Both messages are read back after the singletons were dropped.
		assertEquals(2, IMMyselfLocalChatMessageHistory.getChatMessageCount(a));
		sent = IMMyselfLocalChatMessageHistory.getChatMessage(a, 0);
		assertEquals("reply", sent.getText());
		assertFalse(sent.isReceivedMessage());
		assertEquals(IMChatMessage.SUCCESS, sent.getState());
		assertEquals("hi", IMMyselfLocalChatMessageHistory.getChatMessage(a, 1).getText());
		assertEquals(a, IMMyselfRecentContacts.getUsersList().get(0));
		// The unread count of 1 comes from "hi", which was never cleared. The user's own reply
		// does not add to it.
		assertEquals(1, IMMyselfRecentContacts.getUnreadChatMessageCount(a));
		// With only two messages, index 2 gives null and sets the last error.
		assertNull(IMMyselfLocalChatMessageHistory.getChatMessage(a, 2));
		assertEquals("Index Over Range", IMMyselfLocalChatMessageHistory.getLastError());
		// the history is emptied at once; the next save and the next start keep only what came after
		IMMyselfLocalChatMessageHistory.removeAllChatMessage(a);
		assertEquals(0, IMMyselfLocalChatMessageHistory.getChatMessageCount(a));
		assertNull(IMMyselfLocalChatMessageHistory.getLastChatMessage(a));
		// Emptying the history also zeroes a's unread count.
		assertEquals(0, IMMyselfRecentContacts.getUnreadChatMessageCount(a));
		peer.sendText(b, "after");
		waitFor(() -> events.contains(a + ": after"));
		restart(b);
		// After the restart only "after" remains: a count of 1 and an unread count of 1.
		assertEquals(1, IMMyselfLocalChatMessageHistory.getChatMessageCount(a));
		assertEquals(1, IMMyselfRecentContacts.getUnreadChatMessageCount(a));

		peer.close();
	}

	@Test
	public void textToOfflineUserArrivesAtLogin() throws Exception {
		String a = newId("oa"), b = newId("ob");
		PeerClient peer = peer(a);
		// A second raw client registers b, so the account exists while the library is not logged
		// in.
		new PeerClient("127.0.0.1", server.getPort()).register(b, "pw");
		// b is offline, so the server has to hold this text.
		peer.sendText(b, "while you were out");
		// The listener is set before login so the held text is not missed when it arrives at
		// login.
		listenForText();
		login(b, "pw");
		waitFor(() -> events.contains(a + ": while you were out"));
		idleFor(200);
		// acknowledged: a second login of the same account is not sent it again
		PeerClient again = new PeerClient("127.0.0.1", server.getPort());
		again.login(b, "pw");
		// Nothing is pushed within the 300 wait, which shows the held text is no longer waiting
		// for b.
		assertNull(again.nextPush(300));
		again.close();
		peer.close();
	}

	@Test
	public void photoGoesToPeerAndPeersPhotoArrivesAsBitmap() throws Exception {
		String a = newId("pa"), b = newId("pb");
		PeerClient peer = peer(a);
		login(b, "pw");
		sendLater();
		final List<Double> progress = new ArrayList<>();
		IMMyself.OnActionProgressListener listener = new IMMyself.OnActionProgressListener() {
			public void onSuccess() {
				events.add("photo ok");
			}

			public void onProgress(double p) {
				progress.add(p);
			}

			public void onFailure(String error) {
				events.add("photo failed");
			}
		};
		// The bitmap is 40 by 30; the width is checked on the decoded file and the height in the
		// message content.
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// The invalid target is sent first. The expected order is "photo failed" then "photo ok",
		// so the failure must arrive before the upload finishes.
		IMMyself.sendBitmap(photo, "not valid!", 10, listener);
		IMMyself.sendBitmap(photo, a, 10, listener);
		waitFor(() -> events.size() == 2);
		assertEquals("[photo failed, photo ok]", events.toString());
		// The last progress value reported must be 1.0, within 0.001.
		assertEquals(1.0, progress.get(progress.size() - 1), 0.001);
		JSONObject message = peer.request(11, pushBody(peer, 100));
		// msgtype 3 marks a photo. Its content is JSON naming the uploaded fileID and the size.
		assertEquals(3, message.getInt("msgtype"));
		JSONObject content = new JSONObject(message.getString("msgcontent"));
		// Only one read of up to 16384 bytes from offset 0 is taken, so the whole photo file is
		// expected to fit in that length.
		JSONObject file = peer.request(21, ImServer.json("fileKey", content.getString("fileID"), "offset", 0, "length", 16384));
		byte[] data = Base64.getDecoder().decode(file.getString("data"));
		Bitmap got = BitmapFactory.decodeByteArray(data, 0, data.length);
		assertEquals(40, got.getWidth());
		assertEquals(30, content.getInt("height"));

		// The peer's photo: its file is uploaded first, then named by the message.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String key = newId("peerphoto");
		// Request 20 uploads the whole PNG at offset 0, with total equal to its size, so the file
		// is complete before the message names it.
		peer.request(20, ImServer.json("fileKey", key, "offset", 0, "total", png.size(), "data",
				Base64.getEncoder().encodeToString(png.toByteArray())));
		final Bitmap[] bitmap = new Bitmap[1];
		IMManager.setOnReceiveBitmapListener(new IMMyself.OnReceiveBitmapListener() {
			public void onReceiveBitmapMessage(String id, String from, long time) {
				events.add("message from " + from);
			}

			public void onReceiveBitmapProgress(double p, String id, String from, long time) {
				events.add("progress " + p);
			}

			public void onReceiveBitmap(Bitmap bmp, String id, String from, long time) {
				bitmap[0] = bmp;
			}
		});
		// The list is cleared so that events.get(0) is the first bitmap callback.
		events.clear();
		peer.request(10, ImServer.json("toCustomUserId", b, "msgtype", 3, "msgcontent",
				ImServer.json("fileID", key, "width", 50, "height", 20).toString()));
		waitFor(() -> bitmap[0] != null);
		// The message notice comes first and the final progress of 1.0 comes last. The bitmap
		// itself is caught through the array rather than through events.
		assertEquals("message from " + a, events.get(0));
		assertEquals("progress 1.0", events.get(events.size() - 1));
		assertArrayEquals(new int[] { 50, 20 }, new int[] { bitmap[0].getWidth(), bitmap[0].getHeight() });
		assertTrue(IMMyselfLocalChatMessageHistory.getLastChatMessage(a).isReceivedMessage());
		// The count of 2 is the photo sent earlier plus the one just received.
		assertEquals(2, IMMyselfLocalChatMessageHistory.getChatMessageCount(a));
		peer.close();
	}

	@Test
	public void badTargetsAndFastSecondSendFailThroughTheListener() throws Exception {
		String a = newId("fa"), b = newId("fb");
		PeerClient peer = peer(a);
		login(b, "pw");
		// The invalid target is tried before sendLater, and its failure is expected without a real
		// send.
		IMMyself.sendText("x", "not valid!", 10, recorder("invalid"));
		sendLater();
		String nobody = newId("nobody");
		// This id is made but never registered, so the server knows no such user.
		IMMyself.sendText("x", nobody, 10, recorder("unknown"));
		// This send follows the previous one at once, so it falls inside the one-second limit and
		// fails.
		IMMyself.sendText("y", a, 10, recorder("too soon"));
		waitFor(() -> events.size() == 3);
		assertTrue(events.toString(), events.contains("invalid failed"));
		assertTrue(events.contains("too soon failed"));
		assertTrue(events.contains("unknown failed"));
		// The failed send to the unknown user is still stored in history, with the FAILURE state.
		assertEquals(IMChatMessage.FAILURE, IMMyselfLocalChatMessageHistory.getChatMessage(nobody, 0).getState());
		// a receives no push, which confirms the too-soon send never left the client.
		assertNull(peer.nextPush(200));
		peer.close();
	}
}

/*
 * Tests group chat through the SDK against the local ImServer. GroupModule creates the groups
 * directly on the server; one member is the SDK user and the other a raw PeerClient. Each test
 * checks what crosses the socket in one direction, then the local state that results: recent
 * groups, unread counts, caches and session group ids. Sends are paced by the one-second throttle,
 * and callbacks arrive only while waitFor idles the main looper. Media travel as file ids whose
 * bytes are stored on, or read back from, the server.
 */
package imtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import am.im.chat.send.SendThrottle;
import app.cache.audio.AudioCache;
import app.cache.image.ImageCache;
import app.chat.team.TeamChatMessage;
import app.session.AudioRecorder;
import app.session.ImSession;
import app.storage.NotificationCenter;
import im.history.team.RecentTeamsCache;
import imsdk.data.IMMyself;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;
import imsdk.data.recentgroups.IMGroupChatMessage;
import imsdk.data.recentgroups.IMMyselfRecentGroups;
import imserver.GroupModule;
import imserver.ImServer;
import imserver.PeerClient;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make Bitmap compress, decode and getWidth work on real pixels, which the photo
 * checks rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupTest extends ImTestBase {
	/** The last answer of a send: "ok" or "failed: ...". */
	private static final class Answer implements IMMyself.OnActionListener, IMMyself.OnActionProgressListener {
		/**
		 * Volatile so a write from whichever thread runs the callback is seen by the polling loop
		 * in await; null means no answer yet.
		 */
		volatile String result;

		public void onSuccess() {
			result = "ok";
		}

		public void onProgress(double progress) {
		}

		public void onFailure(String error) {
			result = "failed: " + error;
		}

		/**
		 * Idles the main looper until either callback has set result; a later callback would
		 * overwrite it.
		 */
		String await() {
			waitFor(() -> result != null);
			return result;
		}
	}

	/** Registers the users and makes them a group on the stand-in, the first the owner; returns its group id. */
	private static String group(String name, String... ids) throws Exception {
		// Users are registered through a throwaway peer connection, while the group itself is made
		// on the server module with the first id as owner.
		PeerClient peer = new PeerClient("127.0.0.1", server.getPort());
		for (String id : ids) {
			peer.register(id, "pw");
		}
		peer.close();
		// The numeric group id is returned as lowercase hex, the form the tests pass to the SDK;
		// for example 255 becomes "ff".
		return Long.toHexString(GroupModule.of(server).createGroup(name, ids[0], Arrays.copyOfRange(ids, 1, ids.length)));
	}

	/** Waits until the one-a-second group send throttle lets the next send through. */
	private static void throttle() {
		// SendThrottle keeps one last send time, so without this wait a send within a second of
		// the previous one would be refused.
		waitFor(() -> System.currentTimeMillis() - SendThrottle.getLastSendTime() >= 1000);
	}

	/** B, who sees the group's name, sends it a text, a photo and a voice message; member C gets them. */
	@Test
	public void memberSendsTextPhotoAndVoice() throws Exception {
		String b = newId("gb"), c = newId("gc"), name = newId("team");
		String gid = group(name, b, c);
		PeerClient peer = new PeerClient("127.0.0.1", server.getPort());
		peer.login(c, "pw");
		login(b, "pw");
		// The group name showing up proves the group info has reached the SDK before the first
		// send.
		waitFor(() -> name.equals(IMSDKGroup.getGroupInfo(gid).getGroupName()));
		throttle();
		Answer text = new Answer();
		IMMyselfGroup.sendText("hello team", gid, text);
		assertEquals("ok", text.await());
		// pushBody drops the peer's unrelated pushes and returns the body of the next command-101
		// push.
		JSONObject got = pushBody(peer, 101);
		assertEquals("hello team", got.optString("msgcontent"));
		assertEquals(b, got.optString("fromCustomUserId"));

		throttle();
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		Answer sentPhoto = new Answer();
		IMMyselfGroup.sendBitmap(photo, gid, 10, sentPhoto);
		assertEquals("ok", sentPhoto.await());
		got = pushBody(peer, 101);
		assertEquals(3, got.optInt("msgtype"));
		// The photo is carried as a fileID in the JSON content; the bytes stored under it decode
		// back to the original width of 40.
		byte[] jpeg = server.fileData(new JSONObject(got.optString("msgcontent")).optString("fileID"));
		assertEquals(40, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

		// A single nonzero byte means the comparison below would notice shifted or reordered
		// recorded data.
		byte[] samples = new byte[16000];
		samples[7] = 42;
		AtomicInteger fed = microphone(samples);
		assertTrue(AudioRecorder.getInstance().startRecording(gid));
		// Stopping only after every fed byte has been read ensures the recording holds all 16000
		// of them.
		waitFor(() -> fed.get() == samples.length);
		Answer voice = new Answer();
		IMMyself.stopRecording(true, 10, voice);
		assertEquals("ok", voice.await());
		got = pushBody(peer, 101);
		assertEquals(2, got.optInt("msgtype"));
		byte[] wav = server.fileData(new JSONObject(got.optString("msgcontent")).optString("fileID"));
		// Skipping the standard 44-byte WAV header leaves exactly the bytes that were fed in.
		assertArrayEquals(samples, Arrays.copyOfRange(wav, 44, wav.length));
		peer.close();

		assertEquals(3, IMMyselfRecentGroups.getChatMessageCount(gid));
		// Index 2 is the oldest of the three messages, so indexes count back from the newest; here
		// it is the text, sent successfully.
		assertEquals(gid, IMMyselfRecentGroups.getGroupsList().get(0));
		assertEquals(IMGroupChatMessage.SUCCESS, IMMyselfRecentGroups.getGroupChatMessage(gid, 2).getStatus());
	}

	/** C gets B's group text, photo and voice: history, unread count, recent groups, the files. */
	@Test
	public void memberReceivesTextPhotoAndVoice() throws Exception {
		String b = newId("gb"), c = newId("gc");
		String gid = group(newId("team"), b, c);
		// The server-side team id is the hex group id parsed back into a long.
		long teamId = Long.parseLong(gid, 16);
		PeerClient peer = new PeerClient("127.0.0.1", server.getPort());
		peer.login(b, "pw");
		login(c, "pw");
		TeamChatMessage[] bitmap = new TeamChatMessage[1];
		// Captures the message posted for an incoming group photo; its file path later keys the
		// image cache.
		Observer observer = (o, m) -> bitmap[0] = (TeamChatMessage) m;
		NotificationCenter.getInstance().subscribe("IMReceiveBitmapFromGroup", observer);
		int[] changes = new int[1];
		IMMyselfRecentGroups.setOnDataChangedListener(() -> changes[0]++);

		// B sends straight to the server. The photo and voice are stored on the server first and
		// referenced by fileID, so the SDK must download them.
		peer.request(61, ImServer.json("teamid", teamId, "msgtype", 0, "msgcontent", "hi all"));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap photo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		server.storeFile("photo-" + b, jpeg.toByteArray());
		peer.request(61, ImServer.json("teamid", teamId, "msgtype", 3, "msgcontent", ImServer.json("fileID", "photo-" + b).toString()));
		// The voice bytes need not be real audio; they are only compared byte for byte with the
		// audio cache entry.
		byte[] wav = ("RIFF-voice-of-" + b).getBytes();
		server.storeFile("voice-" + b, wav);
		peer.request(61, ImServer.json("teamid", teamId, "msgtype", 2, "msgcontent", ImServer.json("fileID", "voice-" + b, "duration", 1).toString()));
		peer.close();

		// Both downloads run asynchronously, so the photo notification and the cached voice bytes
		// together show that both have finished.
		waitFor(() -> bitmap[0] != null && AudioCache.getInstance().getEntry("voice-" + b).data != null);
		NotificationCenter.getInstance().unsubscribe("IMReceiveBitmapFromGroup", observer);
		IMMyselfRecentGroups.setOnDataChangedListener(null);
		assertEquals(20, ImageCache.getInstance().getEntry(bitmap[0].getFilePath()).getBitmap().getWidth());
		assertArrayEquals(wav, AudioCache.getInstance().getEntry("voice-" + b).data);
		assertTrue(changes[0] > 0);
		assertEquals(gid, IMMyselfRecentGroups.getGroupsList().get(0));
		assertEquals(3, IMMyselfRecentGroups.getChatMessageCount(gid));
		// All three incoming messages count as unread until clearUnreadChatMessage resets them.
		assertEquals(3, IMMyselfRecentGroups.getUnreadChatMessageCount());
		IMGroupChatMessage first = IMMyselfRecentGroups.getGroupChatMessage(gid, 2);
		assertEquals("hi all", first.getText());
		assertEquals(b, first.getFromCustomUserID());
		assertTrue(IMMyselfRecentGroups.clearUnreadChatMessage(gid));
		assertEquals(0, IMMyselfRecentGroups.getUnreadChatMessageCount());

		// a removal is posted and saved
		IMMyselfRecentGroups.setOnDataChangedListener(() -> changes[0]++);
		// The listener was cleared above and is set again here; zeroing the counter means only the
		// removal's change is counted.
		changes[0] = 0;
		assertTrue(IMMyselfRecentGroups.removeGroup(gid));
		IMMyselfRecentGroups.setOnDataChangedListener(null);
		assertEquals(1, changes[0]);
		RecentTeamsCache.resetInstance(); // read again from the file
		assertFalse(IMMyselfRecentGroups.getGroupsList().contains(gid));
	}

	/** A member removed from the group hears of it and loses the group. */
	@Test
	public void removedMemberLosesGroup() throws Exception {
		String b = newId("gb"), c = newId("gc");
		String gid = group(newId("team"), b, c);
		login(c, "pw");
		// The session must hold the group before the removal, or its absence afterwards would
		// prove nothing.
		waitFor(() -> ImSession.getInstance().getGroupIds().contains(Long.parseLong(gid, 16)));
		Object[] removed = new Object[1];
		Observer observer = (o, m) -> removed[0] = m;
		NotificationCenter.getInstance().subscribe("RemovedFromGroup", observer);
		// The member is removed on the server directly, so the SDK learns of it only from the
		// server and posts RemovedFromGroup.
		GroupModule.of(server).removeMember(Long.parseLong(gid, 16), c);
		waitFor(() -> removed[0] != null);
		NotificationCenter.getInstance().unsubscribe("RemovedFromGroup", observer);
		assertFalse(ImSession.getInstance().getGroupIds().contains(Long.parseLong(gid, 16)));
	}

	/** A malformed id fails at once, a group the user is not in fails from the server, a send too soon is refused. */
	@Test
	public void badGroupAndTooSoonFailThroughListener() throws Exception {
		login(newId("gb"), "pw");
		Answer malformed = new Answer();
		IMMyselfGroup.sendText("x", "not-hex", malformed);
		// An id that cannot parse as hex fails synchronously, so result is read without waiting.
		assertTrue(malformed.result, malformed.result.startsWith("failed"));
		throttle();
		Answer unknown = new Answer();
		// The first send passes the throttle and waits on the server. The second follows at once
		// and is refused by the throttle synchronously, which is why its result is read before the
		// first one's await.
		IMMyselfGroup.sendText("x", "7fffffff", unknown);
		Answer tooSoon = new Answer();
		IMMyselfGroup.sendText("y", "7fffffff", tooSoon);
		assertTrue(tooSoon.result, tooSoon.result.startsWith("failed"));
		assertTrue(unknown.await(), unknown.result.startsWith("failed"));
		// The failed send stays in the group history, marked FAILURE at index 0, the newest.
		assertEquals(IMGroupChatMessage.FAILURE, IMMyselfRecentGroups.getGroupChatMessage("7fffffff", 0).getStatus());
	}
}

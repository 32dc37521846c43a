/*
 * Exercises voice messages. record feeds microphone samples while the client records toward a
 * peer, and stopRecording(true, ...) sends the recording. The peer then downloads the file in
 * 16384-byte chunks with request 21. A received voice is caught on NotificationCenter's
 * "IMReceiveAudio" topic and played through AudioPlayer, using Robolectric's ShadowMediaPlayer and
 * main looper.
 */
package imtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.api.IMManager;
import app.cache.audio.AudioCache;
import app.cache.audio.AudioEntry;
import app.chat.user.UserChatMessage;
import app.session.AudioPlayer;
import app.storage.NotificationCenter;
import imsdk.data.IMMyself;
import imserver.ImServer;
import imserver.PeerClient;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Voice messages 1:1: record, send, receive, play. */
public class VoiceTest extends ImTestBase {
	/** Counts the listener's answers; the last one wins. */
	private static final class Answers implements IMMyself.OnActionListener {
		final AtomicInteger successes = new AtomicInteger();
		final AtomicInteger failures = new AtomicInteger();

		/**
		 * Callbacks only count and keep no error text, so tests can check that exactly one answer
		 * came, or none.
		 */
		public void onSuccess() {
			successes.incrementAndGet();
		}

		public void onFailure(String error) {
			failures.incrementAndGet();
		}
	}

	/** Starts recording to the user and feeds the microphone these samples, then stops feeding. */
	private static void record(String to, byte[] samples) {
		// The returned counter tracks how many of the samples were consumed. startRecording must
		// succeed before the wait.
		AtomicInteger fed = microphone(samples);
		assertTrue(IMManager.startRecording(to));
		// The wait lasts until every byte has been fed, so a stop that follows sees the whole
		// recording.
		waitFor(() -> fed.get() == samples.length);
	}

	@Test
	public void recordedVoiceReachesPeerAsWav() throws Exception {
		String a = newId("va"), b = newId("vb");
		PeerClient peer = peer(b);
		login(a, "pw");
		byte[] samples = new byte[32000];	// two seconds at 8000 Hz, 16 bit
		for (int i = 0; i < samples.length; i++) {
			// The cast keeps the low 8 bits of i*7, for example i=40 gives 280, then 24. The
			// result is a varied pattern that a shifted or altered payload would not match.
			samples[i] = (byte) (i * 7);
		}
		record(b, samples);
		Answers answers = new Answers();
		IMMyself.stopRecording(true, 10, answers);
		waitFor(() -> answers.successes.get() + answers.failures.get() > 0);
		assertEquals(1, answers.successes.get());

		JSONObject message = peer.request(11, pushBody(peer, 100));
		assertEquals(2, message.optInt("msgtype"));
		assertEquals(a, message.optString("fromCustomUserId"));
		JSONObject content = new JSONObject(message.optString("msgcontent"));
		// The 32000 bytes divided by 16000 bytes per second give a duration of 2.
		assertEquals(2, content.optInt("duration"));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		int total;
		// Each read asks for 16384 bytes from the current size until the reported total is
		// reached. With a 44-byte header the 32044 bytes take two reads: 16384, then 15660.
		do {
			JSONObject part = peer.request(21, ImServer.json("fileKey", content.optString("fileID"), "offset", file.size(), "length", 16384));
			total = part.optInt("total");
			file.write(Base64.getDecoder().decode(part.optString("data")));
		} while (file.size() < total);
		byte[] wav = file.toByteArray();
		assertEquals("RIFF", new String(wav, 0, 4));
		// Past the 44-byte header, the samples must come through unchanged.
		assertArrayEquals(samples, Arrays.copyOfRange(wav, 44, wav.length));
		peer.close();
	}

	@Test
	public void peerVoiceArrivesAndPlaysOnePlayerAtATime() throws Exception {
		String a = newId("va"), b = newId("vb");
		PeerClient peer = peer(b);
		login(a, "pw");
		// The bytes are not a real WAV; only their exact copy in the cache is checked.
		byte[] wav = "RIFF-not-really-a-voice".getBytes();
		String key = "voice-" + b;
		server.storeFile(key, wav);
		UserChatMessage[] received = new UserChatMessage[1];
		// The observer keeps only messages from b, so other audio on the topic is ignored.
		Observer observer = (o, m) -> {
			if (b.equals(((UserChatMessage) m).senderName)) {
				received[0] = (UserChatMessage) m;
			}
		};
		NotificationCenter.getInstance().subscribe("IMReceiveAudio", observer);
		peer.request(10, ImServer.json("toCustomUserId", a, "msgtype", 2, "msgcontent",
				ImServer.json("fileID", key, "duration", 3).toString()));
		waitFor(() -> received[0] != null);
		NotificationCenter.getInstance().unsubscribe("IMReceiveAudio", observer);
		assertEquals(3, received[0].getDuration());
		AudioEntry entry = AudioCache.getInstance().getEntry(received[0].getFilePath());
		assertArrayEquals(wav, entry.data);

		// A second play replaces the first without calling the first listener.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(entry.getLocalFullPath()), new ShadowMediaPlayer.MediaInfo(200, 0));
		AtomicInteger first = new AtomicInteger(), second = new AtomicInteger();
		AudioPlayer.getInstance().play(received[0], p -> first.incrementAndGet());
		AudioPlayer.getInstance().play(received[0], p -> second.incrementAndGet());
		// Advancing the main looper by 300 ms passes the 200 ms length. Only the second listener
		// fires, once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(0, first.get());
		assertEquals(1, second.get());
		peer.close();
	}

	@Test
	public void stopWithoutSendSendsNothingAndStopWithoutRecordingFailsOnce() throws Exception {
		String a = newId("va"), b = newId("vb");
		PeerClient peer = peer(b);
		login(a, "pw");
		// The 16000 bytes are one second of samples.
		record(b, new byte[16000]);
		Answers dropped = new Answers();
		// Stopping without sending must call neither callback.
		IMMyself.stopRecording(false, 10, dropped);
		idleFor(500);
		assertNull(peer.nextPush(300));
		assertEquals(0, dropped.failures.get() + dropped.successes.get());

		Answers none = new Answers();
		// With no recording left to stop, the stop fails exactly once and never succeeds.
		IMMyself.stopRecording(true, 10, none);
		idleFor(300);
		assertEquals(1, none.failures.get());
		assertEquals(0, none.successes.get());
		peer.close();
	}
}

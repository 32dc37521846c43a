/*
 * Shared fixture for the Robolectric tests. One ImServer on a free port is started lazily and kept
 * for the whole JVM, and the SDK is pointed at it through a system property before each test. The
 * helpers drive asynchronous SDK work by polling while idling the main looper. They also create
 * peer users, read their pushes and feed fake microphone input.
 */
package imtest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.api.IMManager;
import app.storage.NotificationCenter;
import imsdk.data.IMMyself;
import imserver.ImServer;
import imserver.PeerClient;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Starts the IM server stand-in once, points the SDK at it and helps a test wait on the main
 * looper while the socket thread hands replies and pushes over.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ImTestBase {
	protected static final String APP_KEY = "testappkey01";
	protected static ImServer server;
	private static final AtomicInteger counter = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		// Started once and never stopped, so all tests share one server and its users; port 0 lets
		// the system choose a free port.
		if (server == null) {
			server = new ImServer(0);
			server.start();
		}
		System.setProperty("chatkit.server", "127.0.0.1:" + server.getPort());
	}

	@After
	public void clearMicrophone() {
		// Without this, a later recording could still read the previous test's samples.
		ShadowAudioRecord.clearSource();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A user id that no other test uses. */
	protected static String newId(String prefix) {
		// Joins the low five digits of nanoTime with a process-wide counter; for example, "gb",
		// time ending 12345 and counter 7 give "gb123457".
		return prefix + System.nanoTime() % 100000 + counter.incrementAndGet();
	}

	/** Idles the main looper until the condition holds; fails after 10 seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked first, so one that already holds returns without idling.
		// Otherwise each pass checks the deadline, runs queued main-looper tasks, where SDK
		// callbacks are delivered, and sleeps 5 ms.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets queued work run for the given time (under 10 seconds). */
	protected static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Because waitFor's own 10-second deadline still applies, asking for 10 seconds or more
		// fails.
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/** How many observers the channel has now. */
	protected static int observers(String channel) throws Exception {
		// Reads NotificationCenter's private channels map by reflection; a channel never created
		// counts as zero observers.
		Field f = NotificationCenter.class.getDeclaredField("channels");
		f.setAccessible(true);
		Observable c = (Observable) ((Map<?, ?>) f.get(NotificationCenter.getInstance())).get(channel);
		return c == null ? 0 : c.countObservers();
	}

	/** A second user on the stand-in, registered and logged in. */
	protected static PeerClient peer(String id) throws Exception {
		PeerClient p = new PeerClient("127.0.0.1", server.getPort());
		p.register(id, "pw");
		p.login(id, "pw");
		return p;
	}

	/** The body of the peer's next push of that command (earlier pushes of others are skipped). */
	protected static JSONObject pushBody(PeerClient p, int cmd) throws Exception {
		JSONObject push;
		// Pushes with other cmd values are consumed and dropped, so a later call cannot see them.
		while ((push = p.nextPush(8000)).optInt("cmd") != cmd) {
		}
		return push.getJSONObject("body");
	}

	/** Feeds these samples to the next recording; returns how many have been read. */
	protected static AtomicInteger microphone(byte[] samples) {
		AtomicInteger fed = new AtomicInteger();
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// Hands the samples out in order, at most size bytes per read, then 0 once all are
				// used. For example, 16000 bytes read in 4096-byte chunks give 4096, 4096, 4096,
				// 3712, then 0.
				int count = Math.min(size, samples.length - fed.get());
				System.arraycopy(samples, fed.get(), buffer, offset, count);
				fed.addAndGet(count);
				return count;
			}
		});
		return fed;
	}

	/** init, then login with auto-register, waiting until logged in. */
	protected static void login(String customUserId, String password) {
		IMManager.init(app(), APP_KEY, null);
		IMMyself.setCustomUserID(customUserId);
		IMMyself.setPassword(password);
		final String[] result = new String[1];
		// The true flag asks for auto-register, so a fresh id logs in without a separate register
		// call.
		IMManager.login(true, 10, new IMMyself.OnActionListener() {
			public void onSuccess() {
				result[0] = "ok";
			}

			public void onFailure(String error) {
				result[0] = "failed: " + error;
			}
		});
		waitFor(() -> result[0] != null);
		// The result text is the assertion message, so a failed login reports the error it
		// received.
		assertTrue(result[0], "ok".equals(result[0]) && IMManager.isLogined());
	}
}

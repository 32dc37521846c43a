/*
 * Drives the account side of the SDK against ImServer: register, login and logout, auto login
 * after a simulated restart, reconnection, login conflicts, extra-info loading, heartbeat retries
 * and the saved config. Events turns each listener call into a string, so a test can compare a
 * whole sequence at once. restart drops singletons by reflection, so the next init sees only what
 * was saved. clearListeners runs after every test.
 */
package imtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import am.common.base.support.socket.SocketClient.SocketState;
import am.sdk.action.LoginAction;
import am.sdk.socket.SocketManager;
import app.api.IMManager;
import app.common.util.EmotionMap;
import app.core.AppContext;
import app.session.ConfigStore;
import app.session.ImSession;
import app.user.info.UserInfoManager;
import imsdk.data.IMMyself;
import imsdk.data.IMMyself.LoginStatus;
import imserver.ImServer;
import imserver.PeerClient;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;

public class AccountTest extends ImTestBase {
	/** Records every listener call as one line. */
	private static final class Events implements IMMyself.OnActionListener, IMMyself.OnAutoLoginListener,
			IMMyself.OnConnectionChangedListener, IMMyself.OnLoginStatusChangedListener, IMMyself.OnReceiveTextListener {
		final List<String> list = new ArrayList<>();
		final List<String> statusPairs = new ArrayList<>();

		public void onSuccess() { list.add("success"); }
		public void onFailure(String error) { list.add("failure"); }
		public void onAutoLoginBegan() { list.add("autoBegan"); }
		public void onAutoLoginSuccess() { list.add("autoSuccess"); }
		public void onAutoLoginFailure(boolean accountError) { list.add(accountError ? "accountError" : "autoFailure"); }
		public void onDisconnected(boolean conflict) { list.add("disconnected " + conflict); }
		public void onLoginStatusChanged(LoginStatus old, LoginStatus now) { list.add(now.toString()); statusPairs.add(old + ">" + now); }
		public void onReceiveText(String text, String from, long time) { }
		public void onReceiveSystemText(String text, long time) { list.add("system " + text + " " + (time > 0)); }

		boolean has(String event) { return list.contains(event); }
	}

	/** As a new process would start: the connection gone, no context and no singletons in memory. */
	private static void restart() throws Exception {
		SocketManager.getInstance().start();
		AppContext.setContext(null);
		// Clearing each class's static instance drops everything those singletons held in memory,
		// so whatever the next init finds must come from disk.
		for (Class<?> c : new Class<?>[] { SocketManager.class, ConfigStore.class, ImSession.class, UserInfoManager.class,
				LoginAction.class }) {
			setStatic(c, "instance", null);
		}
		setStatic(IMManager.class, "sCustomUserID", "");
		// The emotion keys are emptied so a test can check that a later login loads them again.
		EmotionMap.getEmotionKeys().clear();
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// Passing null as the target works only because these fields are static; setAccessible
		// lets private ones be written.
		f.set(null, value);
	}

	@After
	public void clearListeners() {
		IMManager.setOnConnectionChangedListener(null);
		IMManager.setOnLoginStatusChangedListener(null);
		IMManager.setOnReceiveTextListener(null);
	}

	@Test
	public void registerLogoutThenLogin() throws Exception {
		String id = newId("reg");
		IMManager.init(app(), APP_KEY, null);
		IMMyself.setCustomUserID(id);
		IMMyself.setPassword("pw123");
		Events e = new Events();
		IMManager.setOnLoginStatusChangedListener(e);
		// Register also logs in, as the isLogined check after its success shows.
		IMManager.register(10, e);
		waitFor(() -> e.has("success"));
		assertTrue(IMManager.isLogined());
		assertEquals(server.uidOf(id), ImSession.getInstance().getUserId());

		IMMyself.logout();
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		IMManager.login(false, 10, e);
		// The first success sits at index 2. After logout adds None at 3, the second login's
		// success lands at 6, so a lastIndexOf above 2 means the second login has finished.
		waitFor(() -> e.list.lastIndexOf("success") > 2);
		assertEquals("[Logining, Logined, success, None, Logining, Logined, success]", e.list.toString());
		assertEquals("[None>Logining, Logining>Logined, Logined>None, None>Logining, Logining>Logined]", e.statusPairs.toString());
		// the same id and password, given as other strings, keep the login
		IMMyself.setCustomUserID(new String(id));
		IMMyself.setPassword(new String("pw123"));
		assertTrue(IMManager.isLogined());
		// each user's session replaced the one before it: only the newest hears "heartbeat"
		assertEquals(1, observers("heartbeat"));
	}

	@Test
	public void wrongPasswordAndEmptyIdFail() {
		String id = newId("pw");
		login(id, "right1");
		IMMyself.logout();
		// refused before any request: the socket stays closed
		IMMyself.setCustomUserID("");
		Events e = new Events();
		IMManager.login(false, 10, e);
		IMManager.register(10, e);
		// The 300 ms idle leaves time for any queued callback. The closed socket and absent
		// LoginAction then show that no request was made.
		idleFor(300);
		assertEquals("[failure, failure]", e.list.toString());
		assertEquals(SocketState.None, SocketManager.getInstance().getStatus());
		assertEquals(null, LoginAction.getInstance());

		IMMyself.setCustomUserID(id);
		IMMyself.setPassword("wrong1");
		IMManager.login(false, 10, e);
		// The third failure comes from the wrong password.
		waitFor(() -> e.list.size() == 3);
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		// an id that exists cannot be registered again
		IMManager.register(10, e);
		waitFor(() -> e.list.size() == 4);
		assertEquals("[failure, failure, failure, failure]", e.list.toString());
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
	}

	@Test
	public void initAfterRestartAutoLogsInUntilLogout() throws Exception {
		String id = newId("auto");
		login(id, "pw123");
		// Taken before restart clears the keys, to compare with what the auto login loads.
		String emotions = EmotionMap.getEmotionKeys().keySet().toString();
		// the server cannot be reached: the auto login fails, but not for the account
		restart();
		// Nothing answers on port 1 here, so the connection fails.
		System.setProperty("chatkit.server", "127.0.0.1:1");
		Events down = new Events();
		IMManager.init(app(), APP_KEY, down);
		waitFor(() -> down.has("autoFailure"));
		assertEquals("[autoBegan, autoFailure]", down.list.toString());
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());

		restart();
		startServer();
		Events e = new Events();
		// With a saved account, init alone starts the auto login; no login call is made.
		assertTrue(IMManager.init(app(), APP_KEY, e));
		waitFor(() -> e.has("autoSuccess"));
		assertEquals("[autoBegan, autoSuccess]", e.list.toString());
		assertEquals(emotions, EmotionMap.getEmotionKeys().keySet().toString());
		assertTrue(IMManager.isLogined());
		assertEquals(id, IMMyself.getCustomUserID());
		assertEquals(server.uidOf(id), ImSession.getInstance().getUserId());
		// the session is live: a system text reaches the listener
		IMManager.setOnReceiveTextListener(e);
		server.pushSystemText(id, "hi");
		waitFor(() -> e.has("system hi true"));

		IMMyself.logout();
		restart();
		Events after = new Events();
		// After logout, the same init starts no auto login and the listener hears nothing.
		IMManager.init(app(), APP_KEY, after);
		idleFor(300);
		assertEquals("[]", after.list.toString());
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
	}

	@Test
	public void droppedConnectionReconnects() throws Exception {
		String id = newId("drop");
		login(id, "pw123");
		Events e = new Events();
		IMManager.setOnConnectionChangedListener(e);
		IMManager.setOnLoginStatusChangedListener(e);
		// the first tries fail while the server cannot be reached; a later one gets through
		System.setProperty("chatkit.server", "127.0.0.1:1");
		server.dropConnection(id);
		waitFor(() -> e.has("Reconnecting"));
		idleFor(300);
		startServer();
		// Advancing the main looper by 5 s lets the pending retry timers fire against the
		// restarted server.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> e.has("Logined"));
		// false marks a plain drop, not a conflict. The status goes straight from Reconnecting to
		// Logined, with no None in between.
		assertEquals("[disconnected false, Reconnecting, Logined]", e.list.toString());
		assertTrue(IMManager.isLogined());
		// the new connection is live: the server reaches the user again
		IMManager.setOnReceiveTextListener(e);
		server.pushSystemText(id, "back");
		waitFor(() -> e.has("system back true"));
	}

	@Test
	public void secondLoginOfSameAccountIsAConflict() throws Exception {
		String id = newId("conf");
		login(id, "pw123");
		Events e = new Events();
		IMManager.setOnConnectionChangedListener(e);
		PeerClient other = new PeerClient("127.0.0.1", server.getPort());
		// A second client logging into the same account makes this one hear a conflict, which also
		// clears the saved custom user id.
		other.login(id, "pw123");
		waitFor(() -> e.has("disconnected true"));
		idleFor(200);
		assertEquals("[disconnected true]", e.list.toString());
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		assertEquals("", ConfigStore.getInstance().customUserId);
		other.close();
	}

	@Test
	public void customerServiceFromExtraInfo() {
		String cs = newId("cs");
		// The server names cs as customer service with flag 3. The values arrive after login
		// succeeds, hence the wait.
		server.setCustomerService(cs, 3);
		login(newId("ext"), "pw123");
		waitFor(() -> ConfigStore.getInstance().customerServiceUid == server.uidOf(cs));
		assertEquals(3, ConfigStore.getInstance().customerServiceFlag);
		assertEquals("#CustomerService", UserInfoManager.getInstance().getUserName(server.uidOf(cs)));
	}

	/**
	 * A start-up step that failed is tried once more when the others have ended, then at the next
	 * beat; every 80 s a beat also reaches the server.
	 */
	@Test
	public void heartbeatRetriesFailedStartUpSteps() throws Exception {
		// The server's handler map is read by reflection so the original handlers for commands 3
		// and 4 can be wrapped, counted and later restored.
		Field f = ImServer.class.getDeclaredField("mHandlers");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<Integer, ImServer.Handler> handlers = (Map<Integer, ImServer.Handler>) f.get(server);
		ImServer.Handler beat = handlers.get(3);
		ImServer.Handler extraInfo = handlers.get(4);
		AtomicInteger beats = new AtomicInteger();
		AtomicInteger extraInfoCalls = new AtomicInteger();
		// An array, so the lambda can see failing switched off later.
		boolean[] fail = { true };
		server.on(3, (c, b) -> {
			beats.incrementAndGet();
			return beat.handle(c, b);
		});
		server.on(4, (c, b) -> {
			extraInfoCalls.incrementAndGet();
			if (fail[0]) {
				throw new ImServer.Failure(1);
			}
			return extraInfo.handle(c, b);
		});
		try {
			login(newId("beat"), "pw123");
			idleFor(500);
			// Two calls, the start-up try and the one retry after the other steps ended, and both
			// failed.
			assertEquals(2, extraInfoCalls.get());
			assertFalse(ImSession.getInstance().isExtraInfoReadyLoggedIn());
			int before = beats.get();
			fail[0] = false;
			// 80 s of main-looper time brings the next beat, which retries extra info and reaches
			// the server once.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
			waitFor(() -> ImSession.getInstance().isExtraInfoReadyLoggedIn() && beats.get() == before + 1);
			assertEquals(3, extraInfoCalls.get());
		} finally {
			// Restored in finally, so later tests see the server's normal handlers even if an
			// assertion failed.
			server.on(3, beat);
			server.on(4, extraInfo);
		}
	}

	/** PersistentModel writes the config under the app's files dir and a new singleton reads it back. */
	@Test
	public void configSurvivesOnDisk() throws Exception {
		IMManager.init(app(), APP_KEY, null);
		ConfigStore.getInstance().savedUserId = "saved1";
		// A value above 32 bits checks that the long survives the round trip whole.
		ConfigStore.getInstance().customerServiceUid = 0x123456789AL;
		ConfigStore.getInstance().customerServiceFlag = 7;
		ConfigStore.getInstance().saveFile();
		setStatic(ConfigStore.class, "instance", null);
		// A new singleton starts empty, so nothing is read from disk until readFromFile is called.
		assertEquals("", ConfigStore.getInstance().savedUserId);
		assertTrue(ConfigStore.getInstance().getLocalFullPath().startsWith(app().getFilesDir().getPath()));
		assertTrue(ConfigStore.getInstance().readFromFile());
		assertEquals("saved1", ConfigStore.getInstance().savedUserId);
		assertEquals(0x123456789AL, ConfigStore.getInstance().customerServiceUid);
		assertEquals(7, ConfigStore.getInstance().customerServiceFlag);
		// appKey was never set in this test; it was saved from init.
		assertEquals(APP_KEY, ConfigStore.getInstance().appKey);
	}
}

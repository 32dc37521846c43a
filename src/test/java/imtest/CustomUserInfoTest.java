/*
 * Tests the custom user info API against the local ImServer. One test seeds the info from a peer
 * session, logs the SDK in and checks the loaded value. It then updates the info, reads it back
 * through another peer, changes it on the server and checks that a fresh login reads the new
 * value. The other test covers the state before loading and updates that fail.
 */
package imtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.api.CustomUserInfoApi;
import app.api.IMManager;
import imsdk.data.IMMyself;
import imsdk.data.customuserinfo.IMSDKCustomUserInfo;
import imserver.ImServer;
import imserver.PeerClient;

import org.junit.Test;

public class CustomUserInfoTest extends ImTestBase {
	/**
	 * Turns the asynchronous update into a string. The one-slot array lets the anonymous listener
	 * write back, and waitFor idles the main looper until a callback has filled it with "ok" or
	 * "failed " plus the error.
	 */
	private static String update(String info) {
		String[] result = new String[1];
		CustomUserInfoApi.updateCustomUserInfo(info, new IMMyself.OnActionListener() {
			public void onSuccess() {
				result[0] = "ok";
			}

			public void onFailure(String error) {
				result[0] = "failed " + error;
			}
		});
		waitFor(() -> result[0] != null);
		return result[0];
	}

	/** Custom user info: the info loads at login, an update reaches the server, the next login reads the server's again. */
	@Test
	public void loadAndUpdate() throws Exception {
		String me = newId("cui");
		PeerClient old = peer(me);
		old.request(31, ImServer.json("info", "first"));
		old.close();
		boolean[] init = new boolean[1];
		CustomUserInfoApi.setInitializedListener(() -> init[0] = true);
		login(me, "pw");
		// Waits for both the listener and the flag so the read below sees the loaded value, not
		// the empty string reported before loading.
		waitFor(() -> init[0] && CustomUserInfoApi.isInitialized());
		assertEquals("first", CustomUserInfoApi.getCustomUserInfo());

		String second = "{\"nick\": \"Mo\", \"about\": \"Likes tea, lives in Oslo!\"}"; // any text
		assertEquals("ok", update(second));
		assertEquals(second, CustomUserInfoApi.getCustomUserInfo());
		PeerClient other = peer(newId("cuo"));
		assertEquals(second, other.request(30, ImServer.json("customUserId", me)).getString("info"));
		other.close();

		IMMyself.logout();
		PeerClient again = new PeerClient("127.0.0.1", server.getPort());
		again.login(me, "pw");
		again.request(31, ImServer.json("info", "third"));
		again.close();
		// Cleared so the wait below is satisfied only by the initialization that follows this
		// second login.
		init[0] = false;
		login(me, "pw");
		waitFor(() -> init[0]);
		assertEquals("third", CustomUserInfoApi.getCustomUserInfo());
		assertEquals("third", IMSDKCustomUserInfo.get(me));
	}

	/** Before the info is loaded it reads empty with the reason; an invalid or unsent update fails. */
	@Test
	public void notInitializedOrFailing() {
		IMManager.init(app(), APP_KEY, null);
		IMMyself.setCustomUserID(newId("cun"));
		assertFalse(CustomUserInfoApi.isInitialized());
		assertEquals("", CustomUserInfoApi.getCustomUserInfo());
		assertFalse(CustomUserInfoApi.getLastError().isEmpty());
		assertTrue(update("").startsWith("failed"));
		assertTrue(update("offline").startsWith("failed"));
	}
}

package imtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.api.IMManager;
import imsdk.data.IMMyself;

import org.junit.Test;

public class AccountTest extends ImTestBase {
	@Test
	public void registerThenLogin() {
		String id = newId("reg");
		login(id, "pw123");
		assertEquals(id, IMMyself.getCustomUserID());
		assertTrue(IMManager.isLogined());
	}
}

/*
 * Checks both around APIs against ImServer's GroupModule. meAmong places the logged-in user and n
 * peers at known spots, and Result captures whichever callback fires. AroundActions pages through
 * results, while AroundApi returns everything at once.
 */
package imtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.api.AroundActions;
import app.api.AroundApi;
import imsdk.data.IMUserLocation;
import imsdk.data.around.IMMyselfAround;
import imserver.GroupModule;
import imserver.PeerClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AroundTest extends ImTestBase {
	/** Logs in a located user with n registered users around, nearest first; returns their ids. */
	private static List<String> meAmong(int n, double lat, double lon) throws Exception {
		String me = newId("arme");
		login(me, "pw");
		GroupModule.of(server).setLocation(me, lat, lon);
		List<String> ids = new ArrayList<>();
		PeerClient peer = new PeerClient("127.0.0.1", server.getPort());
		for (int i = 1; i <= n; i++) {
			String id = newId("ar");
			peer.register(id, "pw");
			// Each peer sits 0.001 degrees of latitude further north than the one before, so the
			// id list is already nearest first. Around 10, 20, the first peer sits at 10.001.
			GroupModule.of(server).setLocation(id, lat + i * 0.001, lon);
			ids.add(id);
		}
		peer.close();
		return ids;
	}

	private static final class Result implements IMMyselfAround.OnAroundActionListener {
		ArrayList<IMUserLocation> locations;
		String error;

		public void onSuccess(ArrayList<IMUserLocation> l) {
			locations = l;
		}

		public void onFailure(String e) {
			error = e;
		}

		/**
		 * Waits for either callback, so a failure ends the wait just as a success does.
		 */
		Result await() {
			waitFor(() -> locations != null || error != null);
			return this;
		}
	}

	/** AroundActions pages (20 a page) nearest first, reaches the end, refuses more, refreshes again. */
	@Test
	public void actionsPageToTheEndAndRefresh() throws Exception {
		// 21 users make one full page of 20, plus one more on the next page.
		List<String> ids = meAmong(21, 10, 20);
		Result first = new Result();
		AroundActions.loadAround(first);
		assertEquals(20, first.await().locations.size());
		assertEquals(ids.get(0), first.locations.get(0).getCustomUserID());
		assertEquals(10.001, first.locations.get(0).getLatitude(), 1e-9);
		assertEquals(20, first.locations.get(0).getLongitude(), 1e-9);
		assertEquals(IMMyselfAround.State.Normal, AroundActions.getAroundState());

		Result more = new Result();
		AroundActions.loadMoreAround(more);
		// The second result holds every user loaded so far, so its size exceeds 20.
		int total = more.await().locations.size();
		assertTrue(total > 20);
		assertEquals(ids.get(20), AroundActions.getAroundNameAt(20));
		assertEquals(IMMyselfAround.State.ReachEnd, AroundActions.getAroundState());

		Result end = new Result();
		AroundActions.loadMoreAround(end);
		assertEquals("Already Reach The End.", end.error);
		// An index past the end or below 0 gives an empty name.
		assertEquals("", AroundActions.getAroundNameAt(total));
		assertEquals("", AroundActions.getAroundNameAt(-1));

		Result again = new Result();
		// A new loadAround starts again at the first page and lifts ReachEnd.
		AroundActions.loadAround(again);
		assertEquals(20, again.await().locations.size());
		assertEquals(IMMyselfAround.State.Normal, AroundActions.getAroundState());
	}

	/** AroundApi lists everyone in one page, so the end is reached at once; a refresh lifts it. */
	@Test
	public void apiRefreshReachesEndAtOnce() throws Exception {
		List<String> ids = meAmong(3, -40, 120);
		Result first = new Result();
		AroundApi.refresh(first);
		first.await();
		assertEquals(ids.get(0), AroundApi.getUserIdAt(0));
		assertEquals(ids.get(2), AroundApi.getUserIdAt(2));
		// The nearest of the three peers sits at -40 + 0.001 = -39.999.
		assertEquals(-39.999, first.locations.get(0).getLatitude(), 1e-9);
		assertEquals(IMMyselfAround.State.ReachEnd, AroundApi.getState());

		Result more = new Result();
		AroundApi.loadMore(more);
		assertEquals("Already Reach The End.", more.error);

		Result again = new Result();
		AroundApi.refresh(again);
		assertEquals(first.locations.size(), again.await().locations.size());
		// The index one past the last user gives an empty id.
		assertEquals("", AroundApi.getUserIdAt(first.locations.size()));
	}
}

/*
 * Exposes the nearby-users feature as static calls over the shared AroundManager singleton.
 * refresh and loadMore set its state to Normal and start a list or load-more task whose callbacks
 * report back to the caller's listener. The getters read the manager's stored state and name list
 * directly. loadMore refuses to run while the state is ReachEnd, so refresh is the shown way back
 * from that state.
 */
package app.api;

import app.session.AroundManager;
import app.user.info.PrivateUserInfo;
import app.user.info.UserInfoManager;
import app.debug.ErrorReporter;
import am.sdk.action.around.ListTask;
import am.sdk.action.around.LoadMoreTask;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

public final class AroundApi {

	public static IMMyselfAround.State getState() {
		return AroundManager.getInstance().state;
	}

	public static void refresh(final IMMyselfAround.OnAroundActionListener listener) {
		AroundManager.getInstance().state = IMMyselfAround.State.Normal;
		final ListTask task = new ListTask();
		task.failureCallback = new RefreshFailureCallback(listener);
		task.doneCallback = new RefreshDoneCallback(listener);
		// Each refresh asks for a fixed page of 200; no page size is set on load-more tasks here.
		task.pageSize = 200L;
		task.execute();
	}

	public static void loadMore(final IMMyselfAround.OnAroundActionListener listener) {
		// Rejected before any task is created; a null listener makes the rejection silent.
		if (AroundManager.getInstance().state == IMMyselfAround.State.ReachEnd) {
			if (listener != null) {
				listener.onFailure("Already Reach The End.");
			}
			return;
		}
		AroundManager.getInstance().state = IMMyselfAround.State.Normal;
		final LoadMoreTask task = new LoadMoreTask();
		task.failureCallback = new LoadMoreFailureCallback(listener);
		task.doneCallback = new LoadMoreDoneCallback(listener);
		task.execute();
	}

	private static ArrayList getUserIds() {
		return AroundManager.getInstance().getAroundNames();
	}

	public static String getUserIdAt(final int index) {
		final ArrayList<String> userIds = AroundManager.getInstance().getAroundNames();
		// Out-of-range indexes return an empty string instead of throwing; e.g. index 2 with two
		// stored names gives "".
		if (index >= 0 && index < userIds.size()) {
			return userIds.get(index);
		}
		return "";
	}

	// Collects the location of every around user whose user info is known
	private static ArrayList collectAroundInfos() {
		final ArrayList ret = new ArrayList();
		for (final String userId : AroundManager.getInstance().getAroundNames()) {
			final PrivateUserInfo info = UserInfoManager.getInstance().getUserInfoByName(userId);
			// Users without cached info are reported and skipped, so the result can be shorter
			// than the name list.
			if (info == null) {
				ErrorReporter.report();
				continue;
			}
			ret.add(info.getLocation());
		}
		return ret;
	}
	
}

/*
 * Chains two LoadListTasks, friends first and then the blacklist. Both share the caller's failure
 * callback; only the blacklist task gets the caller's done callback.
 */
package app.im.action.relation;

import am.sdk.action.TaskCallbacks;
import app.im.command.request.LoadListTask;

/**
 * Loads the current user's friends list, then the blacklist, at login; done once both are in
 * their caches, failed as soon as one fails.
 */
public final class RelationsInitTask {
	public TaskCallbacks.FailureCallback failureCallback;
	public TaskCallbacks.DoneCallback doneCallback;

	public void start() {
		final LoadListTask blacklistTask = new LoadListTask();
		blacklistTask.listType = LoadListTask.ListType.Blacklist;
		blacklistTask.failedCallback = failureCallback;
		blacklistTask.doneCallback = doneCallback;

		final LoadListTask friendsTask = new LoadListTask();
		friendsTask.listType = LoadListTask.ListType.Friends;
		friendsTask.failedCallback = failureCallback;
		// The friends task's done callback starts the blacklist request, so the blacklist is
		// requested only after the friends list has loaded. If the friends list fails, the
		// blacklist is never requested.
		friendsTask.doneCallback = new TaskCallbacks.DoneCallback() {
			@Override
			public void onActionDoneEnd() {
				blacklistTask.send();
			}
		};
		// Only the friends task is started here; the blacklist follows from its done callback.
		friendsTask.send();
	}
}

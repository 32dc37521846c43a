/*
 * Reports a finished load-more task to the caller's listener, if one was given. It passes whatever
 * around infos AroundManager holds when the task ends.
 */
package app.api;

import app.session.AroundManager;
import am.sdk.action.TaskCallbacks;

import imsdk.data.around.IMMyselfAround;

final class LoadMoreDoneCallback implements TaskCallbacks.DoneCallback {

	private final IMMyselfAround.OnAroundActionListener listener;

	LoadMoreDoneCallback(final IMMyselfAround.OnAroundActionListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onActionDoneEnd() {
		if (listener != null) {
			listener.onSuccess(AroundManager.getInstance().getAroundInfos());
		}
	}

}

/*
 * Reports a finished refresh task to the caller's listener, if one was given. It passes the around
 * infos AroundManager holds once the task has ended.
 */
package app.api;

import app.session.AroundManager;
import am.sdk.action.TaskCallbacks;

import imsdk.data.around.IMMyselfAround;

final class RefreshDoneCallback implements TaskCallbacks.DoneCallback {

	private final IMMyselfAround.OnAroundActionListener listener;
	RefreshDoneCallback(final IMMyselfAround.OnAroundActionListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onActionDoneEnd() {
		if (listener != null) {
			listener.onSuccess(AroundManager.getInstance().getAroundInfos());
		}
	}

}

/*
 * Forwards a failed refresh task's error message unchanged to the caller's listener, or drops it
 * when no listener was given.
 */
package app.api;

import am.sdk.action.TaskCallbacks;

import imsdk.data.around.IMMyselfAround;

final class RefreshFailureCallback implements TaskCallbacks.FailureCallback {

	private final IMMyselfAround.OnAroundActionListener listener;

	RefreshFailureCallback(final IMMyselfAround.OnAroundActionListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onActionFailed(final String errorMessage) {
		if (listener != null) {
			listener.onFailure(errorMessage);
		}
	}

}

/*
 * Passes a failed load-more task's error message unchanged to the caller's listener; a null
 * listener makes the failure silent.
 */
package app.api;

import am.sdk.action.TaskCallbacks;

import imsdk.data.around.IMMyselfAround;

final class LoadMoreFailureCallback implements TaskCallbacks.FailureCallback {

	private final IMMyselfAround.OnAroundActionListener listener;

	LoadMoreFailureCallback(final IMMyselfAround.OnAroundActionListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onActionFailed(final String errorMessage) {
		if (listener != null) {
			listener.onFailure(errorMessage);
		}
	}

}

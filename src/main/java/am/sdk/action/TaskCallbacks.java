/*
 * Groups four single-method callback interfaces that tasks keep in public fields and call when
 * they finish, fail or progress.
 */
package am.sdk.action;

/**
 * The callbacks that tasks and requests call on the main thread when they end or progress.
 */
public final class TaskCallbacks {
	public interface DoneCallback {
		void onActionDoneEnd();
	}

	public interface FailureCallback {
		void onActionFailed(String reason);
	}

	public interface ErrorCallback {
		void onError(String reason);
	}

	public interface ProgressCallback {
		void onProgress(double progress);
	}
}

/*
 * Manages the current user's main photo. An upload goes through a task whose failure, done and
 * progress callbacks forward to an optional listener. The getters read the photo in several forms
 * by passing the current custom user id to MainPhotoRequestApi. A static initializer subscribes to
 * "MainPhotoModuleInitialized" on class load. It calls the initialized listener only while the
 * session is logged in.
 */
package app.api;

import app.storage.NotificationCenter;
import app.session.ImSession;
import am.sdk.action.TaskCallbacks;
import app.sdk.task.photo.UploadMainPhotoTask;
import app.im.session.api.MainPhotoRequestApi;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.util.Observable;
import java.util.Observer;

public final class MainPhotoApi {

	static {
		NotificationCenter.getInstance().subscribe("MainPhotoModuleInitialized", new Observer() {
			@Override
			public void update(final Observable observable, final Object data) {
				// Notifications that arrive while logged out are dropped by this return, so a
				// listener set afterwards never sees them.
				if (!ImSession.getInstance().isLoggedIn()) {
					return;
				}
				if (initializedListener != null) {
					initializedListener.onInitialized();
				}
			}
		});
	}

	public static boolean isInitialized() {
		// Reports the session's custom user info initialization flag; no separate photo flag is
		// read here.
		return ImSession.getInstance().isCustomUserInfoInitialized();
	}

	private static IMMyself.OnInitializedListener initializedListener;

	public static void setInitializedListener(final IMMyself.OnInitializedListener listener) {
		initializedListener = listener;
	}

	public static void uploadMainPhoto(final Bitmap bitmap, final IMSDK.OnActionProgressListener listener) {
		// A null bitmap fails through the listener before any task is created.
		if (bitmap == null) {
			if(listener != null){
				listener. onFailure("bitmap shouldn't be null.");
			}
			return;
		}
		// Each call builds a new task whose three callbacks capture this call's listener.
		final UploadMainPhotoTask task = new UploadMainPhotoTask();
		task.bitmap = bitmap;
		task.failureCallback = new TaskCallbacks.FailureCallback() {

			@Override
			public void onActionFailed(final String errorMessage) {
				if (listener != null) {
					listener.onFailure(errorMessage);
				}
			}

		};
		task.doneCallback = new TaskCallbacks.DoneCallback() {

			@Override
			public void onActionDoneEnd() {
				if (listener != null) {
					listener.onSuccess();
				}
			}

		};
		task.progressCallback = new TaskCallbacks.ProgressCallback() {

			@Override
			public void onProgress(final double progress) {
				// Progress values are forwarded unchanged, and only when a listener was given.
				if (listener != null) {
					listener.onProgress(progress);
				}
			}

		};
		task.execute();
	}

	/**
	 * Every getter looks up the photo for the current custom user id in MainPhotoRequestApi.
	 */
	public static Bitmap getMainPhoto() {
		return MainPhotoRequestApi.getMainPhoto(IMMyself.getCustomUserID());
	}

	public static Uri getMainPhotoUri() {
		return MainPhotoRequestApi.getMainPhotoUri(IMMyself.getCustomUserID());
	}

	public static byte[] getMainPhotoBytes() {
		return MainPhotoRequestApi.getMainPhotoBytes(IMMyself.getCustomUserID());
	}

	/**
	 * The scaled variants pass the bounds through to MainPhotoRequestApi unchanged.
	 */
	public static Bitmap getScaledMainPhoto(final int maxWidth, final int maxHeight) {
		return MainPhotoRequestApi.getScaledMainPhoto(IMMyself.getCustomUserID(), maxWidth, maxHeight);
	}

	public static Uri getScaledMainPhotoUri(final int maxWidth, final int maxHeight) {
		return MainPhotoRequestApi.getScaledMainPhotoUri(IMMyself.getCustomUserID(), maxWidth, maxHeight);
	}

	public static byte[] getScaledMainPhotoBytes(final int maxWidth, final int maxHeight) {
		return MainPhotoRequestApi.getScaledMainPhotoBytes(IMMyself.getCustomUserID(), maxWidth, maxHeight);
	}

	/**
	 * The last error of the main photo requests; it does not depend on the current user id, unlike
	 * the other getters.
	 */
	public static String getMainPhotoPath() {
		return MainPhotoRequestApi.getLastError();
	}
	
}

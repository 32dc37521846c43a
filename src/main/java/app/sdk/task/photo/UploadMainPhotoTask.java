/*
 * Runs three steps in order. execute() encodes the bitmap and fills the cache entry, upload()
 * sends the bytes under a new file key, and setMainPhoto() runs only from the upload's done
 * callback. customUserID, data and fileKey carry state between the steps, so execute() must come
 * first. A failure at any step goes to failureCallback.
 */
package app.sdk.task.photo;

import am.sdk.action.TaskCallbacks;
import am.sdk.socket.SocketManager;
import app.cache.image.ImageCache;
import app.cache.image.ImageEntry;
import app.im.command.CommandType;
import app.im.task.file.UploadTask;
import app.session.Validator;
import app.storage.NotificationCenter;
import app.debug.ErrorReporter;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the current user's main photo: keeps it in ImageCache under the user's custom user id,
 * uploads it in chunks of 16 KiB, then makes it the main photo on the server. Progress is a
 * fraction (0..1), which MainPhotoApi hands on unchanged to its listener. Runs on the main thread.
 */
public final class UploadMainPhotoTask {
	public Bitmap bitmap;
	public TaskCallbacks.FailureCallback failureCallback;
	public TaskCallbacks.DoneCallback doneCallback;
	public TaskCallbacks.ProgressCallback progressCallback;

	private String customUserID;
	private byte[] data;
	private String fileKey;

	public void execute() {
		customUserID = IMMyself.getCustomUserID();
		final ImageEntry entry = ImageCache.getInstance().getEntry(customUserID);
		if (entry == null) {
			// Without a cache entry, the reason is whatever message Validator last recorded.
			failureCallback.onActionFailed(Validator.getErrorMessage());
			return;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 50; the same bytes go to the cache and to the upload.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
		data = out.toByteArray();
		// The cache is filled before the upload, so the local entry holds the new photo even when
		// the upload fails.
		entry.setBitmap(bitmap);
		entry.setData(data);
		entry.saveFile();
		// The time in milliseconds keeps the keys apart, e.g. two uploads a millisecond apart get
		// different keys.
		fileKey = "MainPhoto_" + customUserID + "_" + System.currentTimeMillis();
		upload();
	}

	private void upload() {
		UploadTask upload = new UploadTask();
		upload.fileKey = fileKey;
		upload.data = data;
		// Upload failures go straight to the caller's callback.
		upload.failedCallback = failureCallback;
		upload.progressCallback = new TaskCallbacks.ProgressCallback() {
			@Override
			public void onProgress(double percent) {
				// progressCallback is optional; without it, progress is dropped.
				if (progressCallback != null) {
					// The upload's percent is divided by 100 to give the fraction, e.g. 50 becomes
					// 0.5.
					progressCallback.onProgress(percent / 100);
				}
			}
		};
		upload.doneCallback = new TaskCallbacks.DoneCallback() {
			@Override
			public void onActionDoneEnd() {
				setMainPhoto();
			}
		};
		upload.start();
	}

	private void setMainPhoto() {
		JSONObject body;
		try {
			body = new JSONObject().put("fileKey", fileKey);
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.report();
			// A JSON failure here is reported with the exception text as the reason.
			failureCallback.onActionFailed(e.toString());
			return;
		}
		SocketManager.getInstance().send(CommandType.IM_CMD_SET_MAIN_PHOTO, body, 0, new SocketManager.Reply() {
			@Override
			public void onReply(int errno, JSONObject reply) {
				if (errno != 0) {
					failureCallback.onActionFailed(String.valueOf(errno));
					return;
				}
				// the channel MainPhotoRequestApi's data-changed listeners hear
				NotificationCenter.getInstance().notify("MainPhotoChanged:" + customUserID);
				doneCallback.onActionDoneEnd();
			}
		});
	}
}

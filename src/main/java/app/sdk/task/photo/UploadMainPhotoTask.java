package app.sdk.task.photo;

import am.sdk.action.TaskCallbacks;
import am.sdk.socket.SocketManager;
import app.cache.image.ImageCache;
import app.cache.image.ImageEntry;
import app.im.command.CommandType;
import app.session.Validator;
import app.storage.NotificationCenter;
import app.debug.ErrorReporter;

import android.graphics.Bitmap;
import android.util.Base64;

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
	private static final int CHUNK = 16 * 1024;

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
			failureCallback.onActionFailed(Validator.getErrorMessage());
			return;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
		data = out.toByteArray();
		entry.setBitmap(bitmap);
		entry.setData(data);
		entry.saveFile();
		fileKey = "MainPhoto_" + customUserID + "_" + System.currentTimeMillis();
		upload(0);
	}

	private void upload(int offset) {
		JSONObject body;
		try {
			body = new JSONObject().put("fileKey", fileKey).put("offset", offset).put("total", data.length)
					.put("data", Base64.encodeToString(data, offset, Math.min(CHUNK, data.length - offset), Base64.NO_WRAP));
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.report();
			failureCallback.onActionFailed(e.toString());
			return;
		}
		SocketManager.getInstance().send(CommandType.IM_CMD_UPLOAD_FILE, body, 0, new SocketManager.Reply() {
			@Override
			public void onReply(int errno, JSONObject reply) {
				if (errno != 0) {
					failureCallback.onActionFailed(String.valueOf(errno));
					return;
				}
				long received = reply.optLong("received");
				if (progressCallback != null) {
					progressCallback.onProgress(data.length == 0 ? 1 : (double) received / data.length);
				}
				if (received < data.length) {
					upload((int) received);
					return;
				}
				setMainPhoto();
			}
		});
	}

	private void setMainPhoto() {
		JSONObject body;
		try {
			body = new JSONObject().put("fileKey", fileKey);
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.report();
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

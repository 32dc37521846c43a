package app.im.task.file;

import am.sdk.action.TaskCallbacks;
import am.sdk.socket.SocketManager;
import app.im.command.CommandType;
import app.debug.ErrorReporter;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a file to the server under its key, 16 KiB a request, reporting progress 0..100; the
 * server has the whole file when doneCallback runs.
 */
public final class UploadTask {
	private static final int CHUNK = 16 * 1024;

	public String fileKey;
	public byte[] data;
	// seconds per request; 0 leaves the socket's default
	public long timeout;
	public TaskCallbacks.FailureCallback failedCallback;
	public TaskCallbacks.DoneCallback doneCallback;
	public TaskCallbacks.ProgressCallback progressCallback;

	private int sent;

	public void start() {
		JSONObject body;
		try {
			body = new JSONObject().put("fileKey", fileKey).put("offset", sent).put("total", data.length)
					.put("data", Base64.encodeToString(data, sent, Math.min(CHUNK, data.length - sent), Base64.NO_WRAP));
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.report();
			failedCallback.onActionFailed(e.toString());
			return;
		}
		SocketManager.getInstance().send(CommandType.IM_CMD_UPLOAD_FILE, body, timeout, new SocketManager.Reply() {
			@Override
			public void onReply(int errno, JSONObject reply) {
				if (errno != 0) {
					failedCallback.onActionFailed(String.valueOf(errno));
					return;
				}
				sent = reply.optInt("received");
				if (progressCallback != null) {
					progressCallback.onProgress(data.length == 0 ? 100 : sent * 100.0 / data.length);
				}
				if (sent < data.length) {
					start();
					return;
				}
				doneCallback.onActionDoneEnd();
			}
		});
	}
}

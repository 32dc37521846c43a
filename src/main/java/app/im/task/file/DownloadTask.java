/*
 * Fetches a file in sequential chunks. Each start call asks for up to CHUNK bytes at the offset
 * already received and appends the decoded chunk. The reply handler calls start again until the
 * received size reaches the server's total. The buffer only grows, so the offsets always continue
 * from the previous reply.
 */
package app.im.task.file;

import am.sdk.action.TaskCallbacks;
import am.sdk.socket.SocketManager;
import app.im.command.CommandType;
import app.debug.ErrorReporter;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * Downloads a file from the server by its key, 16 KiB a request, reporting progress 0..100; data
 * holds the whole file when doneCallback runs.
 */
public final class DownloadTask {
	private static final int CHUNK = 16 * 1024;

	public String fileKey;
	public byte[] data;
	public TaskCallbacks.FailureCallback failedCallback;
	public TaskCallbacks.DoneCallback doneCallback;
	public TaskCallbacks.ProgressCallback progressCallback;

	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public void start() {
		JSONObject body;
		try {
			// The offset is the byte count received so far, so a 40000-byte file takes requests at
			// 0, 16384 and 32768.
			body = new JSONObject().put("fileKey", fileKey).put("offset", received.size()).put("length", CHUNK);
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.report();
			return;
		}
		SocketManager.getInstance().send(CommandType.IM_CMD_DOWNLOAD_FILE, body, 0, new SocketManager.Reply() {
			@Override
			public void onReply(int errno, JSONObject reply) {
				if (errno != 0) {
					if (failedCallback != null) {
						failedCallback.onActionFailed(String.valueOf(errno));
					}
					return;
				}
				byte[] chunk = Base64.decode(reply.optString("data"), Base64.DEFAULT);
				received.write(chunk, 0, chunk.length);
				long total = reply.optLong("total");
				if (progressCallback != null) {
					// A total of 0, or a missing total, reports 100 and finishes after that one
					// reply.
					progressCallback.onProgress(total == 0 ? 100 : received.size() * 100.0 / total);
				}
				if (received.size() < total) {
					start();
					return;
				}
				// data stays null until this point and is set just before doneCallback runs.
				data = received.toByteArray();
				doneCallback.onActionDoneEnd();
			}
		});
	}
}

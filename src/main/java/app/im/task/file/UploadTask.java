/*
 * Sends a byte array in sequential chunks. Each request carries the slice starting at sent,
 * base64-encoded without line breaks, together with the total length. The server's reply gives how
 * many bytes it holds, and that count becomes the next offset. The reply handler repeats start
 * until sent reaches data.length, then doneCallback runs. readMessageFile supplies data before an
 * upload, and renameMessageFile runs after it completes.
 */
package app.im.task.file;

import am.sdk.action.TaskCallbacks;
import am.sdk.socket.SocketManager;
import app.cache.audio.AudioCache;
import app.cache.audio.AudioEntry;
import app.cache.image.ImageCache;
import app.cache.image.ImageEntry;
import app.im.command.CommandType;
import app.im.data.base.ChatMessageBase;
import app.debug.ErrorReporter;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a file to the server under its key, 16 KiB a request, reporting progress 0..100; the
 * server has the whole file when doneCallback runs. A photo's or an audio's message file is read
 * from its cache entry and renamed after the upload with the two helpers below.
 */
public final class UploadTask {
	private static final int CHUNK = 16 * 1024;

	public String fileKey;
	/**
	 * Must be set before start; its length is sent as the total with every request.
	 */
	public byte[] data;
	// seconds per request; 0 leaves the socket's default
	public long timeout;
	public TaskCallbacks.FailureCallback failedCallback;
	public TaskCallbacks.DoneCallback doneCallback;
	public TaskCallbacks.ProgressCallback progressCallback;

	/**
	 * The offset of the next slice; it is taken from the server's received count, not added up
	 * locally, so the server decides where to resume.
	 */
	private int sent;

	public void start() {
		JSONObject body;
		try {
			// The slice length is min(CHUNK, remaining): 40000 bytes go out at offsets 0, 16384
			// and 32768, carrying 16384, 16384 and 7232 bytes.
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
					// An empty array reports 100 and finishes after one request that carries an
					// empty slice.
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

	/** The bytes of the photo (ImageCache) or audio (AudioCache) the message's content names. */
	public static byte[] readMessageFile(ChatMessageBase message, boolean photo) {
		if (!photo) {
			// Audio bytes come straight from the entry's data field, with no reload from the file.
			return AudioCache.getInstance().getEntry(message.getFilePath()).data;
		}
		ImageEntry entry = ImageCache.getInstance().getEntry(message.getFilePath());
		// The bytes are held softly; once collected they are read back from the file.
		if (entry.getDataSize() == 0) {
			entry.readFromFile();
		}
		return entry.getData();
	}

	/**
	 * After the upload the cache entry takes the name the file has on the server, the message's file
	 * key, and the content's "fileID" names it; the message is saved.
	 */
	public static void renameMessageFile(ChatMessageBase message, boolean photo) throws JSONException {
		String fileKey = message.getFileKey();
		if (photo) {
			// For a photo the cache renames the entry and the renamed entry is saved; for audio
			// the entry object's own name is also set before it is saved.
			ImageCache.getInstance().rename(message.getFilePath(), fileKey);
			ImageCache.getInstance().getEntry(fileKey).saveFile();
		} else {
			AudioEntry entry = AudioCache.getInstance().getEntry(message.getFilePath());
			AudioCache.getInstance().rename(entry.name, fileKey);
			entry.name = fileKey;
			entry.saveFile();
		}
		// fileID is replaced in the content, so getFilePath returns the new key afterwards.
		// Content that is not a JSON object throws JSONException here, after the cache has already
		// been renamed.
		message.content = new JSONObject(message.content).put("fileID", fileKey).toString();
		message.saveFile();
	}
}

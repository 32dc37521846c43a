/*
 * Serves main photos from ImageCache and refreshes them from the server. request is the only path
 * to the server. It validates the id and returns the cached photo when the caller's hash matches
 * the hash this process last stored for that user. Otherwise it asks IM_CMD_GET_MAIN_PHOTO for the
 * current hash and file key, and downloads with DownloadTask unless that hash is already stored.
 * It then writes the bytes into the cache entry and records the hash. The getters only read the
 * cache, and the static maps and lastError are shared without locking.
 */
package app.im.session.api;

import am.sdk.action.TaskCallbacks;
import am.sdk.socket.SocketManager;
import app.cache.image.ImageCache;
import app.cache.image.ImageEntry;
import app.cache.image.ScaledImageEntry;
import app.debug.ErrorReporter;
import app.im.command.CommandType;
import app.im.task.file.DownloadTask;
import app.session.Validator;
import app.storage.NotificationCenter;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMSDK;
import imsdk.data.mainphoto.IMSDKMainPhoto;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main photos of any user (the current one included): requested from the server, downloaded and
 * kept in ImageCache under the user's custom user id; sized photos are scaled from that one. A
 * photo that changes is announced on "MainPhotoChanged:<custom user id>", which the data-changed
 * listeners added for that user hear. Runs on the main thread.
 */
public final class MainPhotoRequestApi {
	// custom user id -> hash of the photo cached for it (this process only)
	private static final HashMap<String, Long> hashes = new HashMap<String, Long>();
	/**
	 * One Observer per listener, so a listener added for several users reuses a single Observer,
	 * and removal can unsubscribe it from every topic at once.
	 */
	private static final HashMap<IMSDK.OnDataChangedListener, Observer> observers = new HashMap<IMSDK.OnDataChangedListener, Observer>();
	/**
	 * The latest failure text from any call, whether a validator message, an errno or a local
	 * reason; a success never clears it.
	 */
	private static String lastError = "";

	/** A listener may be added for several users; each one is heard once per change. */
	public static void addDataChangedListener(final String customUserID, final IMSDK.OnDataChangedListener listener) {
		Observer observer = observers.get(listener);
		if (observer == null) {
			observer = new Observer() {
				@Override
				public void update(final Observable observable, final Object data) {
					listener.onDataChanged();
				}
			};
			observers.put(listener, observer);
		}
		NotificationCenter.getInstance().subscribe("MainPhotoChanged:" + customUserID, observer);
	}

	public static void removeDataChangedListener(final IMSDK.OnDataChangedListener listener) {
		// Removal drops the listener from every user's topic it was added to, through
		// unsubscribeAll.
		final Observer observer = observers.remove(listener);
		if (observer != null) {
			NotificationCenter.getInstance().unsubscribeAll(observer);
		}
	}

	/**
	 * A photo already cached under the given hash is handed back without asking the server.
	 * Otherwise the server names the current photo, which is downloaded unless it is the cached one.
	 * Returns the call time in seconds, 0 for an invalid id.
	 */
	public static long requestMainPhoto(final String customUserID, final long hash,
			final IMSDKMainPhoto.OnBitmapRequestProgressListener listener) {
		// The hash is boxed to a non-null Long, so it is always compared; a caller's 0 matches a
		// stored 0, which is what optLong gives for a reply without a hash.
		return request(customUserID, hash, listener);
	}

	/** Asks the server for the current photo, then scales it. */
	public static long requestScaledMainPhoto(final String customUserID, final int width, final int height,
			final IMSDKMainPhoto.OnBitmapRequestProgressListener listener) {
		// Passing null skips the hash shortcut. The wrapper ignores the full bitmap it receives
		// and derives the sized copy from the refreshed full photo, forwarding progress and
		// failures unchanged.
		return request(customUserID, null, new IMSDKMainPhoto.OnBitmapRequestProgressListener() {
			@Override
			public void onSuccess(final Bitmap bitmap, final byte[] buffer) {
				final ScaledImageEntry entry = getScaledEntry(customUserID, width, height);
				if (entry == null) {
					failed("photo cannot be scaled", listener);
					return;
				}
				if (listener != null) {
					listener.onSuccess(entry.getBitmap(), entry.getData());
				}
			}

			@Override
			public void onProgress(final double progress) {
				if (listener != null) {
					listener.onProgress(progress);
				}
			}

			@Override
			public void onFailure(final String errInfo) {
				if (listener != null) {
					listener.onFailure(errInfo);
				}
			}
		});
	}

	/**
	 * The getters never contact the server; they return null when no photo file is cached for the
	 * user.
	 */
	public static Uri getMainPhotoUri(final String customUserID) {
		final ImageEntry entry = getEntry(customUserID);
		return entry == null ? null : entry.getUri();
	}

	public static byte[] getMainPhotoBytes(final String customUserID) {
		final ImageEntry entry = getEntry(customUserID);
		return entry == null ? null : entry.getData();
	}

	public static Bitmap getMainPhoto(final String customUserID) {
		final ImageEntry entry = getEntry(customUserID);
		return entry == null ? null : entry.getBitmap();
	}

	/**
	 * The scaled getters may delete and rebuild the scaled file when the full photo is newer; see
	 * getScaledEntry.
	 */
	public static Uri getScaledMainPhotoUri(final String customUserID, final int width, final int height) {
		final ScaledImageEntry entry = getScaledEntry(customUserID, width, height);
		return entry == null ? null : entry.getUri();
	}

	public static byte[] getScaledMainPhotoBytes(final String customUserID, final int width, final int height) {
		final ScaledImageEntry entry = getScaledEntry(customUserID, width, height);
		return entry == null ? null : entry.getData();
	}

	public static Bitmap getScaledMainPhoto(final String customUserID, final int width, final int height) {
		final ScaledImageEntry entry = getScaledEntry(customUserID, width, height);
		return entry == null ? null : entry.getBitmap();
	}

	public static String getLastError() {
		return lastError;
	}

	/** A null hash always asks the server. */
	private static long request(final String customUserID, final Long hash,
			final IMSDKMainPhoto.OnBitmapRequestProgressListener listener) {
		if (!Validator.isValidUserId(customUserID)) {
			lastError = Validator.getErrorMessage();
			return 0;
		}
		// Seconds since the epoch, returned by every accepted call, including the cache shortcut.
		final long time = System.currentTimeMillis() / 1000L;
		final ImageEntry entry = ImageCache.getInstance().getEntry(customUserID);
		// The shortcut needs a matching stored hash and a decoded bitmap. hashes lives only in
		// this process, so after a restart the first request always reaches the server.
		if (hash != null && hash.equals(hashes.get(customUserID)) && entry.getBitmap() != null) {
			if (listener != null) {
				listener.onSuccess(entry.getBitmap(), entry.getData());
			}
			return time;
		}
		JSONObject body;
		try {
			body = new JSONObject().put("customUserId", customUserID);
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.report();
			// Returns 0 without calling the listener and without setting lastError.
			return 0;
		}
		SocketManager.getInstance().send(CommandType.IM_CMD_GET_MAIN_PHOTO, body, 0, new SocketManager.Reply() {
			@Override
			public void onReply(int errno, JSONObject reply) {
				if (errno != 0) {
					failed(String.valueOf(errno), listener);
					return;
				}
				// A reply without a hash reads as 0.
				final long serverHash = reply.optLong("hash");
				// Comparing through a boxed value means a user with no stored hash (null) never
				// matches, so the first request downloads.
				if (Long.valueOf(serverHash).equals(hashes.get(customUserID)) && entry.getBitmap() != null) {
					if (listener != null) {
						listener.onSuccess(entry.getBitmap(), entry.getData());
					}
					return;
				}
				final DownloadTask task = new DownloadTask();
				// A missing fileKey becomes an empty string that is passed to the download.
				task.fileKey = reply.optString("fileKey");
				task.failedCallback = new TaskCallbacks.FailureCallback() {
					@Override
					public void onActionFailed(String reason) {
						failed(reason, listener);
					}
				};
				task.progressCallback = new TaskCallbacks.ProgressCallback() {
					@Override
					public void onProgress(double progress) {
						// The task counts 0 to 100, the listener a fraction.
						if (listener != null) {
							// For example, the task's 50 becomes 0.5.
							listener.onProgress(progress / 100);
						}
					}
				};
				task.doneCallback = new TaskCallbacks.DoneCallback() {
					@Override
					public void onActionDoneEnd() {
						// The bytes are compared before they are overwritten, so a re-download of
						// identical data is saved but announces no change.
						final boolean changed = !Arrays.equals(entry.getData(), task.data);
						entry.setData(task.data);
						entry.saveFile();
						// Reading the file back decodes the new photo in place of the old bitmap.
						if (!entry.readFromFile()) {
							failed("bad photo data", listener);
							return;
						}
						// The hash is recorded only after the data has decoded, so a bad download
						// leaves the stored hash unchanged and the next request downloads again.
						hashes.put(customUserID, serverHash);
						if (changed) {
							// Observers added through addDataChangedListener for this user fire
							// here, before the requesting listener's onSuccess.
							NotificationCenter.getInstance().notify("MainPhotoChanged:" + customUserID);
						}
						if (listener != null) {
							listener.onSuccess(entry.getBitmap(), entry.getData());
						}
					}
				};
				task.start();
			}
		});
		return time;
	}

	/**
	 * lastError is set before the listener is told, so getLastError already holds the reason
	 * inside onFailure.
	 */
	private static void failed(final String error, final IMSDKMainPhoto.OnBitmapRequestProgressListener listener) {
		lastError = error;
		if (listener != null) {
			listener.onFailure(error);
		}
	}

	/** The cached photo, null when there is none. */
	private static ImageEntry getEntry(final String customUserID) {
		final ImageEntry entry = ImageCache.getInstance().getEntry(customUserID);
		// A cache entry with no file on disk counts as no photo.
		if (entry == null || !entry.isLocalFileExist()) {
			return null;
		}
		// The bytes are held softly; once collected they are read back from the file.
		if (entry.getDataSize() == 0) {
			entry.readFromFile();
		}
		return entry;
	}

	/** A scaled copy older than the cached photo is scaled again from it. */
	private static ScaledImageEntry getScaledEntry(final String customUserID, final int width, final int height) {
		final ImageEntry full = getEntry(customUserID);
		// A scaled copy is looked up only when the full photo exists.
		final ScaledImageEntry entry = full == null ? null : ImageCache.getInstance().getScaledEntry(customUserID, width, height);
		if (entry == null) {
			return null;
		}
		// Staleness goes by file modification time. A scaled file that does not exist yet has
		// lastModified 0, so it always takes this branch and is rebuilt.
		if (new File(entry.getLocalFullPath()).lastModified() < new File(full.getLocalFullPath()).lastModified()) {
			entry.removeFile();
			entry.readFromFile();
		}
		// Null when no scaled file exists after the rebuild.
		return entry.isLocalFileExist() ? entry : null;
	}
}

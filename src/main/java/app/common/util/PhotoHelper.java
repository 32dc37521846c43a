/*
 * Static photo helper. init keeps a fallback context for getCacheDir, which prefers AppContext's
 * context once that is set. A camera shot uses a Uri from createImageUri passed to takePhoto; a
 * gallery pick from choosePhoto comes back as a Uri for getPathFromUri. Every file either method
 * makes is recorded in sFiles, and release() deletes them all.
 */
package app.common.util;

import app.core.AppContext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Photos for the chat view: opens the gallery or the camera for a result, names the file the
 * camera writes, and turns the Uri that comes back into a file path (a picked image is copied into
 * the cache folder). release() deletes the files it made. getCacheDir() is the SDK's cache folder,
 * which also holds the animated emotions.
 */
public final class PhotoHelper {
	private static Context sContext;
	private static final ArrayList<File> sFiles = new ArrayList<File>();

	public static void init(Activity activity) {
		// The application context is kept, so the static field does not hold the activity.
		sContext = activity.getApplicationContext();
	}

	public static void choosePhoto(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, requestCode);
	}

	/** A new file Uri in the cache folder for the camera to write. */
	public static Uri createImageUri() {
		// The millisecond timestamp keeps names distinct, unless two are made within the same
		// millisecond.
		File file = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
		// The file is recorded even if the camera never writes it; release() then just fails to
		// delete it.
		sFiles.add(file);
		return Uri.fromFile(file);
	}

	public static void takePhoto(Activity activity, Uri output, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		activity.startActivityForResult(intent, requestCode);
	}

	/** The path of a file Uri; any other Uri's content is copied into the cache folder. */
	public static String getPathFromUri(Activity activity, Uri uri) {
		// File Uris, such as the camera's output, are used in place without copying.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		File file = new File(getCacheDir(), "pick_" + System.currentTimeMillis());
		sFiles.add(file);
		try {
			InputStream in = activity.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			// On failure the result is null. The partial file stays listed, so release() still
			// deletes it.
			return null;
		}
		return file.getPath();
	}

	public static void release() {
		for (File file : sFiles) {
			file.delete();
		}
		sFiles.clear();
	}

	public static File getCacheDir() {
		// AppContext.setContext or init must have run first; with neither, context is null here.
		Context context = AppContext.isReady() ? AppContext.getContext() : sContext;
		File dir = context.getExternalCacheDir();
		// The external cache is null when shared storage is unavailable, so the internal cache is
		// used instead.
		return dir != null ? dir : context.getCacheDir();
	}
}

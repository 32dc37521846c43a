/*
 * Writes debug-level lines to the Android log under the fixed tag or the caller's tag;
 * String.valueOf turns a null message into "null".
 */
package app.im.common.util;

import android.util.Log;

/**
 * Debug-only logging of the chat adapters.
 */
public final class DebugLog {
	private static final String TAG = "IMSDK";

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}

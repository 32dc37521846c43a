/*
 * A wrapper over android.util.Log with one tag. report, reportError, error and detail log
 * warnings; debug, logDebug and logState log at debug level; log and logMessage log at info level.
 * init only makes sure the data folder exists.
 */
package app.debug;

import android.util.Log;

import java.io.File;

/**
 * The SDK's log. report/reportError/error mark an unexpected state with the caller's place;
 * detail, debug and the log calls add text.
 */
public final class ErrorReporter {
	private static final String TAG = "IMSDK";

	public static void init(String dataDir) {
		checkDirectory(dataDir);
	}

	/** Creates the folder and its parents when missing. */
	public static void checkDirectory(String path) {
		// Null or empty paths are skipped; AppContext.getDataDir returns an empty path before a
		// context is set.
		if (path == null || path.length() == 0) {
			return;
		}
		File dir = new File(path);
		// mkdirs creates any missing parents. A failure is only logged.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.w(TAG, "cannot create " + path);
		}
	}

	public static void report() {
		Log.w(TAG, "report at " + caller());
	}

	public static void reportError() {
		Log.w(TAG, "error at " + caller());
	}

	public static void error() {
		Log.w(TAG, "error at " + caller());
	}

	public static void detail(String text) {
		// String.valueOf turns a null text into "null" before it is logged.
		Log.w(TAG, String.valueOf(text));
	}

	public static void debug(String text) {
		Log.d(TAG, String.valueOf(text));
	}

	public static void log(String text) {
		Log.i(TAG, String.valueOf(text));
	}

	public static void logDebug(String text) {
		Log.d(TAG, String.valueOf(text));
	}

	public static void logMessage(String text) {
		Log.i(TAG, String.valueOf(text));
	}

	public static void logState(int state) {
		Log.d(TAG, "state " + state);
	}

	private static String caller() {
		// Frame 0 is caller(), frame 1 the public method, and frame 2 its caller, for example
		// EmotionMap.init for reportError. A shorter trace gives "?".
		StackTraceElement[] trace = new Throwable().getStackTrace();
		return trace.length > 2 ? trace[2].toString() : "?";
	}
}

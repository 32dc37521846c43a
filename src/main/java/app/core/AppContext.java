/*
 * Static state set up by setContext and setAppName. isReady() reports whether a context is set,
 * and getDataDir is empty until then. Two handlers on the main looper are created lazily: the
 * shared main handler, and a private task handler behind postDelayed and removeCallbacks.
 */
package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * The application context of the SDK: the Android context, the app's data folders under its files
 * dir, and the main thread's handler that replies, pushes and listeners run on.
 */
public final class AppContext {
	private static Context sContext;
	private static String sAppName = "";
	private static Handler sMainHandler;
	// Delayed tasks, replies and pushes run through a handler of their own on the main looper, so
	// that clearing the shared main handler's queue does not drop them.
	private static Handler sTaskHandler;

	public static Context getContext() {
		return sContext;
	}

	public static void setContext(Context context) {
		sContext = context;
	}

	public static void setAppName(String appName) {
		sAppName = appName;
	}

	public static boolean isReady() {
		return sContext != null;
	}

	/** The SDK's folder under the app's files dir, for example files/chatkit.example. */
	public static String getDataDir() {
		if (sContext == null) {
			// It returns an empty string, not null, so that ErrorReporter.checkDirectory treats it
			// as nothing to create.
			return "";
		}
		// With the default app name "", the path is the files dir itself.
		return new File(sContext.getFilesDir(), sAppName).getPath();
	}

	/** Persistent models are stored below this folder. */
	public static String getRootDirectory() {
		return getDataDir();
	}

	/** Files are stored under readable names. */
	public static boolean isDecryptedStorage() {
		return true;
	}

	public static synchronized Handler getMainHandler() {
		// The method is synchronized, so two threads calling it first still share one handler.
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		return sMainHandler;
	}

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	private static synchronized Handler getTaskHandler() {
		if (sTaskHandler == null) {
			sTaskHandler = new Handler(Looper.getMainLooper());
		}
		return sTaskHandler;
	}

	/** Runs the task on the main thread after the given number of seconds. */
	public static void postDelayed(int seconds, Runnable task) {
		// The long literal keeps the millisecond product from overflowing int; 3 seconds becomes
		// 3000 ms.
		getTaskHandler().postDelayed(task, seconds * 1000L);
	}

	public static void removeCallbacks(Runnable task) {
		// This removes only tasks posted through postDelayed, matched by the same Runnable
		// instance.
		getTaskHandler().removeCallbacks(task);
	}
}

/*
 * Static facade for the signed-in user. Every getter, setter, send and logout passes straight
 * through to IMManager, which holds the state, so this class adds no checks of its own. The nested
 * enum and interfaces are the callback contracts that IMManager and IMMyselfGroup call back
 * through. AccountTest shows the order in which they fire.
 */
package imsdk.data;

import app.api.IMManager;

import android.graphics.Bitmap;

/**
 * The current user of the SDK: account, login status, messages and listeners. Each call forwards
 * to IMManager.
 */
public final class IMMyself {
	/**
	 * AccountTest expects a login to go None, Logining, Logined, and a logout to go back to None.
	 * A dropped connection passes through Reconnecting before reaching Logined again.
	 */
	public enum LoginStatus {
		None, AutoLogining, Reconnecting, Logining, Logined
	}

	public interface OnActionListener {
		void onSuccess();

		void onFailure(String error);
	}

	public interface OnActionProgressListener {
		void onSuccess();

		/**
		 * IMMyselfGroup passes a fraction from 0 to 1 here, having divided the task's 0-to-100
		 * value by 100.
		 */
		void onProgress(double progress);

		void onFailure(String error);
	}

	public interface OnInitializedListener {
		void onInitialized();
	}

	public interface OnReceiveTextListener {
		void onReceiveText(String text, String fromCustomUserID, long serverActionTime);

		void onReceiveSystemText(String text, long serverActionTime);
	}

	public interface OnReceiveBitmapListener {
		void onReceiveBitmapMessage(String messageID, String fromCustomUserID, long serverActionTime);

		void onReceiveBitmapProgress(double progress, String messageID, String fromCustomUserID,
				long serverActionTime);

		void onReceiveBitmap(Bitmap bitmap, String messageID, String fromCustomUserID,
				long serverActionTime);
	}

	public interface OnConnectionChangedListener {
		/**
		 * AccountTest expects true when the same account logs in elsewhere, and false when the
		 * connection simply drops.
		 */
		void onDisconnected(boolean loginConflict);
	}

	public interface OnLoginStatusChangedListener {
		void onLoginStatusChanged(LoginStatus oldStatus, LoginStatus newStatus);
	}

	public interface OnAutoLoginListener {
		void onAutoLoginBegan();

		void onAutoLoginSuccess();

		/**
		 * False when the server could not be reached, as AccountTest expects after pointing the
		 * client at an address where nothing answers.
		 */
		void onAutoLoginFailure(boolean isAccountError);
	}

	public interface IMMyselfListener extends OnReceiveTextListener, OnReceiveBitmapListener,
			OnConnectionChangedListener {
		void onActionSuccess(String action, long clientActionTime);

		void onActionFailure(String action, String error, long clientActionTime);
	}

	public static String getCustomUserID() {
		return IMManager.getCustomUserID();
	}

	public static boolean setCustomUserID(String customUserID) {
		return IMManager.setCustomUserID(customUserID);
	}

	public static String getPassword() {
		return IMManager.getPassword();
	}

	public static boolean setPassword(String password) {
		return IMManager.setPassword(password);
	}

	public static String getAppKey() {
		return IMManager.getAppKey();
	}

	public static LoginStatus getLoginStatus() {
		return IMManager.getLoginStatus();
	}

	public static void logout() {
		IMManager.logout();
	}

	public static long sendText(String text, String toCustomUserID, long timeoutSeconds,
			OnActionListener listener) {
		return IMManager.sendText(text, toCustomUserID, timeoutSeconds, listener);
	}

	public static long sendBitmap(Bitmap bitmap, String toCustomUserID, long timeoutSeconds,
			OnActionProgressListener listener) {
		return IMManager.sendBitmap(bitmap, toCustomUserID, timeoutSeconds, listener);
	}

	public static long stopRecording(boolean send, long timeoutSeconds, OnActionListener listener) {
		return IMManager.stopRecording(send, timeoutSeconds, listener);
	}

	public static void setOnReceiveBitmapListener(OnReceiveBitmapListener listener) {
		IMManager.setOnReceiveBitmapListener(listener);
	}
}

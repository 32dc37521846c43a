/*
 * Reads and updates the current user's custom info string. Reading works only after the session
 * reports the module initialized. An update validates the text and sends it through a remote task
 * whose failure and completion handlers forward to the optional listener. A static initializer
 * subscribes to the "CustomUserInfoInitialized" notification when the class loads. It calls
 * whichever initialized listener is set at that moment.
 */
package app.api;

import app.base.core.comm.request.callback.CommonFailedListener;
import app.base.core.comm.request.callback.CommonError;
import app.base.core.comm.request.callback.RecvEndListener;
import app.storage.NotificationCenter;
import app.sdk.remote.command.CustomUserInfoTask;
import app.session.ImSession;
import app.session.Validator;

import imsdk.data.IMMyself;
import imsdk.data.customuserinfo.IMSDKCustomUserInfo;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public final class CustomUserInfoApi {

	public static boolean isInitialized() {
		return ImSession.getInstance().isCustomUserInfoInitialized();
	}

	static {
		NotificationCenter.getInstance().subscribe("CustomUserInfoInitialized", new Observer() {
			@Override
			public void update(final Observable observable, final Object data) {
				if (initializedListener != null) {
					initializedListener.onInitialized();
				}
			}
		});
	}

	private static IMMyself.OnInitializedListener initializedListener;

	public static void setInitializedListener(final IMMyself.OnInitializedListener listener) {
		initializedListener = listener;
	}

	public static String getCustomUserInfo() {
		if (!ImSession.getInstance().isCustomUserInfoInitialized()) {
			// Before initialization this returns an empty string and records the reason instead of
			// reading.
			lastError = "CustomUserInfo Module Not Initialized Yet.";
			return "";
		}
		return IMSDKCustomUserInfo.get(IMMyself.getCustomUserID());
	}

	public static long updateCustomUserInfo(final String info, final IMMyself.OnActionListener listener) {
		// Seconds since the epoch, taken before validation and returned on every path, including
		// rejected text.
		final long time = System.currentTimeMillis() / 1000L;
		if (!Validator.isValidText(info)) {
			if (listener == null) {
				return time;
			}
			listener.onFailure(Validator.getErrorMessage());
			return time;
		}
		final CustomUserInfoTask task = new CustomUserInfoTask();
		task.info = info;
		task.commonFailedListener = new CommonFailedListener() {
			@Override
			public void onCommonFailed(final CommonError errorInfo, final long timestamp, final JSONObject data) {
				if (listener == null) {
					return;
				}
				// The failure text is the response JSON if present; otherwise it is "errorCode:"
				// followed by the timestamp argument, e.g. "errorCode:42".
				listener.onFailure(data == null ? ("errorCode:" + timestamp) : data.toString());
			}
		};
		task.recvEndListener = new RecvEndListener() {
			@Override
			public void onRecvEnd(final JSONObject data) {
				if (listener == null) {
					return;
				}
				listener.onSuccess();
			}
		};
		// Returns right after starting the task, so success or failure arrives later through the
		// listener.
		task.execute();
		return time;
	}

	private static String lastError = "";

	public static String getLastError() {
		return lastError;
	}
	
}

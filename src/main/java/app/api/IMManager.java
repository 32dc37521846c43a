/*
 * Static facade over the chat session. init binds the platform context, loads stored config and
 * may start auto login; login, register, sendText, sendBitmap and the recording calls validate
 * input and start SDK tasks whose results come back through callbacks. A static initializer
 * subscribes NotificationCenter observers for socket changes, login status, incoming text and
 * bitmaps, audio sends and login conflicts, and each passes events to both a specific listener and
 * the global sListener. Login result observers belong to one attempt: clearLoginListeners removes
 * them before each new attempt subscribes its own. State is shared through the ConfigStore,
 * ImSession, SocketManager and LoginAction singletons plus the static fields here.
 */
package app.api;

import app.core.AppContext;
import am.common.base.stats.StatsCollector;
import app.storage.NotificationCenter;
import am.common.base.support.socket.SocketClient.SocketState;
import am.sdk.action.LoginAction;
import am.sdk.action.LoginAction.LoginType;
import am.sdk.action.TaskCallbacks.DoneCallback;
import am.sdk.action.TaskCallbacks.ErrorCallback;
import am.sdk.action.TaskCallbacks.ProgressCallback;
import am.sdk.action.chat.Task;
import app.cache.image.ImageCache;
import app.cache.image.ImageEntry;
import app.session.AudioRecorder;
import app.session.ConfigStore;
import app.session.ImSession;
import app.session.Validator;
import app.chat.user.UserChatMessage;
import app.chat.user.UserChatMessage.UserMessageType;
import app.chat.user.UserChatMessageCache;
import im.history.session.HistoryManager;
import im.history.session.RecentContactsCache;
import im.history.session.UserChatHistory;
import app.user.info.UserInfoManager;
import am.sdk.socket.SocketManager;
import app.common.util.EmotionMap;
import app.debug.ErrorReporter;
import app.chat.view.ChatView.TouchHelper;

import android.content.Context;
import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.IMMyself.IMMyselfListener;
import imsdk.data.IMMyself.LoginStatus;
import imsdk.data.IMMyself.OnActionListener;
import imsdk.data.IMMyself.OnActionProgressListener;
import imsdk.data.IMMyself.OnAutoLoginListener;
import imsdk.data.IMMyself.OnConnectionChangedListener;
import imsdk.data.IMMyself.OnLoginStatusChangedListener;
import imsdk.data.IMMyself.OnReceiveBitmapListener;
import imsdk.data.IMMyself.OnReceiveTextListener;
import imsdk.data.IMSystemMessage;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static. Each listener field holds at most one receiver, and a later setter call
 * replaces the earlier one.
 */
public class IMManager {
	/**
	 * Global receiver that gets every incoming event and action result alongside the specific
	 * listeners below.
	 */
	private static IMMyselfListener sListener;
	private static OnReceiveTextListener sOnReceiveTextListener;
    private static OnReceiveBitmapListener sOnReceiveBitmapListener;
    private static OnConnectionChangedListener sOnConnectionChangedListener;
    private static OnLoginStatusChangedListener sLoginStatusChangedListener;

    /**
     * Custom user id in use. init loads it from ConfigStore and setCustomUserID replaces it;
     * getCustomUserID turns null into an empty string.
     */
    private static String sCustomUserID = "";

	/**
	 * Wall-clock time of the last accepted sendText or sendBitmap. Both methods share it, so a
	 * bitmap sent within one second of a text is throttled too. Zero means nothing has been sent
	 * yet.
	 */
	private static long sLastSendTextTimeMillis = 0;

    // Reacts to socket changes by starting auto login or reconnect when needed.
    private static Observer sSocketUpdatedObserver = new Observer() {
        public void update(Observable observable, Object obj) {
            ErrorReporter.log("sSocketUpdatedObserver");
            ErrorReporter.log("ImSession.getInstance().getLoginStatus():" +
                    ImSession.getInstance().getLoginStatus());
            // Logging only. LoginAction may be absent, so its type is read behind a null check.
            if (LoginAction.getInstance() != null) {
                ErrorReporter.log("LoginAction.getInstance().getType():" +
                        LoginAction.getInstance().getType());
            }
            ErrorReporter.log("SocketManager.getInstance().getStatus():" +
                    SocketManager.getInstance().getStatus());
            // Dispatches on the session login status. Work starts only for AutoLogining, for
            // Reconnecting and for Logined with a socket not yet connected. The remaining checks
            // in each branch report an error when the current LoginAction is missing, has an
            // unexpected type or is still running, and then stop handling.
            switch (ImSession.getInstance().getLoginStatus()) {
            case None:
                break;
            case AutoLogining:
                if (LoginAction.getInstance() != null) {
                    ErrorReporter.log("LoginType:" + LoginAction.getInstance().getType());
                }
                // Starts auto login when no action exists or the existing one is of type None.
                // With the socket not connected it calls tryAutoLogin and leaves the switch. With
                // a connected socket it calls tryAutoLogin and then continues into the checks
                // below.
                if (LoginAction.getInstance() == null || LoginAction.getInstance().getType() == LoginType.None) {
                    if (SocketManager.getInstance().getStatus() != SocketState.Connected) {
                        tryAutoLogin();
                        break;
                    }
                    tryAutoLogin();
                }
                // After tryAutoLogin these checks expect a recreated AutoLogin action. Any
                // mismatch is reported and ends handling.
                if (LoginAction.getInstance() == null) {
                    ErrorReporter.reportError();
                    break;
                }
                if (LoginAction.getInstance().getType() != LoginType.AutoLogin) {
                    ErrorReporter.reportError();
                    break;
                }
                if (LoginAction.getInstance().isRunning()) {
                    ErrorReporter.reportError();
                    break;
                }
                break;
            case Reconnecting:
                // Reconnect starts only if no action exists. tryReconnect can return early, so the
                // null check after it catches the case where no action was created.
                if (LoginAction.getInstance() == null) {
                    tryReconnect();
                }
                if (LoginAction.getInstance() == null) {
                    ErrorReporter.reportError();
                    break;
                }
                if (LoginAction.getInstance().getType() != LoginType.Reconnect) {
                    ErrorReporter.reportError();
                    break;
                }
                if (LoginAction.getInstance().isRunning()) {
                    ErrorReporter.reportError();
                    break;
                }
                break;
            case Logining:
                if (LoginAction.getInstance() == null) {
                    ErrorReporter.reportError();
                    break;
                }
                // A login started by the user must be one of the three explicit login types.
                if (LoginAction.getInstance().getType() != LoginType.OneKeyLogin
                        && LoginAction.getInstance().getType() != LoginType.PureLogin
                        && LoginAction.getInstance().getType() != LoginType.PureRegister) {
                    ErrorReporter.reportError();
                    break;
                }
                if (LoginAction.getInstance().isRunning()) {
                    ErrorReporter.reportError();
                    break;
                }
                break;
            case Logined:
                // Logined but the socket is not connected: reconnect unless an action already
                // exists. A connected socket reaching this branch is reported.
                switch (SocketManager.getInstance().getStatus()) {
                case None:
                case Connecting:
                    if (LoginAction.getInstance() == null) {
                        tryReconnect();
                        break;
                    }
                    ErrorReporter.reportError();
                    break;
                case Connected:
                    ErrorReporter.reportError();
                    break;
                }
                break;
            }
        }
    };

	static {
        // These subscriptions are made once, when the class loads, so events are routed before any
        // listener is set. Each observer checks its listeners for null before calling them.
        NotificationCenter.getInstance().subscribe("SOCKET_UPDATED", sSocketUpdatedObserver);

        NotificationCenter.getInstance().subscribe("IMLoginStatusUpdated", new Observer() {
            public void update(Observable observable, Object loginStatus) {
                // Entering Reconnecting is reported to both connection listeners as a non-conflict
                // disconnect (false), whether or not a status listener is set.
                if (ImSession.getInstance().getLoginStatus() == LoginStatus.Reconnecting) {
                    if (sOnConnectionChangedListener != null) {
                        sOnConnectionChangedListener.onDisconnected(false);
                    }
                    if (sListener != null) {
                        sListener.onDisconnected(false);
                    }
                }

                if (sLoginStatusChangedListener == null) {
                    return;
                }

                if (!(loginStatus instanceof LoginStatus)) {
                    ErrorReporter.reportError();
                    return;
                }
                LoginStatus status = (LoginStatus)loginStatus;

                // Passes the status carried by the notification first and the session's current
                // status second.
                sLoginStatusChangedListener.onLoginStatusChanged(status,
                        IMManager.getLoginStatus());
            }
        });

        NotificationCenter.getInstance().subscribe("IMReceiveText", new Observer() {
            public void update(Observable observable, Object content) {
                // Drops anything that is not a valid Normal message addressed to the logged-in
                // user. Malformed input is reported, but messages that arrive while not Logined
                // are dropped without a report.
                if (!(content instanceof UserChatMessage)) {
                    ErrorReporter.reportError();
                    return;
                }
                UserChatMessage userMsg = (UserChatMessage)content;

                if (!userMsg.valid) {
                    ErrorReporter.reportError();
                    return;
                }

                // Only Normal text is accepted on this channel; photo messages are handled by the
                // bitmap channels below.
                if (userMsg.msgType != UserMessageType.Normal) {
                    ErrorReporter.reportError();
                    return;
                }

                if (IMManager.getLoginStatus() != LoginStatus.Logined) {
                    return;
                }

                // A zero user id means the session has no identity even though its status reads
                // Logined.
                if (ImSession.getInstance().getUserId() == 0L) {
                    ErrorReporter.reportError();
                    return;
                }

                if (userMsg.getTargetUid() == 0L) {
                    ErrorReporter.reportError();
                    return;
                }

                // A message meant for another uid is logged with both ids before it is dropped.
                if (userMsg.getTargetUid() != ImSession.getInstance().getUserId()) {
                    ErrorReporter.log("userMsg.getTargetUid():" + userMsg.getTargetUid());
                    ErrorReporter.log("ImSession.getInstance().getUserId():" +
                        ImSession.getInstance().getUserId());
                    ErrorReporter.reportError();
                    return;
                }
                // Both receivers get the same content, sender name and send time; either one may
                // be null on its own.
                if (sOnReceiveTextListener != null) {
                    sOnReceiveTextListener.onReceiveText(userMsg.content, userMsg.senderName,
                            userMsg.sendTime);
                }
                if (sListener != null) {
                    sListener.onReceiveText(userMsg.content, userMsg.senderName, userMsg.sendTime);
                }
            }
        });
        NotificationCenter.getInstance().subscribe("IMReceiveSystemText",
                new Observer() {
                    public void update(Observable observable,
                            Object content) {
                        // System text skips the target uid checks that user text gets. It only
                        // needs a Logined session with a non-zero user id.
                        if (!(content instanceof IMSystemMessage)) {
                            ErrorReporter.reportError();
                            return;
                        }
                        IMSystemMessage systemMessage = (IMSystemMessage)content;
                        if (IMManager.getLoginStatus() != LoginStatus.Logined) {
                            return;
                        }
                        if (ImSession.getInstance().getUserId() == 0L) {
                            ErrorReporter.reportError();
                            return;
                        }
                        if (sOnReceiveTextListener != null) {
                            ErrorReporter.log("onReceiveText");
                            sOnReceiveTextListener.onReceiveSystemText(systemMessage.mContent,
                                    systemMessage.mServerSendTime);
                        }
                        if (sListener != null) {
                            ErrorReporter.log("sListener onReceiveText");
                            sListener.onReceiveSystemText(systemMessage.mContent,
                                    systemMessage.mServerSendTime);
                        }
                    }
                });

        NotificationCenter.getInstance().subscribe("LoginConflict",
            new Observer() {
                public void update(Observable observable, Object data) {
                    // Acts only when logged in or auto logging in; in any other state the conflict
                    // is ignored.
                    if ((!ImSession.getInstance().isLoggedIn()) &&
                            (ImSession.getInstance().getLoginStatus() != LoginStatus.AutoLogining)) {
                        return;
                    }

                    // Clearing the stored custom user id means the next init finds it empty and
                    // skips auto login. Status becomes None before the socket reconnects, and
                    // listeners get onDisconnected(true) to mark a conflict.
                    ConfigStore.getInstance().customUserId = "";
                    ConfigStore.getInstance().saveFile();
                    ImSession.getInstance().setLoginStatus(LoginStatus.None);
                    SocketManager.getInstance().connect();
                    if (IMManager.sOnConnectionChangedListener != null) {
                        IMManager.sOnConnectionChangedListener.onDisconnected(true);
                    }
                    if (IMManager.sListener != null) {
                        IMManager.sListener.onDisconnected(true);
                    }
                }
            });

        NotificationCenter.getInstance().subscribe("StopRecordingThenSendAudio",
                new Observer() {
                    public void update(Observable observable,
                            Object userMsg) {
                        if (!(userMsg instanceof UserChatMessage)) {
                            ErrorReporter.reportError();
                            return;
                        }

                        UserChatMessage userMessage = (UserChatMessage)userMsg;
                        // Only audio messages count, and events are dropped while the app context
                        // is not ready. Success here and the failed variant below are reported to
                        // sListener only, with the message's localId as the request id.
                        if (userMessage.msgType != UserChatMessage.UserMessageType.Audio) {
                            ErrorReporter.reportError();
                            return;
                        }

                        if (!AppContext.isReady()) {
                            ErrorReporter.reportError();
                            return;
                        }

                        if (sListener != null) {
                            sListener.onActionSuccess("StopRecordingThenSendAudio",
                                    userMessage.localId);
                        }
                    }
                });

        NotificationCenter.getInstance().subscribe("StopRecordingThenSendAudioFailed",
                new Observer() {
                    public void update(Observable observable,
                            Object userMsg) {
                        if (!(userMsg instanceof UserChatMessage)) {
                            ErrorReporter.reportError();
                            return;
                        }

                        UserChatMessage userMessage = (UserChatMessage)userMsg;
                        if (userMessage.msgType != UserChatMessage.UserMessageType.Audio) {
                            ErrorReporter.reportError();
                            return;
                        }

                        if (!AppContext.isReady()) {
                            ErrorReporter.reportError();
                            return;
                        }

                        if (sListener != null) {
                            sListener.onActionFailure("StopRecordingThenSendAudio", "",
                                    userMessage.localId);
                        }
                    }
                });

        NotificationCenter.getInstance().subscribe("IMReceiveBitmapMessage",
                new Observer() {
                    public void update(Observable observable,
                            Object content) {
                        if (!(content instanceof UserChatMessage)) {
                            ErrorReporter.reportError();
                            return;
                        }
                        UserChatMessage userMsg = (UserChatMessage)content;
                        if (!userMsg.valid) {
                            ErrorReporter.reportError();
                            return;
                        }
                        if (userMsg.msgType != UserChatMessage.UserMessageType.Photo) {
                            ErrorReporter.reportError();
                            return;
                        }
                        if (IMManager.getLoginStatus() != LoginStatus.Logined) {
                            return;
                        }
                        if (ImSession.getInstance().getUserId() == 0L) {
                            ErrorReporter.reportError();
                            return;
                        }
                        if (userMsg.getTargetUid() == 0L) {
                            ErrorReporter.reportError();
                            return;
                        }
                        if (userMsg.getTargetUid() != ImSession.getInstance().getUserId()) {
                        	ErrorReporter.reportError();
                            return;
                        }
                        if (sOnReceiveBitmapListener != null) {
                            // The message id is passed as hex text, the same form used by the
                            // progress and final bitmap events, so listeners can match all three.
                            sOnReceiveBitmapListener.onReceiveBitmapMessage(Long.toHexString(userMsg.msgId), userMsg.senderName, userMsg.sendTime);
                        }
                        if (sListener != null) {
                            sListener.onReceiveBitmapMessage(Long.toHexString(userMsg.msgId), userMsg.senderName, userMsg.sendTime);
                        }
                    }
                });

        // 接收图片的进度
        NotificationCenter.getInstance().subscribe("IMReceiveBitmapProgress",
                new Observer() {
                    public void update(Observable observable,
                            Object content) {
                        if (!(content instanceof UserChatMessage)) {
                            ErrorReporter.reportError();
                            return;
                        }
                        UserChatMessage userMsg = (UserChatMessage)content;
                        if (!userMsg.valid) {
                            ErrorReporter.reportError();
                            return;
                        }
                        if (userMsg.msgType != UserChatMessage.UserMessageType.Photo) {
                            ErrorReporter.reportError();
                            return;
                        }
                        if (IMManager.getLoginStatus() != LoginStatus.Logined) {
                            return;
                        }
                        if (ImSession.getInstance().getUserId() == 0L) {
                            ErrorReporter.reportError();
                            return;
                        }
                        if (userMsg.getTargetUid() == 0L) {
                            ErrorReporter.reportError();
                            return;
                        }
                        if (userMsg.getTargetUid() != ImSession.getInstance().getUserId()) {
                        	ErrorReporter.reportError();
                            return;
                        }
                        // Progress needs the extra JSON. Without it the event is reported as an
                        // error and not delivered.
                        if (userMsg.getExtra() == null) {
                            ErrorReporter.reportError();
                            return;
                        }
                        // Progress stays 0 when the extra has no numeric progress entry. The
                        // exception is printed, but the event is still delivered with 0.
                        double progress = 0;
                        try {
                            progress = userMsg.getExtra().getDouble("progress");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (sOnReceiveBitmapListener != null) {
                            sOnReceiveBitmapListener.onReceiveBitmapProgress(progress, Long.toHexString(userMsg.msgId), userMsg.senderName, userMsg.sendTime);
                        }
                        if (sListener != null) {
                            sListener.onReceiveBitmapProgress(progress, Long.toHexString(userMsg.msgId), userMsg.senderName, userMsg.sendTime);
                        }
                    }
                });

        NotificationCenter.getInstance().subscribe("IMReceiveBitmap",
                new Observer() {
                    public void update(Observable observable,
                            Object content) {
                        if (!(content instanceof UserChatMessage)) {
                            ErrorReporter.reportError();
                            return;
                        }
                        UserChatMessage userMsg = (UserChatMessage)content;
                        if (!userMsg.valid) {
                            ErrorReporter.reportError();
                            return;
                        }
                        if (userMsg.msgType != UserChatMessage.UserMessageType.Photo) {
                            ErrorReporter.reportError();
                            return;
                        }
                        if (IMManager.getLoginStatus() != LoginStatus.Logined) {
                            return;
                        }
                        if (ImSession.getInstance().getUserId() == 0L) {
                            ErrorReporter.reportError();
                            return;
                        }
                        if (userMsg.getTargetUid() == 0L) {
                            ErrorReporter.reportError();
                            return;
                        }
                        if (userMsg.getTargetUid() != ImSession.getInstance().getUserId()) {
                            ErrorReporter.reportError();
                            return;
                        }
                        // The bitmap is read from the image cache by file path, so delivery needs
                        // a valid path and an entry whose bitmap is loaded.
                        String imageFileName = userMsg.getFilePath();
                        if (!Validator.isValidFilePath(imageFileName)) {
                            ErrorReporter.reportError();
                            return;
                        }
                        ImageEntry entry = ImageCache.getInstance().getEntry(imageFileName);
                        if (entry.getBitmap() == null) {
                            ErrorReporter.reportError();
                            return;
                        }
                        if (sOnReceiveBitmapListener != null) {
                            sOnReceiveBitmapListener.onReceiveBitmap(entry.getBitmap(), Long.toHexString(userMsg.msgId), userMsg.senderName, userMsg.sendTime);
                        }
                        if (sListener != null) {
                            sListener.onReceiveBitmap(entry.getBitmap(), Long.toHexString(userMsg.msgId), userMsg.senderName, userMsg.sendTime);
                        }
                    }
                });
	}

	/**
	 * Returns false only for a null context or an invalid app key. Every other path returns true,
	 * including when there is no saved account and auto login is skipped. The outcome of auto
	 * login arrives later through the listener.
	 */
	public static boolean init(Context context, String appKey, final OnAutoLoginListener listener) {
		if (context == null) {
			Validator.logError("context couldn't be null");
			return false;
		}
		if (!Validator.isValidAppKey(appKey)) {
			return false;
		}

		// Platform setup and the socket start run only when the context changes, so repeated init
		// with the same context does not restart the socket.
		if (AppContext.getContext() != context) {
			AppContext.setContext(context);
			AppContext.setAppName("chatkit.example");
		    ErrorReporter.init(AppContext.getDataDir());
		    StatsCollector.init();
	        SocketManager.getInstance().setDomain("s.chatkit.example");
	        SocketManager.getInstance().setIp("203.0.113.10:18000");
	        SocketManager.getInstance().setHost("relay.chatkit.example");
	        SocketManager.getInstance().setFallbackIp("203.0.113.20:9100");
	        SocketManager.getInstance().start();
		}
        ConfigStore.getInstance().readFromFile();
        // A different app key wipes all stored data.
        if (!ConfigStore.getInstance().appKey.equals(appKey)) {
            // The config is cleared and read again before the new key is written and saved.
            TouchHelper.deleteFile(AppContext.getDataDir());
            ConfigStore.clear();
            ConfigStore.getInstance().readFromFile();
            ConfigStore.getInstance().appKey = appKey;
            ConfigStore.getInstance().saveFile();
        }

        // A schema version of 0 or below also wipes the data dir and the user info, then stores
        // version 1 so this runs only once.
        if (ConfigStore.getInstance().schemaVersion <= 0) {
            TouchHelper.deleteFile(AppContext.getDataDir());
            UserInfoManager.reset();
            ConfigStore.getInstance().schemaVersion = 1;
            ConfigStore.getInstance().saveFile();
        }

        // Read from the stored config so the id survives restarts. It is read after the possible
        // wipes above.
        sCustomUserID = ConfigStore.getInstance().customUserId;
        // reinit followed by readFromFile reloads the session from storage; setCustomUserID uses
        // the same pair after it changes the id.
        ImSession.getInstance().reinit();
        ImSession.getInstance().readFromFile();

        // Auto login needs a saved account, a non-empty custom user id and a non-zero stored user
        // id. If any is missing, init returns true and leaves the login status untouched.
        if (!ConfigStore.getInstance().hasSavedAccount() || sCustomUserID == null || sCustomUserID.length() == 0 || ConfigStore.getInstance().userId == 0) {
        	return true;
        }
    	// The config says an account exists but the session has no user id. Everything is wiped
    	// except the app key, and init ends without logging in.
    	if (ImSession.getInstance().getUserId() == 0) {
            ErrorReporter.reportError();
            TouchHelper.deleteFile(AppContext.getDataDir());
            ConfigStore.clear();
            ConfigStore.getInstance().appKey = appKey;
            ConfigStore.getInstance().saveFile();
            sCustomUserID = "";
            ImSession.getInstance().reinit();
            ImSession.getInstance().readFromFile();
        	return true;
    	}
        // Removing old login observers first ensures only this call's observers receive the next
        // login result.
        clearLoginListeners();
        // Seconds since the epoch, used as the request id of the autologin success and failure
        // reports.
        final long startTime = System.currentTimeMillis() / 1000;

        NotificationCenter.getInstance().subscribe(
            "IMActionLogin_done", new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // Emotion data is loaded on every successful login before the listener hears
                    // of it.
                    EmotionMap.init(AppContext.getContext());
                    if (listener != null) {
                        listener.onAutoLoginSuccess();
                    }
                    // Passes a null listener, so only sListener gets this report, under action
                    // "autologin" with the init time as id.
                    IMManager.commonActionSuccess(null, "autologin", startTime);
                }
            });

        NotificationCenter.getInstance().subscribe(
            "IMActionLogin_failed", new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // The failure payload must be a Boolean telling whether the account itself was
                    // rejected. Anything else is reported, and the listener is not called.
                    if(!(arg instanceof Boolean)){
                        ErrorReporter.reportError();
                        return;
                    }
                    boolean isAccountError = (Boolean)arg;
                    if (listener != null) {
                        listener.onAutoLoginFailure(isAccountError);
                    }
                    IMManager.commonActionFailure(null, "autologin", startTime);
                }
            });

        if (listener != null) {
            // Posted with zero delay so onAutoLoginBegan runs later rather than inside init. It is
            // skipped when the current id or password fails validation.
            AppContext.postDelayed(0, new Runnable() {
                @Override
                public void run() {
                    if (!Validator.isValidUserId(IMMyself.getCustomUserID())) {
                        ErrorReporter.reportError();
                        return;
                    }
                    if (!Validator.isValidPassword(IMMyself.getPassword())) {
                        ErrorReporter.reportError();
                        return;
                    }
                    listener.onAutoLoginBegan();
                }
            });
        }

        // Status is set before connecting, so when SOCKET_UPDATED fires the socket observer takes
        // the AutoLogining branch and calls tryAutoLogin.
        ImSession.getInstance().setLoginStatus(LoginStatus.AutoLogining);
        SocketManager.getInstance().connect();
        return true;
	}

	/**
	 * Requires a prior init with a valid app key. A null id fails the instanceof test; an empty id
	 * skips validation, so the user can be cleared. A changed id logs out any session whose status
	 * is not None and reloads the session.
	 */
	public static boolean setCustomUserID(String newUserID) {
	    if (!Validator.isValidAppKey(IMMyself.getAppKey())) {
	        Validator.logError("You should init first!");
	        return false;
	    }
	    if (!(newUserID instanceof String)) {
	        return false;
	    }
	    if (!Validator.isValidUserId(newUserID) && 
	            newUserID != null && newUserID.length() != 0){
	        return false;
	    }
	    // An unchanged id returns true without logging out or reloading.
	    if (newUserID.equals(sCustomUserID)) {
	        return true;
	    }
	    if (IMMyself.getLoginStatus() != LoginStatus.None) {
	        IMMyself.logout();
	    }
	    sCustomUserID = newUserID;
	    ImSession.getInstance().reinit();
	    ImSession.getInstance().readFromFile(); 
	    return true;
	}

	/**
	 * Works like setCustomUserID but never logs out: the session is reloaded under the new id and
	 * the login status is left as it was.
	 */
	public static boolean privateSetCustomUserID(String newUserID) {
	    if (!Validator.isValidAppKey(IMMyself.getAppKey())) {
	        Validator.logError("You should init first!");
	        return false;
	    }
	    if (!(newUserID instanceof String)) {
	        return false;
	    }
	    if (!Validator.isValidUserId(newUserID) && newUserID != null && newUserID.length() != 0) {
	        return false;
	    }
	    if (newUserID.equals(sCustomUserID)) {
	        return true;
	    }
	    sCustomUserID = newUserID;
	    ImSession.getInstance().reinit();
	    ImSession.getInstance().readFromFile(); 
	    return true;
	}
	
	public static boolean setPassword(String pw) {
	    // null fails the instanceof test and returns false.
	    if (!(pw instanceof String)) {
	        return false;
	    }
	    // An empty value skips validation and is stored. The value is kept in the session, which
	    // getPassword reads back.
	    if (!Validator.isValidPassword(pw) && pw != null && pw.length() != 0) {
	        return false;
	    }
	    // Setting the same password does nothing. A change logs out any session whose status is
	    // not None before the new password is stored.
	    if (pw.equals(ImSession.getInstance().getPassword())) {
	        return true;
	    }
	    if (IMMyself.getLoginStatus() != LoginStatus.None) {
	        IMMyself.logout();
	    }
	    ImSession.getInstance().setPassword(pw);
	    return true;
	}
	
	public static String getPassword() {
	    return ImSession.getInstance().getPassword();
	}

	public static boolean isLogined() {
	    return ImSession.getInstance().getLoginStatus().equals(LoginStatus.Logined);
	}

	/**
	 * Returns its start time in seconds as the request id right away; the outcome arrives later
	 * through listener and sListener. Unlike auto-register login, the user id and password must
	 * both pass validation, so empty values fail.
	 */
	public static long register(long timeout, final OnActionListener listener) {
        final long startTime = System.currentTimeMillis() / 1000;

        if (!Validator.isValidUserId(getCustomUserID())) {
            commonActionFailure(listener, "register", startTime);
            return startTime;
        }
        
        if (!Validator.isValidPassword(getPassword())) {
            commonActionFailure(listener, "register", startTime);
            return startTime;
        }
        // An empty app key fails with its own message instead of the default error message.
        if (IMManager.getAppKey().length() == 0) {
            commonActionFailure(listener, "register", startTime, "appKey不能为空");
            return startTime;
        }
        // Register reuses the login result channels: success arrives on IMActionLogin_done and
        // failure text on IMActionUserLogin_failed.
        clearLoginListeners();

        NotificationCenter.getInstance().subscribe(
            "IMActionLogin_done", new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    EmotionMap.init(AppContext.getContext());
                    commonActionSuccess(listener, "register", startTime);
                }
            });
        NotificationCenter.getInstance().subscribe(
            "IMActionUserLogin_failed", new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    // A null error payload becomes an empty message rather than a reported error.
                    if (arg == null) {
                        arg = "";
                    }
                    if (!(arg instanceof String)) {
                        ErrorReporter.reportError();
                        return;
                    }
                    String errMsg = (String)arg;
                    commonActionFailure(listener, "register", startTime,errMsg);
                }
            });

        // Each attempt recreates the shared LoginAction and then fills in its fields from the
        // session and config.
        LoginAction.recreate();
        LoginAction.getInstance().setType(LoginAction.LoginType.PureRegister);
        LoginAction.getInstance().timeout = timeout;
        LoginAction.getInstance().userId = ImSession.getInstance().getUserId();
        LoginAction.getInstance().customUserId = IMMyself.getCustomUserID();
        LoginAction.getInstance().appKey = ConfigStore.getInstance().appKey;
        LoginAction.getInstance().setPassword(ImSession.getInstance().getPassword());
        LoginAction.getInstance().execute();
        return startTime;
	}

    /**
     * Plain login with no per-call listener, so results reach sListener only.
     */
    public static long login() {
        return login(false, 0L, null);
    }

	/**
	 * withAutoRegister relaxes validation: an empty user id or password passes and may be filled
	 * in below. For example, with withAutoRegister true and id "", both checks pass; if the saved
	 * account has an id and a password, they are copied in before the action is built.
	 */
	public static long login(boolean withAutoRegister, long timeout, final OnActionListener listener) {

        final long startTime = System.currentTimeMillis() / 1000;
        // This name labels every success and failure report of the call.
        final String actionName = withAutoRegister?"loginWithAutoRegister":"login";

    	if (withAutoRegister) {
    	    if (!Validator.isValidUserId(getCustomUserID()) 
    	            && getCustomUserID() != null && getCustomUserID().length() != 0) {
    	        commonActionFailure(listener, actionName, startTime);
    	        return startTime;
    	    }
    	} else {
    	    if (!Validator.isValidUserId(getCustomUserID())) {
                commonActionFailure(listener, actionName, startTime);
                return startTime;
    	    }
    	}
        if (withAutoRegister) {
            if (!Validator.isValidPassword(getPassword())
                    && getPassword() != null && getPassword().length() != 0) {
                commonActionFailure(listener, actionName, startTime);
                return startTime;
            }
        } else {
            if (!Validator.isValidPassword(getPassword())) {
                commonActionFailure(listener, actionName, startTime);
                return startTime;
            }
        }
        if (IMManager.getAppKey().length() == 0) {
            commonActionFailure(listener, actionName, startTime, "appKey不能为空");
            return startTime;
        }
        clearLoginListeners();

        // These observers stay subscribed until the next clearLoginListeners call,
        // not only until they first fire.
        NotificationCenter.getInstance().subscribe("IMActionLogin_done", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                EmotionMap.init(AppContext.getContext());
                commonActionSuccess(listener, actionName, startTime);
            }
        });

        NotificationCenter.getInstance().subscribe("IMActionUserLogin_failed", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (arg == null) {
                    arg = "";
                }
                if (!(arg instanceof String)) {
                    ErrorReporter.reportError();
                    return;
                }
                String errMsg = (String)arg;
                commonActionFailure(listener, actionName, startTime, errMsg);
            }
        });

        // Without a user ID, fall back to the saved account.
        if (withAutoRegister && IMMyself.getCustomUserID().length() == 0) {
            // With no saved id, login proceeds with an empty id. A saved id without a password is
            // reported and login also proceeds with an empty id. Only when both are present are
            // they copied into the session.
            if (ConfigStore.getInstance().savedUserId == null 
                    || ConfigStore.getInstance().savedUserId.length() == 0) {
            } else if (ConfigStore.getInstance().savedPassword == null 
                    || ConfigStore.getInstance().savedPassword.length() == 0) {
                ErrorReporter.reportError();
            } else {
                IMMyself.setCustomUserID(ConfigStore.getInstance().savedUserId);
                IMMyself.setPassword(ConfigStore.getInstance().savedPassword);
            }
        }

        // An empty password is replaced with a fixed default before the action is built, so the
        // request never carries an empty password.
        if (ImSession.getInstance().getPassword().length() == 0) {
            ImSession.getInstance().setPassword("www.chatkit.example");
        }

        LoginAction.recreate();
        // Auto-register login uses OneKeyLogin and plain login uses PureLogin; the socket
        // observer's Logining branch accepts both.
        LoginAction.getInstance().setType(withAutoRegister 
                ? LoginType.OneKeyLogin
                : LoginType.PureLogin);
        LoginAction.getInstance().timeout = timeout;
        LoginAction.getInstance().userId = ImSession.getInstance().getUserId();
        LoginAction.getInstance().customUserId = IMMyself.getCustomUserID();
        LoginAction.getInstance().appKey = ConfigStore.getInstance().appKey;
        LoginAction.getInstance().setPassword(ImSession.getInstance().getPassword());
        LoginAction.getInstance().execute();

        return startTime;
	}

	/**
	 * Clears the stored id and password and sets status None before disconnecting. If the
	 * disconnect triggers SOCKET_UPDATED, the observer takes the None branch and starts no
	 * reconnect. sCustomUserID keeps its value.
	 */
	public static void logout() {
        ConfigStore.getInstance().customUserId = "";
        ConfigStore.getInstance().password = "";
        ConfigStore.getInstance().saveFile();
        ImSession.getInstance().setLoginStatus(LoginStatus.None);
        SocketManager.getInstance().disconnect();
	}

	/**
	 * Uses a timeout of 10 and no per-call listener.
	 */
	public static long sendText(String text, 
                                 String targetID) {
        return sendText(text, targetID, 10, null);
	}

	/**
	 * Returns startTime in seconds, which is also the message's local lookup key and the task's
	 * request id.
	 */
	public static long sendText(String text, 
                                 String targetID, 
                                 long timeout,
                                 final OnActionListener listener) {

        final long startTime = System.currentTimeMillis() / 1000;

        if (!Validator.isValidUserId(targetID)) {
            commonActionFailure(listener, "sendText", startTime);
            return startTime;
        }

        if (!Validator.isValidText(text)) {
            commonActionFailure(listener, "sendText", startTime);
            return startTime;
        }

        // At most one message per second.
        if (sLastSendTextTimeMillis != 0) {
            // The comparison is in milliseconds: a send 999 ms after the last accepted one fails,
            // and one after 1000 ms passes. A throttled call does not update the timestamp.
            if (System.currentTimeMillis() - sLastSendTextTimeMillis < 1000) {
                commonActionFailure(listener, "sendText", startTime);
                return startTime;
            }
        }
        // Recorded before the message is built, so a send that later fails still counts toward the
        // throttle.
        sLastSendTextTimeMillis = System.currentTimeMillis();

        // Looked up by target and start time in seconds. The one-second throttle keeps two sends
        // to the same target from landing in the same second and sharing this key.
        final UserChatMessage message =
            UserChatMessageCache.getInstance().loadByLocalId(targetID, startTime);

        // A missing message or history ends the call with only an error report; neither listener
        // is notified.
        if (message == null) {
            ErrorReporter.reportError();
            return startTime;
        }

        message.targetName = targetID;
        message.content = text;
        message.msgType = UserMessageType.Normal;
        // The message and its history entry are saved before the task runs, so both exist locally
        // whether or not the send succeeds.
        message.saveFile();

        final UserChatHistory chatHistory = HistoryManager.getInstance().getChatHistory(targetID);
        if (chatHistory == null) {
            ErrorReporter.reportError();
            return startTime;
        }
        chatHistory.addMessageId(message.localId);
        chatHistory.saveFile();

        // Observers of this chat's history are notified after the save, then observers of the
        // recent contacts after that list is updated and saved.
        NotificationCenter.getInstance().notify(chatHistory.getNewMsgNotificationKey());

        RecentContactsCache.getInstance().updateContact(targetID);
        RecentContactsCache.getInstance().saveFile();
        NotificationCenter.getInstance().notify(RecentContactsCache.getInstance().getChangedAction());

        Task task = new Task();

        // On completion, AroundActions marks the message sent, saves the history and reports
        // success.
        task.doneCallback = new AroundActions(chatHistory, message, listener, startTime);
        task.errorCallback = new ErrorCallback() {
                @Override
                public void onError(String arg) {
                    // The task's error text is passed through as the failure message.
                    commonActionFailure(listener, "sendText", startTime, arg);
                }
            };

        task.message = message;
        task.timeout = timeout;
        // startTime as request id ties the task to the id returned to the caller.
        task.requestId = startTime;
        task.execute();
        return startTime;
	}

	public static boolean startRecording(String uid) {
		if (!Validator.isValidUserId(uid)) {
			return false;
		}
        // Only the uid is validated here; the recorder's result decides whether recording started.
        return AudioRecorder.getInstance().startRecording(uid);
	}

	public static long stopRecording(boolean send,
                                      long timeout,
                                      final OnActionListener listener) {

        final long startTime = System.currentTimeMillis() / 1000;

        // The recorder also receives startTime; every callback reports action SendAudio with that
        // id.
        boolean result = AudioRecorder.getInstance().stopRecording(
            send, timeout, new AudioRecorder.RecordCallback() {
                @Override
                public void onSendSuccess() {
                    commonActionSuccess(listener, "SendAudio", startTime);
                }

                @Override
                public void onSendFailure() {
                    commonActionFailure(listener, "SendAudio", startTime);
                }

                // Recording start needs no report.
                @Override
                public void onRecordStart() {}

                @Override
                public void onRecordFailure() {
                    commonActionFailure(listener, "SendAudio", startTime);
                }
            }, startTime);

        // A false result fails the listener at once with a fixed message, with no report to
        // sListener.
        if (!result && listener != null) {
            listener.onFailure("IMSDK Error");
        }
        return startTime;
	}

	/**
	 * Follows the sendText flow but calls listeners directly instead of through
	 * commonActionSuccess and commonActionFailure, so its callbacks are not posted; it also
	 * reports progress.
	 */
	public static long sendBitmap(Bitmap bitmap, 
                                   String targetID, 
                                   long timeout,
                                   final OnActionProgressListener listener) {

        final long startTime = System.currentTimeMillis() / 1000;

        if (!Validator.isValidUserId(targetID)) {
            if (listener != null) {
                listener.onFailure(Validator.getDefaultErrorMessage());
            }
            if (sListener != null) {
                sListener.onActionFailure("sendBitmap",
                	Validator.getDefaultErrorMessage(), startTime);
            }
            return startTime;
        }

        // Shares the text throttle, so a bitmap within one second of any text or bitmap send
        // fails.
        if (sLastSendTextTimeMillis != 0) {
            if (System.currentTimeMillis() - sLastSendTextTimeMillis < 1000) {
                if (listener != null) {
                    listener.onFailure("发送频率太快");
                }
                if (sListener != null) {
                    sListener.onActionFailure("sendBitmap", "发送频率太快", startTime);
                }
                return startTime;
            }
        }

        sLastSendTextTimeMillis = System.currentTimeMillis();

        // The bitmap is stored in the image cache first. The message content is a JSON object with
        // keys fileID, width and height that names the cache entry and its size, for example 640
        // by 480.
        ImageEntry entry = ImageCache.getInstance().createEntry(bitmap);
        entry.saveFile();

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("fileID", entry.name);
            jsonObject.put("width", entry.getBitmap().getWidth());
            jsonObject.put("height", entry.getBitmap().getHeight());
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.reportError();

            if (listener != null) {
                listener.onFailure("IMSDK Error");
            }
            if (sListener != null) {
                sListener.onActionFailure("sendBitmap", "IMSDK Error", startTime);
            }
            return startTime;
        }

        final UserChatMessage message =
            UserChatMessageCache.getInstance().loadByLocalId(targetID, startTime);

        message.targetName = targetID;
        message.content = jsonObject.toString();
        message.msgType = UserMessageType.Photo;

        message.saveFile();

        final UserChatHistory chatHistory = HistoryManager.getInstance().getChatHistory(targetID);
        chatHistory.addMessageId(message.localId);
        chatHistory.saveFile();

        NotificationCenter.getInstance().notify(chatHistory.getNewMsgNotificationKey());

        RecentContactsCache.getInstance().updateContact(targetID);
        RecentContactsCache.getInstance().saveFile();
        NotificationCenter.getInstance().notify(RecentContactsCache.getInstance().getChangedAction());

        Task task = new Task();

        task.doneCallback = new DoneCallback() {
            @Override
            public void onActionDoneEnd() {
                // Marking sent and saving come before the success callbacks, as in AroundActions
                // for text.
                chatHistory.markMessageSent(message);
                chatHistory.saveFile();

                if (listener != null) {
                    listener.onSuccess();
                }
                if (sListener != null) {
                    // Task-level reports use the action name "SendBitmap", while the early
                    // validation failures above use "sendBitmap".
                    sListener.onActionSuccess("SendBitmap", startTime);
                }
            }
        };
        task.progressCallback = new ProgressCallback() {
            @Override
            public void onProgress(double percent) {
                if (listener != null) {
                    // Task progress is a percentage and listeners get a fraction, so 50 becomes
                    // 0.5.
                    listener.onProgress(percent / 100);
                }
            }
        };

        task.errorCallback = new ErrorCallback() {
                @Override
                public void onError(String errorMsg) {
                    if (listener != null) {
                        listener.onFailure(errorMsg);
                    }
                    if (sListener != null) {
                        sListener.onActionFailure("SendBitmap", errorMsg, startTime);
                    }
                }
            };

        task.message = message;
        // A timeout of zero or below leaves the task's default in place.
        if(timeout>0){
         	task.timeout = timeout;
        }
        task.requestId = startTime;
        task.execute();
        return startTime;
	}

	/**
	 * Replaces any earlier global receiver; null stops global reports.
	 */
	public static void setListener(IMMyselfListener receiver) {
		sListener = receiver;
	}


	public static String getCustomUserID() {
		// Never returns null.
		return (sCustomUserID != null) ? sCustomUserID : "";
	}

    public static String getAppKey() {
	    return ConfigStore.getInstance().appKey;
	}

    public static LoginStatus getLoginStatus() {
        return ImSession.getInstance().getLoginStatus();
    }

	/**
	 * Nothing is delivered while the app context is not ready. Otherwise each listener call is
	 * posted with zero delay, so it runs outside the caller's stack. requestId is the start time
	 * in seconds returned by the action.
	 */
	protected static void commonActionSuccess(final OnActionListener listener,
			final String action, final long requestId) {
		if (!AppContext.isReady()) {
			ErrorReporter.reportError();
			return;
		}

		if (listener != null) {
			AppContext.postDelayed(0, new Runnable() {
				@Override
				public void run() {
					listener.onSuccess();
				}
			});
		}

		if (sListener != null) {
			AppContext.postDelayed(0, new Runnable() {
				@Override
				public void run() {
					sListener.onActionSuccess(action,
							requestId);
				}
			});
		}
	}

	/**
	 * Uses the validator's default error message.
	 */
	protected static void commonActionFailure(final OnActionListener listener,
			final String action, final long requestId) {
		commonActionFailure(listener, action, requestId, Validator
				.getDefaultErrorMessage());
	}
	protected static void commonActionFailure(final OnActionListener listener,
											final String action, final long requestId,
											final String errorMessage) {
		// Same delivery rules as commonActionSuccess: nothing while the context is not ready, and
		// posted calls otherwise.
		if (!AppContext.isReady()) {
			ErrorReporter.reportError();
			return;
		}

		if (listener != null) {
			AppContext.postDelayed(0, new Runnable() {
				@Override
				public void run() {
					listener.onFailure(errorMessage);
				}
			});
		}

		if (sListener != null) {
			AppContext.postDelayed(0, new Runnable() {
				@Override
				public void run() {
					sListener.onActionFailure(action,
							errorMessage, requestId);
				}
			});
		}
	}


    public static void setOnReceiveTextListener(OnReceiveTextListener listener) {
        sOnReceiveTextListener = listener;
    }

    public static void setOnReceiveBitmapListener(OnReceiveBitmapListener listener) {
        sOnReceiveBitmapListener = listener;
    }

    public static void setOnConnectionChangedListener(OnConnectionChangedListener listener) {
        sOnConnectionChangedListener = listener;
    }

	/**
	 * Drops every observer on the three login result channels, including those subscribed by init,
	 * register or an earlier login.
	 */
	private static void clearLoginListeners() {
	    NotificationCenter.getInstance().removeChannel("IMActionLogin_done");
	    NotificationCenter.getInstance().removeChannel("IMActionUserLogin_failed");
		NotificationCenter.getInstance().removeChannel("IMActionLogin_failed");
	}

	public static long getLastSendTextTimeMillis() {
		return sLastSendTextTimeMillis;
	}

	private static void tryAutoLogin() {
	    ErrorReporter.log("tryAutoLogin");
	    // Without a saved account this returns quietly, without an error report.
	    if (!ConfigStore.getInstance().hasSavedAccount()) {
	    	return;
	    }
    	if (ImSession.getInstance().getUserId() == 0) {
    		ErrorReporter.reportError();
            return;
    	}
		// Status must be None or AutoLogining; the socket observer calls this only in
		// AutoLogining.
		if (ImSession.getInstance().getLoginStatus() != LoginStatus.None &&
				ImSession.getInstance().getLoginStatus() != LoginStatus.AutoLogining) {
    		ErrorReporter.reportError();
			return;
		}
		if (ImSession.getInstance().getPassword() == null ||
				ImSession.getInstance().getPassword().length() == 0) {
    		ErrorReporter.reportError();
			return;
		}
	    ErrorReporter.log("AutoLogin begin");
        LoginAction.recreate();
        LoginAction.getInstance().setType(LoginType.AutoLogin);
        LoginAction.getInstance().userId = ImSession.getInstance().getUserId();
        // Uses the session's stored user name as the custom id, not sCustomUserID, and sets no
        // timeout.
        LoginAction.getInstance().customUserId = ImSession.getInstance().getUserName();
        LoginAction.getInstance().appKey = ConfigStore.getInstance().appKey;
        LoginAction.getInstance().setPassword(ImSession.getInstance().getPassword());
        LoginAction.getInstance().execute();
	}

	/**
	 * Allowed when Logined with a socket not connected, or when Reconnecting; any other status is
	 * reported and skipped.
	 */
	private static void tryReconnect() {
	    ErrorReporter.log("tryReconnect");
    	if (ImSession.getInstance().getUserId() == 0) {
    		ErrorReporter.reportError();
            return;
    	}
		if (ImSession.getInstance().getLoginStatus() == LoginStatus.Logined) {
    		// Logined with a connected socket needs no reconnect, so that combination is reported
    		// and skipped.
    		if (SocketManager.getInstance().getStatus() == SocketState.Connected) {
    			ErrorReporter.reportError();
    			return;
    		}
		} else {
			if (ImSession.getInstance().getLoginStatus() != LoginStatus.Reconnecting) {
    			ErrorReporter.reportError();
    			return;
    		}
		}
        LoginAction.recreate();
        LoginAction.getInstance().setType(LoginType.Reconnect);
        LoginAction.getInstance().userId = ImSession.getInstance().getUserId();
        LoginAction.getInstance().customUserId = ImSession.getInstance().getUserName();
        LoginAction.getInstance().appKey = ConfigStore.getInstance().appKey;
        LoginAction.getInstance().setPassword(ImSession.getInstance().getPassword());
        LoginAction.getInstance().execute();
	}

    public static void setOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
        sLoginStatusChangedListener = listener;
    }

}

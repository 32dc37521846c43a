/*
 * Serves two roles. An instance is the completion callback for one outgoing text message: it
 * records the message as sent, persists the chat history and reports success. The static methods
 * drive the around list held in the AroundManager singleton. loadAround and loadMoreAround share
 * that singleton's state field: the first resets it and starts a fresh list task, and the second
 * refuses to start a task while the state reads ReachEnd.
 */
package app.api;

import am.sdk.action.TaskCallbacks.DoneCallback;
import am.sdk.action.around.ListTask;
import am.sdk.action.around.LoadMoreTask;
import app.session.AroundManager;
import app.chat.user.UserChatMessage;
import im.history.session.UserChatHistory;
import app.user.info.PrivateUserInfo;
import app.user.info.UserInfoManager;
import app.debug.ErrorReporter;

import imsdk.data.IMMyself.OnActionListener;
import imsdk.data.around.IMMyselfAround.OnAroundActionListener;
import imsdk.data.around.IMMyselfAround.State;

import java.util.ArrayList;

/**
 * Completion callback for a sent text message; also holds the static
 * queries for the around list.
 */
public class AroundActions implements DoneCallback {
	
	/**
	 * IMManager.sendText builds one of these per message and passes its request time as startTime,
	 * so the success report carries the same id the caller got back.
	 */
	AroundActions(final UserChatHistory chatHistory,
			      final UserChatMessage message,
			      final OnActionListener listener,
			      final long startTime) {
		this.chatHistory = chatHistory;
		this.message = message;
		this.listener = listener;
		this.startTime = startTime;
	}	
	
	/**
	 * Marking the message must precede saveFile so the stored history shows it as sent. Success is
	 * reported only after both steps have run.
	 */
	@Override
	public final void onActionDoneEnd() {
		this.chatHistory.markMessageSent(this.message);
		this.chatHistory.saveFile();
		IMManager.commonActionSuccess(this.listener, "sendText", this.startTime);
	}	
	
	private final UserChatHistory chatHistory;
    private final UserChatMessage message;
    private final OnActionListener listener;
    private final long startTime;
    
    public AroundActions() 
    {
        this(null, null, null, 0L);
    }
    
    public static State getAroundState() {
        return AroundManager.getInstance().state;
    }

    /**
     *  Resets the around state and requests the around list again.
     */
    
    public static void loadAround(OnAroundActionListener listener) {
        
        // Resetting to Normal first clears any ReachEnd left by earlier paging, so loadMoreAround
        // can run again after a refresh.
        AroundManager.getInstance().state = State.Normal;

        ListTask task = new ListTask();
        task.failureCallback = new RefreshFailureCallback(listener);
        task.doneCallback = new RefreshDoneCallback(listener);

        // Only the refresh task gets an explicit timeout; loadMoreAround leaves its task's default
        // untouched.
        task.timeout = 200;
        task.execute();
    
    }
    
    /**
     *  Requests further around entries unless the end was already reached.
     */
    public static void loadMoreAround(OnAroundActionListener listener) {
        // Fails at once through the listener without starting a task; with a null listener the
        // call does nothing.
        if (AroundManager.getInstance().state == State.ReachEnd){
            if (listener != null) {
                listener.onFailure("Already Reach The End.");
            }
            return;
        }

        AroundManager.getInstance().state = State.Normal;

        LoadMoreTask task = new LoadMoreTask();
        task.failureCallback = new LoadMoreFailureCallback(listener);
        task.doneCallback = new LoadMoreDoneCallback(listener);
        task.execute();
    
    }

    private static ArrayList<String> getAroundList() {
        return AroundManager.getInstance().getAroundNames();
    }
    
    /**
     *  Returns the around name at the given index, or an empty string when out of range.
     */

    public static String getAroundNameAt(int index) {
        ArrayList<String> arr = AroundManager.getInstance().getAroundNames();
        if (index >= 0 && index < arr.size()) {
            return arr.get(index);
        }
        return "";
    }
    
    /**
     *  Maps each around name to the location of its user info.
     */
    
    private static ArrayList buildAroundNames() {
        ArrayList<String> names =
            AroundManager.getInstance().getAroundNames();
        
        ArrayList aroundNames = new ArrayList();
        
        for (String name : names) {
            PrivateUserInfo info = UserInfoManager.getInstance()
                    .getUserInfoByName(name);
            // A name without cached user info is reported and skipped, so the result can be
            // shorter than the name list and its positions then stop matching getAroundNameAt
            // indices.
            if (info == null) {
                ErrorReporter.reportError();
                continue;
            }
            aroundNames.add(info.getLocation());
        }
        
        return aroundNames;
    }
}

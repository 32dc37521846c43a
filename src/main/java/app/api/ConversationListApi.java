/*
 * Static facade over the recent contacts cache and the per-conversation histories. It lists and
 * indexes conversation ids, removes a conversation, sums and resets each history's count, and
 * forwards cache change notifications to one registered listener. A static initializer subscribes
 * to the cache's changed action as soon as the class loads. The listener field is read on each
 * notification, so a listener set later still receives events. Errors are left in a shared
 * lastError string.
 */
package app.api;

import app.storage.NotificationCenter;
import app.session.Validator;
import im.history.session.HistoryManager;
import im.history.session.RecentContactsCache;
import im.history.session.UserChatHistory;
import app.debug.ErrorReporter;

import imsdk.data.IMSDK;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public final class ConversationListApi {

	public static ArrayList getConversationIds() {
		return RecentContactsCache.getInstance().getConversationIds();
	}

	public static String getConversationIdAt(final int index) {
		if (index < 0 || index >= RecentContactsCache.getInstance().getConversationIds().size()) {
			return "";
		}
		return RecentContactsCache.getInstance().getConversationIdAt(index);
	}

	public static boolean hasConversation(final String conversationId) {
		if (!Validator.isValidConversationId(conversationId)) {
			lastError = Validator.getErrorMessage();
			return false;
		}
		// Returns true only when the cache actually removed the conversation. The cache is then
		// saved and the change action broadcast, which also reaches dataChangedListener through
		// the subscription below.
		if (!RecentContactsCache.getInstance().removeConversation(conversationId)) {
			return false;
		}
		RecentContactsCache.getInstance().saveFile();
		NotificationCenter.getInstance().notify(RecentContactsCache.getChangedAction());
		return true;
	}

	static {
		final NotificationCenter center = NotificationCenter.getInstance();
		// ensures the recent contacts cache exists before subscribing to its changes
		RecentContactsCache.getInstance();
		center.subscribe(RecentContactsCache.getChangedAction(), new Observer() {
			@Override
			public void update(final Observable observable, final Object data) {
				if (dataChangedListener != null) {
					dataChangedListener.onDataChanged();
				}
			}
		});
	}

	private static IMSDK.OnDataChangedListener dataChangedListener;

	public static void setDataChangedListener(final IMSDK.OnDataChangedListener listener) {
		dataChangedListener = listener;
	}

	public static long getTotalCount() {
		long ret = 0;
		for (final String conversationId : RecentContactsCache.getInstance().getConversationIds()) {
			// Invalid ids are reported and skipped, so the sum covers only valid conversations;
			// e.g. counts 2 and 5 give 7.
			if (!Validator.isValidConversationId(conversationId)) {
				ErrorReporter.report();
				lastError = "IMSDK Error.";
				continue;
			}
			ret += HistoryManager.getInstance().getChatHistory(conversationId).count;
		}
		return ret;
	}

	public static long getConversationCount(final String conversationId) {
		// No validation here, unlike clearConversation.
		return HistoryManager.getInstance().getChatHistory(conversationId).count;
	}

	public static boolean clearAll() {
		boolean success = true;
		// With a zero total nothing is reset or saved and false is returned.
		if (getTotalCount() == 0) {
			return false;
		}
		for (final String conversationId : RecentContactsCache.getInstance().getConversationIds()) {
			if (!Validator.isValidConversationId(conversationId)) {
				ErrorReporter.report();
				success = false;
				lastError = "IMSDK Error.";
				continue;
			}
			final UserChatHistory userHistory = HistoryManager.getInstance().getChatHistory(conversationId);
			// Only the count is zeroed and saved. The message keys stay in place, unlike
			// ChatMessageApi.deleteHistory.
			userHistory.count = 0;
			userHistory.saveFile();
		}
		return success;
	}

	public static boolean clearConversation(final String conversationId) {
		if (!Validator.isValidConversationId(conversationId)) {
			lastError = Validator.getErrorMessage();
			return false;
		}
		final UserChatHistory userHistory = HistoryManager.getInstance().getChatHistory(conversationId);
		userHistory.count = 0;
		userHistory.saveFile();
		return true;
	}

	private static String lastError = "";

	public static String getLastError() {
		return lastError;
	}
	
}

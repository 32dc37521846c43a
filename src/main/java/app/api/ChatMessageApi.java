/*
 * Reads and deletes one-to-one chat history. Counts and messages come from the HistoryManager's
 * per-conversation history, but only for ids that pass validation and appear in the recent
 * contacts cache. Failures return null, 0 or nothing and leave a message in the static lastError
 * that getLastError returns. That field is shared by all methods here and is not cleared on
 * success.
 */
package app.api;

import app.session.Validator;
import app.storage.NotificationCenter;
import app.chat.user.UserChatMessage;
import im.history.session.HistoryManager;
import im.history.session.RecentContactsCache;
import im.history.session.UserChatHistory;
import app.debug.ErrorReporter;

import imsdk.data.localchatmessagehistory.IMChatMessage;

public final class ChatMessageApi {

	public static IMChatMessage getMessage(final String conversationId, final int index) {
		if (index < 0) {
			lastError = "Illegal Index";
			return null;
		}
		// Invalid or non-recent conversations count as 0, so every index lands here; e.g. index 3
		// with three messages gives "Index Over Range".
		if (index >= getMessageCount(conversationId)) {
			lastError = "Index Over Range";
			return null;
		}
		final UserChatHistory userHistory = HistoryManager.getInstance().getChatHistory(conversationId);
		// Checked again against the history actually fetched, so a mismatch is reported instead of
		// indexing past the end.
		if (index >= userHistory.messageKeys.size()) {
			ErrorReporter.report();
			return null;
		}
		final UserChatMessage message = userHistory.getMessageAt(index);
		if (message == null) {
			ErrorReporter.report();
			return null;
		}
		return message.getIMMessage();
	}

	public static IMChatMessage getFirstMessage(final String conversationId) {
		if (getMessageCount(conversationId) == 0) {
			return null;
		}
		return getMessage(conversationId, 0);
	}

	public static long getMessageCount(final String conversationId) {
		if (!Validator.isValidConversationId(conversationId)) {
			lastError = Validator.getErrorMessage();
			return 0;
		}
		if (!RecentContactsCache.getInstance().containsConversation(conversationId)) {
			return 0;
		}
		return HistoryManager.getInstance().getChatHistory(conversationId).messageKeys.size();
	}

	public static void deleteHistory(final String customUserId) {
		if (!Validator.isValidConversationId(customUserId)) {
			lastError = Validator.getErrorMessage();
			return;
		}
		UserChatHistory history = HistoryManager.getInstance().getChatHistory(customUserId);
		// Clears the keys and count in memory, deletes the stored file, then notifies observers on
		// the history's new-message key.
		history.messageKeys.clear();
		history.count = 0;
		history.removeFile();
		NotificationCenter.getInstance().notify(history.getNewMsgNotificationKey());
	}

	private static String lastError;

	public static String getLastError() {
		return lastError;
	}

}

/*
 * Group-chat counterpart of the conversation list and message APIs. It reads recent teams from
 * RecentTeamsCache and message histories from TeamMsgHistoryManager. Ids are validated and checked
 * against the recent teams cache in their raw form, but every history lookup first converts them
 * with ChatIdUtil.getTeamId. A static initializer subscribes to the cache's changed action on
 * class load and forwards it to the listener current at notification time. Errors go to a shared
 * lastError string.
 */
package app.api;

import app.storage.ChatIdUtil;
import app.storage.NotificationCenter;
import app.storage.PersistentModel;
import app.session.Validator;
import app.chat.team.TeamChatMessage;
import app.team.msg.ChatMsgHistory;
import app.team.msg.TeamMsgHistoryManager;
import im.history.team.RecentTeamsCache;
import app.debug.ErrorReporter;

import imsdk.data.IMSDK;
import imsdk.data.recentgroups.IMGroupChatMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public final class GroupChatApi extends PersistentModel {

	public static ArrayList getConversationIds() {
		return RecentTeamsCache.getInstance().getTeams();
	}

	public static boolean hasGroup(final String groupId) {
		if (!Validator.isValidTeamId(groupId)) {
			lastError = Validator.getErrorMessage();
			return false;
		}
		// True only when the cache removed the team; the cache is then saved and the change
		// broadcast to the subscription below.
		if (!RecentTeamsCache.getInstance().removeTeam(groupId)) {
			return false;
		}
		RecentTeamsCache.getInstance().saveFile();
		NotificationCenter.getInstance().notify(RecentTeamsCache.getChangedAction());
		return true;
	}

	public static int getGroupCount(final String conversationId) {
		if (!Validator.isValidTeamId(conversationId)) {
			lastError = Validator.getErrorMessage();
			return 0;
		}
		// Teams missing from the recent cache count as 0, even if a history exists for them.
		if (!RecentTeamsCache.getInstance().containsTeam(conversationId)) {
			return 0;
		}
		return TeamMsgHistoryManager.getInstance().getChatHistory(ChatIdUtil.getTeamId(conversationId)).msgKeys.size();
	}

	public static IMGroupChatMessage getGroupMessage(final String conversationId, final int index) {
		if (index < 0) {
			lastError = "Illegal Index";
			return null;
		}
		// Invalid or non-recent ids count as 0, so every non-negative index ends here with "Index
		// Over Range".
		if (index >= getGroupCount(conversationId)) {
			lastError = "Index Over Range";
			return null;
		}
		final ChatMsgHistory history = TeamMsgHistoryManager.getInstance().getChatHistory(ChatIdUtil.getTeamId(conversationId));
		// Checked again against the fetched history; a mismatch is reported rather than thrown.
		if (index >= history.msgKeys.size()) {
			ErrorReporter.report();
			return null;
		}
		final TeamChatMessage message = history.getMessage(index);
		if (message == null) {
			ErrorReporter.report();
			return null;
		}
		return message.getIMMessage();
	}

	public static long getTotalCount() {
		long ret = 0;
		for (final String conversationId : RecentTeamsCache.getInstance().getTeams()) {
			// Invalid ids are reported and skipped, leaving the sum to the valid teams only.
			if (!Validator.isValidTeamId(conversationId)) {
				ErrorReporter.report();
				lastError = "IMSDK Error.";
				continue;
			}
			ret += (TeamMsgHistoryManager.getInstance().getChatHistory(ChatIdUtil.getTeamId(conversationId))).count;
		}
		return ret;
	}

	public static boolean clearAll() {
		boolean success = true;
		// A zero total returns false without resetting or saving anything.
		if (getTotalCount() == 0) {
			return false;
		}
		for (final String conversationId : RecentTeamsCache.getInstance().getTeams()) {
			if (!Validator.isValidTeamId(conversationId)) {
				ErrorReporter.report();
				success = false;
				lastError = "IMSDK Error.";
				continue;
			}
			final ChatMsgHistory history = TeamMsgHistoryManager.getInstance().getChatHistory(ChatIdUtil.getTeamId(conversationId));
			// Only the count is zeroed and saved; msgKeys is left as it is.
			history.count = 0;
			history.saveFile();
		}
		return success;
	}

	public static boolean clearGroup(final String groupId) {
		if (!Validator.isValidTeamId(groupId)) {
			lastError = Validator.getErrorMessage();
			return false;
		}
		// There is no recent-cache check here, unlike getGroupCount, so any valid team's history
		// count is reset.
		final ChatMsgHistory history = TeamMsgHistoryManager.getInstance().getChatHistory(ChatIdUtil.getTeamId(groupId));
		history.count = 0;
		history.saveFile();
		return true;
	}

	static {
		final NotificationCenter center = NotificationCenter.getInstance();
		// ensures the recent teams cache exists before subscribing to its changes
		RecentTeamsCache.getInstance();
		center.subscribe(RecentTeamsCache.getChangedAction(), new Observer() {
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

	private static String lastError = "";

	public static String getLastError() {
		return lastError;
	}

}

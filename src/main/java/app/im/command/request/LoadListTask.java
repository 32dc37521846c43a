/*
 * Requests one of the current user's lists, chosen by listType, and replaces the matching cache's
 * contents with the custom user ids in the reply. Set listType and the callbacks, then call send;
 * the reply arrives later through SocketManager. Each user's uid goes into UserInfoManager while
 * the reply is parsed, before the cache is touched. A reply that fails to parse partway can
 * therefore leave some uids recorded while the cache keeps its old contents.
 */
package app.im.command.request;

import am.sdk.action.TaskCallbacks;
import am.sdk.socket.SocketManager;
import app.cache.lists.BlacklistCache;
import app.cache.lists.FriendsListCache;
import app.debug.ErrorReporter;
import app.im.command.CommandType;
import app.session.FileCacheBase;
import app.user.info.UserInfoManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the current user's friends list or blacklist from the server into its cache
 * (FriendsListCache or BlacklistCache, saved), learning each user's uid on the way.
 */
public final class LoadListTask {
	public enum ListType {
		Friends, Blacklist
	}

	public ListType listType = ListType.Friends;
	// the peer whose notice made the list be reloaded; 0 at login
	public long uid;
	public TaskCallbacks.FailureCallback failedCallback;
	public TaskCallbacks.DoneCallback doneCallback;

	public void send() {
		JSONObject body;
		try {
			// listType.name() sends the constant's exact text, "Friends" or "Blacklist".
			body = new JSONObject().put("listType", listType.name());
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.report();
			return;
		}
		SocketManager.getInstance().send(CommandType.IM_CMD_LOAD_LIST, body, 0, new SocketManager.Reply() {
			@Override
			public void onReply(int errno, JSONObject reply) {
				if (errno != 0) {
					if (failedCallback != null) {
						failedCallback.onActionFailed(String.valueOf(errno));
					}
					return;
				}
				// Names are gathered first and written to the cache only after the whole array has
				// parsed, so a malformed entry never leaves a half-filled list.
				final ArrayList<String> names = new ArrayList<String>();
				try {
					final JSONArray users = reply.getJSONArray("users");
					for (int i = 0; i < users.length(); i++) {
						final JSONObject user = users.getJSONObject(i);
						UserInfoManager.getInstance().putUserId(user.getString("customUserId"), user.getLong("uid"));
						names.add(user.getString("customUserId"));
					}
				} catch (JSONException e) {
					if (failedCallback != null) {
						failedCallback.onActionFailed(e.toString());
					}
					return;
				}
				final FileCacheBase cache = listType == ListType.Friends ? FriendsListCache.getInstance() : BlacklistCache.getInstance();
				// The list is replaced, not merged: a user missing from the reply drops out of the
				// cache, and an empty users array empties it.
				cache.getConversationIds().clear();
				cache.getConversationIds().addAll(names);
				cache.saveFile();
				if (doneCallback != null) {
					doneCallback.onActionDoneEnd();
				}
			}
		});
	}
}

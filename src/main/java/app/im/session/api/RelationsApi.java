/*
 * Keeps the current user's relation state in two list caches and forwards NotificationCenter
 * topics to the app's listeners. The static block subscribes to six topics once, when the class
 * loads. Each observer reads the listener fields when a notification arrives, and each setter
 * replaces the one listener in its slot, so setting null silences it. Actions go through
 * sendAction: it validates the peer, then sends the command with the caller's timeout. On success
 * it edits the caches locally, saves them and posts the list topics before the action listener
 * succeeds. The list getters refuse to answer until ImSession reports relations ready.
 */
package app.im.session.api;

import am.sdk.socket.SocketManager;
import app.cache.lists.BlacklistCache;
import app.cache.lists.FriendsListCache;
import app.chat.user.UserChatMessage;
import app.debug.ErrorReporter;
import app.im.command.CommandType;
import app.session.ImSession;
import app.session.Validator;
import app.storage.NotificationCenter;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.relations.IMMyselfRelations;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend of IMMyselfRelations: the current user's friends list and blacklist (FriendsListCache,
 * BlacklistCache), the friend-request actions sent to the server, and the listeners driven by the
 * relation notices MessageReceiver posts. Runs on the main thread.
 */
public final class RelationsApi {
	// posted when the blacklist changes, like "FriendsListUpdated" for the friends list
	private static final String BLACKLIST_UPDATED = "BlacklistUpdated";

	private static IMMyself.OnInitializedListener initializedListener;
	private static IMSDK.OnDataChangedListener friendsListDataChangedListener;
	private static IMSDK.OnDataChangedListener blacklistDataChangedListener;
	private static IMSDK.OnDataChangedListener dataChangedListener;
	private static IMMyselfRelations.OnRelationsEventListener relationsEventListener;
	private static String lastError = "";

	static {
		// The observers read the listeners per notification, so listeners set later still fire.
		final NotificationCenter center = NotificationCenter.getInstance();
		// Topic strings must match the posting side exactly, and only BLACKLIST_UPDATED is held in
		// a constant. This topic calls the initialized listener first, then the event listener's
		// onInitialized.
		center.subscribe("RelationsInitialzed", new Observer() {
			@Override
			public void update(final Observable observable, final Object data) {
				if (initializedListener != null) {
					initializedListener.onInitialized();
				}
				if (relationsEventListener != null) {
					relationsEventListener.onInitialized();
				}
			}
		});
		// The notices carry the UserChatMessage: the sender is the peer, the content the session id.
		center.subscribe("ReceiveFriendRequest", new Observer() {
			@Override
			public void update(final Observable observable, final Object data) {
				// The cast requires the poster to send a UserChatMessage; any other payload throws
				// ClassCastException here.
				final UserChatMessage message = (UserChatMessage) data;
				if (relationsEventListener != null) {
					relationsEventListener.onReceiveFriendRequest(message.senderName, message.content, message.sendTime);
				}
			}
		});
		center.subscribe("ReceiveAgreeToFriendRequest", new Observer() {
			@Override
			public void update(final Observable observable, final Object data) {
				final UserChatMessage message = (UserChatMessage) data;
				if (relationsEventListener != null) {
					// An agreement passes no content, only the sender and the send time.
					relationsEventListener.onReceiveAgreeToFriendRequest(message.senderName, message.sendTime);
				}
			}
		});
		center.subscribe("ReceiveRejectToFriendRequest", new Observer() {
			@Override
			public void update(final Observable observable, final Object data) {
				final UserChatMessage message = (UserChatMessage) data;
				if (relationsEventListener != null) {
					relationsEventListener.onReceiveRejectToFriendRequest(message.senderName, message.content, message.sendTime);
				}
			}
		});
		// sendAction below posts this after editing the friends cache. The list-specific listener
		// fires before the general one, and both fire for every post.
		center.subscribe("FriendsListUpdated", new Observer() {
			@Override
			public void update(final Observable observable, final Object data) {
				if (friendsListDataChangedListener != null) {
					friendsListDataChangedListener.onDataChanged();
				}
				if (dataChangedListener != null) {
					dataChangedListener.onDataChanged();
				}
			}
		});
		// Same order as the friends topic: the blacklist listener first, then the general
		// listener.
		center.subscribe(BLACKLIST_UPDATED, new Observer() {
			@Override
			public void update(final Observable observable, final Object data) {
				if (blacklistDataChangedListener != null) {
					blacklistDataChangedListener.onDataChanged();
				}
				if (dataChangedListener != null) {
					dataChangedListener.onDataChanged();
				}
			}
		});
	}

	public static boolean isInitialized() {
		// Readiness comes from ImSession's flag; this class does not track it.
		return ImSession.getInstance().isRelationInfoReadyLoggedIn();
	}

	public static void setInitializedListener(final IMMyself.OnInitializedListener listener) {
		initializedListener = listener;
	}

	public static void setFriendsListDataChangedListener(final IMSDK.OnDataChangedListener listener) {
		friendsListDataChangedListener = listener;
	}

	public static void setBlacklistDataChangedListener(final IMSDK.OnDataChangedListener listener) {
		blacklistDataChangedListener = listener;
	}

	public static void setDataChangedListener(final IMSDK.OnDataChangedListener listener) {
		dataChangedListener = listener;
	}

	public static void setRelationsEventListener(final IMMyselfRelations.OnRelationsEventListener listener) {
		relationsEventListener = listener;
	}

	/** Custom user ids, or null before the relations are initialized. */
	public static ArrayList getFriendsList() {
		// Returns the cache's own list, the one LoadListTask clears and refills in place, so later
		// reloads show through to a caller that holds it.
		if (!isInitialized()) {
			lastError = "Relations Module Not Initialized Yet.";
			return null;
		}
		return FriendsListCache.getInstance().getConversationIds();
	}

	public static ArrayList getBlacklist() {
		if (!isInitialized()) {
			lastError = "Relations Module Not Initialized Yet.";
			return null;
		}
		return BlacklistCache.getInstance().getConversationIds();
	}

	public static boolean isMyFriend(final String customUserID) {
		// Unlike the getters, these checks skip the initialization gate and answer from the caches
		// as they stand.
		return FriendsListCache.getInstance().containsConversation(customUserID);
	}

	public static boolean isMyBlacklistUser(final String customUserID) {
		return BlacklistCache.getInstance().containsConversation(customUserID);
	}

	public static long sendFriendRequest(final String customUserID, final String sessionId, final long timeoutSeconds,
			final IMMyself.OnActionListener listener) {
		// A session id goes out only with friend requests and rejections; the other commands pass
		// null and the body omits it.
		return sendAction(CommandType.IM_CMD_FRIEND_REQUEST, customUserID, sessionId, timeoutSeconds, listener);
	}

	public static long agreeToFriendRequest(final String customUserID, final long timeoutSeconds,
			final IMMyself.OnActionListener listener) {
		return sendAction(CommandType.IM_CMD_AGREE_FRIEND_REQUEST, customUserID, null, timeoutSeconds, listener);
	}

	public static long rejectFriendRequest(final String customUserID, final String sessionId, final long timeoutSeconds,
			final IMMyself.OnActionListener listener) {
		return sendAction(CommandType.IM_CMD_REJECT_FRIEND_REQUEST, customUserID, sessionId, timeoutSeconds, listener);
	}

	public static long removeFriend(final String customUserID, final long timeoutSeconds, final IMMyself.OnActionListener listener) {
		return sendAction(CommandType.IM_CMD_REMOVE_FRIEND, customUserID, null, timeoutSeconds, listener);
	}

	public static long moveToBlacklist(final String customUserID, final long timeoutSeconds, final IMMyself.OnActionListener listener) {
		return sendAction(CommandType.IM_CMD_MOVE_TO_BLACKLIST, customUserID, null, timeoutSeconds, listener);
	}

	public static long removeFromBlacklist(final String customUserID, final long timeoutSeconds,
			final IMMyself.OnActionListener listener) {
		return sendAction(CommandType.IM_CMD_REMOVE_FROM_BLACKLIST, customUserID, null, timeoutSeconds, listener);
	}

	public static String getLastError() {
		return lastError;
	}

	/**
	 * The friends list has just been reloaded after the peer agreed to this user's request; the
	 * friendship counts once the peer is on it.
	 */
	public static void buildFriendshipWithUser(final String customUserID, final long timestamp) {
		// Fires only when a listener is set and the peer is already in the friends cache, so the
		// cache must be updated first, as sendAction does.
		if (relationsEventListener != null && FriendsListCache.getInstance().containsConversation(customUserID)) {
			relationsEventListener.onBuildFriendshipWithUser(customUserID, timestamp);
		}
	}

	/**
	 * Sends one relation command for the peer. On success the lists are updated and saved and their
	 * listeners fire before the action listener. Returns the call time in seconds.
	 */
	private static long sendAction(final CommandType command, final String customUserID, final String sessionId,
			final long timeoutSeconds, final IMMyself.OnActionListener listener) {
		// The time is taken before validation, so even a rejected call returns a timestamp; the
		// agree branch reuses it as the friendship time.
		final long time = System.currentTimeMillis() / 1000L;
		if (!Validator.isValidUserId(customUserID)) {
			lastError = Validator.getErrorMessage();
			if (listener != null) {
				listener.onFailure(lastError);
			}
			// An invalid id fails synchronously through the listener and nothing is sent.
			return time;
		}
		final JSONObject body = new JSONObject();
		try {
			body.put("toCustomUserId", customUserID);
			if (sessionId != null) {
				body.put("sessionId", sessionId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ErrorReporter.report();
		}
		// timeoutSeconds is passed unchanged to the socket for this one request.
		SocketManager.getInstance().send(command, body, timeoutSeconds, new SocketManager.Reply() {
			@Override
			public void onReply(final int errno, final JSONObject reply) {
				if (errno != 0) {
					lastError = String.valueOf(errno);
					if (listener != null) {
						listener.onFailure(lastError);
					}
					return;
				}
				final FriendsListCache friends = FriendsListCache.getInstance();
				final BlacklistCache blacklist = BlacklistCache.getInstance();
				// A friend request or a rejection falls to default and changes no list locally.
				switch (command) {
					case IM_CMD_AGREE_FRIEND_REQUEST:
						// A true result from updateContact is treated as a change, so the save and
						// the topic post happen only then; the friendship callback runs either
						// way.
						if (friends.updateContact(customUserID)) {
							friends.saveFile();
							NotificationCenter.getInstance().notify("FriendsListUpdated");
						}
						// Runs after the cache update, so the containment check in
						// buildFriendshipWithUser finds the new friend.
						buildFriendshipWithUser(customUserID, time);
						break;
					case IM_CMD_REMOVE_FRIEND:
						if (friends.removeConversation(customUserID)) {
							friends.saveFile();
							NotificationCenter.getInstance().notify("FriendsListUpdated");
						}
						break;
					case IM_CMD_MOVE_TO_BLACKLIST:
						// The server ends the friendship too.
						if (friends.removeConversation(customUserID)) {
							friends.saveFile();
							NotificationCenter.getInstance().notify("FriendsListUpdated");
						}
						// The friends topic fires before the blacklist topic, so the general data
						// listener can hear two calls for one move.
						if (blacklist.updateContact(customUserID)) {
							blacklist.saveFile();
							NotificationCenter.getInstance().notify(BLACKLIST_UPDATED);
						}
						break;
					case IM_CMD_REMOVE_FROM_BLACKLIST:
						if (blacklist.removeConversation(customUserID)) {
							blacklist.saveFile();
							NotificationCenter.getInstance().notify(BLACKLIST_UPDATED);
						}
						break;
					default:
						break;
				}
				// Success is reported after all local edits and notifications, so the listener
				// sees the updated lists.
				if (listener != null) {
					listener.onSuccess();
				}
			}
		});
		return time;
	}
}

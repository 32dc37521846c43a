/*
 * A done callback that posts "FriendsListUpdated" and then hands the sender and send time of the
 * stored message to buildFriendshipWithUser.
 */
package app.message.receive;

import app.storage.NotificationCenter;
import app.chat.user.UserChatMessage;
import am.sdk.action.TaskCallbacks;
import app.im.session.api.RelationsApi;

/**
 * Runs once the friends list has been reloaded after a peer agreed to a friend request: announces
 * the new list and the friendship with the peer.
 */
final class FriendsLoadedCallback implements TaskCallbacks.DoneCallback {
    /**
     * The message from the peer; only its senderName and sendTime are read.
     */
    private final UserChatMessage message;

    /**
     * The receiver is not kept. The message must be non-null, since onActionDoneEnd reads it.
     */
    FriendsLoadedCallback(final MessageReceiver messageReceiver, final UserChatMessage message) {
        this.message = message;
    }

    @Override
    public final void onActionDoneEnd() {
        NotificationCenter.getInstance().notify("FriendsListUpdated");
        RelationsApi.buildFriendshipWithUser(message.senderName, message.sendTime);
    }
}

/*
 * Base of the message caches: three string-keyed lookup maps, plus ownerId read from ImSession
 * when the cache is built. A cache therefore keeps the user id that was current at construction,
 * even if the session user changes later.
 */
package app.im.data.base;

import app.session.ImSession;

import java.util.HashMap;

/**
 * In-memory messages of the session user that built the cache: sent messages by local id and by
 * "peer_msgId", received messages by "peer_msgId". A null value counts as a miss.
 */
public class ChatMessageCacheBase {
	public long ownerId;
	protected HashMap<String, ChatMessageBase> byLocalId = new HashMap<String, ChatMessageBase>();
	protected HashMap<String, ChatMessageBase> byPeerMsgId = new HashMap<String, ChatMessageBase>();
	protected HashMap<String, ChatMessageBase> receivedByKey = new HashMap<String, ChatMessageBase>();

	public ChatMessageCacheBase() {
		ownerId = ImSession.getInstance().getUserId();
	}
}

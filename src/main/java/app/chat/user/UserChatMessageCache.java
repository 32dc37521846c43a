/*
 * Caches one-to-one chat messages for the logged-in owner in the three indexes of the base class,
 * keyed by peer name rather than uid. A loader returns the cached instance, or builds one, sets
 * the names and ids that locate its file, reads it and caches it whatever the read returns. Every
 * public method first requires a nonzero owner equal to the session user and checks names with
 * Validator before putting them in a key.
 */
package app.chat.user;

import app.session.ImSession;
import app.session.Validator;
import app.im.data.base.ChatMessageCacheBase;
import app.user.info.UserInfoManager;
import app.debug.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

// 将内存中用户聊天消息独立出来, 提供访问接口
public final class UserChatMessageCache extends ChatMessageCacheBase {
	
	/**
	 * The key is the local id alone, so the same local id with two peers shares one entry.
	 * targetName is set before readFromFile because UserChatMessage will not read without it.
	 */
	public final UserChatMessage loadByLocalId(String targetName, long localId) {
		
		if (0 == ownerId) {
			ErrorReporter.report();
			return null;
		}
	
		if (ownerId != ImSession.getInstance().getUserId()) {
			ErrorReporter.report();
			return null;
		}
		
		if (!Validator.isValidName(targetName)) {
			ErrorReporter.report();
			
			return null;
		}
		
		String localIdStr = localId + "";
		UserChatMessage message = (UserChatMessage) byLocalId.get(localIdStr);
		if (message != null) {
			return message;
		}
		
		message = new UserChatMessage();
		message.senderName = ImSession.getInstance().getUserName();
		message.targetName = targetName;
		message.localId = localId;
		message.readFromFile();
		
		byLocalId.put(localIdStr, message);
		
		return message;
	}
	
	public final UserChatMessage loadByPeerAndMsgId(String targetName, long msgId) {
		
		if (0 == ownerId) {
			ErrorReporter.report();
			return null;
		}
	
		if (ownerId != ImSession.getInstance().getUserId()) {
			ErrorReporter.report();
			return null;
		}
		
		if (!Validator.isValidName(targetName)) {
			ErrorReporter.report();
			
			return null;
		}
		
		if (0 == msgId) {
			ErrorReporter.report();
			
			return null;
		}
		
		// The key is peer_msgId, for example peer_300.
		String messageKey = targetName + "_" + msgId;
		UserChatMessage message = (UserChatMessage) byPeerMsgId.get(messageKey);
		if (message != null) {
			return message;
		}
		
		message = new UserChatMessage();
		message.senderName = ImSession.getInstance().getUserName();
		message.targetName = targetName;
		message.msgId = msgId;
		message.readFromFile();
		
		byPeerMsgId.put(messageKey, message);
		
		return message;
	}
	
	/**
	 * Sets up the received side: the peer is the sender and the logged-in user is the target, the
	 * reverse of the two loaders above. The key matches fromJson's, so a message loaded from file
	 * and the same message arriving as JSON share one instance.
	 */
	public final UserChatMessage loadReceived(String peer, long msgId) {
		
		if (0 == ownerId) {
			ErrorReporter.report();
			return null;
		}

		if (ownerId != ImSession.getInstance().getUserId()) {
			ErrorReporter.report();
			return null;
		}
		
		if (!Validator.isValidName(peer)) {
			ErrorReporter.report();
			
			return null;
		}
		
		if (0 == msgId) {
			ErrorReporter.report();
			
			return null;
		}
		
		String messageKey = peer + "_" + msgId;
		UserChatMessage message = (UserChatMessage) receivedByKey.get(messageKey);
		if (message != null) {
			return message;
		}
		
		message = new UserChatMessage();
		message.senderName = peer;
		message.msgId = msgId;
		message.targetName = ImSession.getInstance().getUserName();
		message.received = true;
		message.readFromFile();
		
		receivedByKey.put(messageKey, message);
		
		return message;
	}
	
	// 修复保持 msgid 与 localid 映射
	public final void rekeyMessage(UserChatMessage message) {
		
		if (0 == ownerId) {
			ErrorReporter.report();
			
			return;
		}

		if (ownerId != ImSession.getInstance().getUserId()) {
			ErrorReporter.report();
			
			return;
		}
		
		if (null == message) {
			ErrorReporter.report();
			
			return;
		}
		
		if (message.received) {
			ErrorReporter.report();
			
			return;
		}
		
		if (0 == message.localId) {
			ErrorReporter.report();
			
			return;
		}
		
		if (0 == message.msgId) {
			ErrorReporter.report();
			return;
		}

		if (!Validator.isValidName(message.targetName)) {
			ErrorReporter.report();
			return;
		}
		
		String localIdStr = message.localId + "";
		String msgIdKey = message.targetName + "_" + message.msgId;
		
		byPeerMsgId.put(msgIdKey, message);
		byLocalId.remove(localIdStr);
	}
	
	/**
	 * The sender uid is turned into a name before the key is built, so a sender that
	 * UserInfoManager cannot name validly is rejected without parsing the rest. On a cache miss
	 * the full constructor runs, and its result is cached even when it returned early without
	 * setting valid.
	 */
	public final UserChatMessage fromJson(JSONObject msgJson) {
		
		if (0 == ownerId) {
			
			ErrorReporter.report();
			
			return null;
		}

		if (ownerId != ImSession.getInstance().getUserId()) {
			ErrorReporter.report();
			
			return null;
		}
		
		if (null == msgJson) {
			
			ErrorReporter.report();
			
			return null;
		}

		if (!(msgJson instanceof JSONObject)) {
			ErrorReporter.report();
			
			return null;
		}
		
		long fromuid = 0;
		long msgId = 0;
		
		try {
			fromuid = msgJson.getLong("fromuid");
			msgId = msgJson.getLong("msgid");
		} catch (JSONException e) {
			
			e.printStackTrace();
			
			ErrorReporter.report();
			
			return null;
		}

		if (0 == fromuid) {
			ErrorReporter.report();
			
			return null;
		}
		
		if (0 == msgId) {
			ErrorReporter.report();
			
			return null;
		}
		
		String fromName = UserInfoManager.getInstance().getUserName(fromuid);
		if (!Validator.isValidName(fromName)) {
			ErrorReporter.report();
			
			return null;
		}
		
		String cacheKey = fromName + "_" + msgId;
		UserChatMessage message = (UserChatMessage) receivedByKey.get(cacheKey);
		if (message != null) {
			return message;
		}
		
		message = new UserChatMessage(msgJson);
		receivedByKey.put(cacheKey, message);
		
		return message;
	}
	
	/**
	 * Double-checked lazy creation. volatile lets threads that skip the lock see a fully built
	 * cache.
	 */
	private static volatile UserChatMessageCache instance = null;  
	
	public static UserChatMessageCache getInstance() {
	      
	    if (instance == null) {  
	        synchronized (UserChatMessageCache.class) {
	            if (instance == null) {  
	            	instance = new UserChatMessageCache();  
	            }  
	        }  
	    }  
	      
	    return instance;  
	}  
	
	/**
	 * Always swaps in an empty cache. Any instance already handed out keeps its old contents.
	 */
	public static void resetInstance() {
		
		synchronized (UserChatMessageCache.class) {  
			instance = new UserChatMessageCache();
		}
	}
}

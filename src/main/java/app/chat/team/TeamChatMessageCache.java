/*
 * Keeps one in-memory instance per group-chat message in three indexes inherited from the base
 * class: sent messages by local id, sent messages by team and msgId, and received messages by team
 * and msgId. A loader returns the cached instance if there is one. Otherwise it builds a message,
 * reads it from file and caches it, whatever the read returns. Every public method first requires
 * a nonzero owner equal to the logged-in user, so a cache left over from another user refuses all
 * work until resetInstance replaces it.
 */
package app.chat.team;

import app.session.ImSession;
import app.im.data.base.ChatMessageCacheBase;
import app.debug.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

// 将内存中群聊天消息独立出来, 提供访问接口
public final class TeamChatMessageCache extends ChatMessageCacheBase {
	
	/**
	 * The key is the local id alone, for example "7", so the same local id in two teams would
	 * share one entry.
	 */
	public final TeamChatMessage loadByLocalId(long teamId, long localId) {
		
		if (0 == ownerId) {
			ErrorReporter.report();
			return null;
		}
	
		if (ownerId != ImSession.getInstance().getUserId()) {
			ErrorReporter.report();
			return null;
		}
		
		if (0 == teamId) {
			ErrorReporter.report();
			
			return null;
		}
		
		String localIdStr = localId + "";
		TeamChatMessage message = (TeamChatMessage) byLocalId.get(localIdStr);
		if (message != null) {
			return message;
		}
		
		// Treated as sent by the logged-in user. The team and local id are set before readFromFile
		// because the file name is built from them.
		message = new TeamChatMessage();
		message.senderName = ImSession.getInstance().getUserName();
		message.teamId = teamId;
		message.localId = localId;
		message.readFromFile();
		
		byLocalId.put(localIdStr, message);
		
		return message;
	}
	
	public final TeamChatMessage loadByTeamAndMsgId(long teamId, long msgId) {
		
		if (0 == ownerId) {
			ErrorReporter.report();
			return null;
		}
	
		if (ownerId != ImSession.getInstance().getUserId()) {
			ErrorReporter.report();
			return null;
		}
		
		if (0 == teamId) {
			ErrorReporter.report();
			
			return null;
		}
		
		if (0 == msgId) {
			ErrorReporter.report();
			
			return null;
		}

		// The key joins team and msgId, for example 26_300. Received messages use the same form in
		// a separate map.
		String messageKey = teamId + "_" + msgId;
		TeamChatMessage message = (TeamChatMessage) byPeerMsgId.get(messageKey);
		if (message != null) {
			return message;
		}
		
		message = new TeamChatMessage();
		message.senderName = ImSession.getInstance().getUserName();

		message.teamId = teamId;
		message.msgId = msgId;
		message.readFromFile();
		
		byPeerMsgId.put(messageKey, message);
		
		return message;
	}
	
	public final TeamChatMessage loadReceived(long teamId, long msgId) {
		
		if (0 == ownerId) {
			ErrorReporter.report();
			
			return null;
		}

		if (ownerId != ImSession.getInstance().getUserId()) {
			ErrorReporter.report();
			return null;
		}
		
		if (0 == teamId) {
			ErrorReporter.report();
			return null;
		}

		if (0 == msgId) {
			ErrorReporter.report();
			
			return null;
		}
		
		String messageKey = teamId + "_" + msgId;
		TeamChatMessage message = (TeamChatMessage) receivedByKey.get(messageKey);
		if (message != null) {
			return message;
		}
		
		// received is set before readFromFile because generateLocalFullPath picks the R_ file name
		// from it.
		message = new TeamChatMessage();

		message.teamId = teamId;
		message.msgId = msgId;
		message.received = true;
		message.readFromFile();
		
		receivedByKey.put(messageKey, message);
		
		return message;
	}
	
	// 修复保持 msgid 与 localid 映射
	public final void rekeyMessage(TeamChatMessage message) {
		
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

		if (0 == message.teamId) {
			ErrorReporter.report();
			return;
		}

		String localIdStr = message.localId + "";
		String msgIdKey = message.teamId + "_" + message.msgId;
		
		byPeerMsgId.put(msgIdKey, message);
		byLocalId.put(localIdStr, null);
	}
	
	/**
	 * Reads only the team id and msgId first, so a message that arrives twice is parsed once. The
	 * second arrival gets the existing instance back. Its key matches loadReceived's, so both
	 * paths share one instance, and the full constructor's result is cached even if it returned
	 * early.
	 */
	public final TeamChatMessage fromJson(JSONObject msgJson) {
		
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

		long teamId = 0;
		long msgId = 0;
		
		try {
			
			teamId = msgJson.getLong("toteamid");
			msgId = msgJson.getLong("msgid");
			
		} catch (JSONException e) {
			e.printStackTrace();
			
			ErrorReporter.report();
			
			return null;
		}

		if (0 == teamId) {
			ErrorReporter.report();
			return null;
		}
		
		if (0 == msgId) {
			ErrorReporter.report();
			
			return null;
		}

		String cacheKey = teamId + "_" + msgId;		
		TeamChatMessage message = (TeamChatMessage) receivedByKey.get(cacheKey);
		if (message != null) {

			return message;
		}
		
		message = new TeamChatMessage(msgJson);
		
		receivedByKey.put(cacheKey, message);
		
		return message;
	}
	
	/**
	 * Double-checked lazy creation. volatile lets threads that skip the lock see a fully built
	 * cache.
	 */
	private static volatile TeamChatMessageCache instance = null;  
	
	public static TeamChatMessageCache getInstance() {
	      
	    if (instance == null) {  
	        synchronized (TeamChatMessageCache.class) {
	            if (instance == null) {  
	            	instance = new TeamChatMessageCache();  
	            }  
	        }  
	    }  
	      
	    return instance;  
	}  
	
	/**
	 * Always replaces the instance and drops every cached message. Callers that kept the old
	 * instance go on using it.
	 */
	public static void resetInstance() {
		
		synchronized (TeamChatMessageCache.class) {  
			instance = new TeamChatMessageCache();
		}
	}
}

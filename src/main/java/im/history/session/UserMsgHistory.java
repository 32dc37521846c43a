/*
 * Base for a per-peer history: an ordered list of string keys, newest at index 0, each naming a
 * message in UserChatMessageCache. Received messages are keyed "R_" plus server id, sent ones "S_"
 * plus server id, and unsent ones by bare local id until markMessageSent rewrites them.
 */
package im.history.session;

import app.storage.PersistentModel;
import app.session.ImSession;
import app.chat.user.UserChatMessage;
import app.chat.user.UserChatMessageCache;
import app.debug.ErrorReporter;

import java.util.ArrayList;

//用户消息历史，用户对话框使用或自定义消息
public class UserMsgHistory extends PersistentModel
{
	public long uid;
	public String userKey;
	public ArrayList<String> messageKeys;
	// unread messages: raised per received message, cleared when marked read
	public long count;
	
	public UserMsgHistory()
	{
		this.userKey = "";
		this.messageKeys = new ArrayList<String>();
		
		this.mLevel = 2;
		
		// uid is taken from the session at construction; HistoryManager compares it with the
		// current user on each lookup.
		this.uid = ImSession.getInstance().getUserId();
		
		this.addDirectory("IUM"); //IMUserMsg
		this.addDecryptedDirectory("IMUserMsg");
	}
	
	public final void addReceivedMessage(long imMsgId)
	{
		this.messageKeys.add(0, "R_" + imMsgId);
	}
	
	public final void addMessageId(long imMsgId)
	{
		this.messageKeys.add(0, Long.toString(imMsgId));
	}
	
	public final void markMessageSent(UserChatMessage message)
	{
		if (message.localId == 0)
		{
			ErrorReporter.report();
			return;
		}
		
		if (message.msgId == 0)
		{
			ErrorReporter.report();
			return;
		}
		
		// Searches from the oldest key for the bare local id and rewrites it in place, keeping its
		// position; e.g. ["R_9","42"] with localId 42 and msgId 7 becomes ["R_9","S_7"]. With no
		// match, the sent key is prepended as newest.
		for (int i = this.messageKeys.size() - 1; i >= 0; --i)
		{
			String s = this.messageKeys.get(i);
			
			if (!s.startsWith("R_") && !s.startsWith("S_"))
			{
				if (Long.parseLong(s) == message.localId)
				{
					this.messageKeys.remove(i);
					this.messageKeys.add(i, "S_" + message.msgId);
					return;
				}
			}
		}
		
		this.messageKeys.add(0, "S_" + message.msgId);
	}
	
	private void replaceMessageId(long oldLocalId, long newLocalId)
	{
		for (int i = this.messageKeys.size() - 1; i >= 0; --i)
		{
			String s = this.messageKeys.get(i);
			
			if (!s.startsWith("R_") && !s.startsWith("S_"))
			{
				if (Long.parseLong(s) == oldLocalId)
				{
					this.messageKeys.remove(i);
					this.messageKeys.add(i, "S_" + newLocalId);
					return;
				}
			}
		}
		
		this.messageKeys.add(0, "S_" + newLocalId);
	}
	
	public final String getNewMsgNotificationKey()
	{
		if (this.userKey.length() == 0)
		{
			ErrorReporter.report();
			return "";
		}
		
		return "newMsgNotificationKey:" + this.userKey;
	}
	
	public final UserChatMessage getMessageAt(int index)
	{
		if (index >= this.messageKeys.size())
		{
			ErrorReporter.report();
			return null;
		}
		
		String key = this.messageKeys.get(index);
		
		// The prefix picks the lookup: R_ loads a received message, S_ a sent one by server id,
		// and a bare key by local id; a stored id of 0 is reported and yields null.
		if (key.startsWith("R_"))
		{
			String s = key.substring(2);
			long remoteId = Long.parseLong(s);
			
			if (remoteId == 0)
			{
				ErrorReporter.report();
				return null;
			}
			
			return UserChatMessageCache.getInstance().loadReceived(this.userKey, remoteId);
		}
		else if (key.startsWith("S_"))
		{
			String s = key.substring(2);
			long remoteId = Long.parseLong(s);
			
			if (remoteId == 0)
			{
				ErrorReporter.report();
				return null;
			}
			
			return UserChatMessageCache.getInstance().loadByPeerAndMsgId(this.userKey, remoteId);
		}
		else
		{
			long localId = Long.parseLong(key);
			
			if (localId == 0)
			{
				ErrorReporter.report();
				return null;
			}
			
			return UserChatMessageCache.getInstance().loadByLocalId(this.userKey, localId);
		}
	}
	
	public final int getSize()
	{
		return this.messageKeys.size();
	}
	
	private int indexOfMessage(UserChatMessage message)
	{
		// Rebuilds the key that the add methods stored: received messages by server id, sent ones
		// by S_ key once they have a server id, and by local id before that.
		if (message.received)
        {
            return this.messageKeys.indexOf("R_" + message.msgId);
        }
        else if (message.msgId != 0)
        {
            return this.messageKeys.indexOf("S_" + message.msgId);
        }
        else
        {
            return this.messageKeys.indexOf(Long.toString(message.localId));
        }
	    
	}
}

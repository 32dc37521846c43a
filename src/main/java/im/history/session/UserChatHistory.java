/*
 * Chat history for one peer, stored under the user id and a directory derived from the peer key.
 */
package im.history.session;

import app.storage.ChatIdUtil;
import app.debug.ErrorReporter;

//聊天消息历史
public final class UserChatHistory extends UserMsgHistory
{
	@Override
	public boolean generateLocalFullPath()
	{
		// uid 0 means there was no session user, so no path is built and nothing is reported; an
		// empty key, by contrast, is reported.
		if (this.uid == 0)
		{
			return false;
		}
		
		if (this.userKey.length() == 0)
		{
			ErrorReporter.report();
			return false;
		}
		
		this.setDirectory(Long.toHexString(this.uid), 1);
		this.setDecryptedDirectory(Long.toString(this.uid), 1);
		this.setDirectory(ChatIdUtil.toDirectoryName(this.userKey), 2);
		this.setDecryptedDirectory(this.userKey, 2);
		this.mLocalFileName = "IUCMH"; //IMUserChatMsgHistory
		this.mDecryptedLocalFileName = "IMUserChatMsgHistory";
		
		return true;
	}
	
	public void removeMessageId(long msgId)
    {
        if(msgId == 0)
        {
            ErrorReporter.report();
            return;
        }
        // Scans from the oldest end and removes only an unprefixed key, the local id of an unsent
        // message; R_ and S_ keys never match.
        for (int i = this.messageKeys.size() - 1; i >= 0; --i)
        {
        	String s = this.messageKeys.get(i);
            if (!(s instanceof String))
            {
                ErrorReporter.report();
                return;
            }
            
            if (!s.startsWith("R_") && !s.startsWith("S_"))
            {
                if (s.equals(Long.toString(msgId)))
                {
                    this.messageKeys.remove(i);
                    return;
                }
            }
        }
    }
}

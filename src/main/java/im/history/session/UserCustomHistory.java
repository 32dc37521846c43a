/*
 * Custom-message history for one peer, laid out in the same per-peer directories as the chat
 * history but under its own file name, so both can sit side by side.
 */
package im.history.session;

import app.storage.ChatIdUtil;
import app.debug.ErrorReporter;

//自定义消息历史
public final class UserCustomHistory extends UserMsgHistory
{
	@Override
	public boolean generateLocalFullPath()
	{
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
		
		this.mLocalFileName = "IUCUMH"; //IMUserCustomMsgHistory
		this.mDecryptedLocalFileName = "IMUserCustomMsgHistory";
		
		return true;
	}
}

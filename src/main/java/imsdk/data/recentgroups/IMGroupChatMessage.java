/*
 * Read-only view of one group chat message, captured from the static
 * TeamChatMessage.creatingInstance at construction, so it must be built while that static is set.
 * Getters report through ErrorReporter and return "", 0 or false when nothing was captured, and
 * otherwise read one field of the captured message.
 */
package imsdk.data.recentgroups;

import app.debug.ErrorReporter;
import app.chat.team.TeamChatMessage;

/**
 * 群聊消息。
 * 一条群聊消息。
 * */
public final class IMGroupChatMessage
{
	private TeamChatMessage mTeamMsg;
	
	/** 错误状态。
	 * 
	 * 发送消息失败
	 * */
	public static final int FAILURE = -1;
	
	/** 成功状态。
	 * 
	 * 消息正常状态
	 * */
	public static final int SUCCESS = 0;
	
	/** 发送或接收状态。
	 * 
	 * 正在发送或接收消息中
	 * */
	public static final int SENDING_OR_RECVING = 1;
	
	public IMGroupChatMessage()
	{
		if(TeamChatMessage.creatingInstance == null)
		{
			ErrorReporter.report();
			return;
		}
		
		mTeamMsg = TeamChatMessage.creatingInstance;
	}
	
	public final String getFromCustomUserID()
	{
		if(mTeamMsg == null)
		{
			ErrorReporter.report();
			return "";
		}
		
		return mTeamMsg.senderName;
	}
	
	public final String getGroupID()
	{
		if(mTeamMsg == null)
		{
			ErrorReporter.report();
			return "";
		}
		
		// The numeric team id is rendered as unsigned lowercase hex without padding: teamId 255
		// gives "ff", and -1 gives "ffffffffffffffff".
		return Long.toHexString(mTeamMsg.teamId);
	}
	
	public final String getText()
	{
		if(mTeamMsg == null)
		{
			ErrorReporter.report();
			return "";
		}
		
		// Unlike the point-to-point message, no type-specific label is substituted here; content
		// is returned as stored.
		return mTeamMsg.content;
	}
	
	public final long getClientSendTime()
	{
		if(mTeamMsg == null)
		{
			ErrorReporter.report();
			return 0;
		}
		
		return mTeamMsg.sendTime;
	}
	
	public final long getServerSendTime()
	{
		if(mTeamMsg == null)
		{
			ErrorReporter.report();
			return 0;
		}
		
		// Returns the same sendTime as getClientSendTime; no separate server time is read.
		return mTeamMsg.sendTime;
	}
	
	/** 获取群聊消息的状态。
	 * <p>
	 * 获取群聊消息的状态，可能是 {@link #SUCCESS} ，{@link #SENDING_OR_RECVING SENDING_OR_RECVING} 或者 {@link #FAILURE}
	 * </p>
	 * */
	public final int getStatus() 
	{
		if(mTeamMsg == null)
		{
			ErrorReporter.report();
			return 0;
		}
		
		return mTeamMsg.fileStatus;
	}

	public final boolean isReceivedMessage() 
	{
		if(mTeamMsg == null)
		{
			ErrorReporter.report();
			return false;
		}
		
		return mTeamMsg.received;
	}
}

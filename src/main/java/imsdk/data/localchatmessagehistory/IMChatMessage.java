/*
 * Read-only view of one point-to-point chat message: the constructor captures whatever
 * UserChatMessage is published in the static UserChatMessage.creatingInstance, so it must run
 * while that static is set. Each getter reports through ErrorReporter and falls back to "", 0 or
 * false when nothing was captured, and otherwise reads one field of the captured message.
 */
package imsdk.data.localchatmessagehistory;

import app.debug.ErrorReporter;
import app.chat.user.UserChatMessage;

/**
 * 聊天消息。
 * 一条点对点聊天消息。
 * */
public final class IMChatMessage
{
	private UserChatMessage mUserMsg;
	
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
	
	public IMChatMessage()
	{
		if(UserChatMessage.creatingInstance == null)
		{
			ErrorReporter.report();
			return;
		}
		
		mUserMsg = UserChatMessage.creatingInstance;
	}
	
	public final String getFromCustomUserID()
	{
		if(mUserMsg == null)
		{
			ErrorReporter.report();
			return "";
		}
		
		return mUserMsg.senderName;
	}
	
	public final String getToCustomUserID()
	{
		if(mUserMsg == null)
		{
			ErrorReporter.report();
			return "";
		}
		
		return mUserMsg.targetName;
	}
	
	public final String getText()
	{
		if(mUserMsg == null)
		{
			ErrorReporter.report();
			return "";
		}
		
		// Audio and photo messages return fixed labels instead of their content; any other type,
		// including a null msgType, returns the stored content.
		if(mUserMsg.msgType == UserChatMessage.UserMessageType.Audio)
			return "语音消息";
		else if(mUserMsg.msgType == UserChatMessage.UserMessageType.Photo)
			return "图片消息";
		else
			return mUserMsg.content;
	}
	
	public final long getClientSendTime()
	{
		if(mUserMsg == null)
		{
			ErrorReporter.report();
			return 0;
		}
		
		return mUserMsg.sendTime;
	}
	
	public final long getServerSendTime()
	{
		if(mUserMsg == null)
		{
			ErrorReporter.report();
			return 0;
		}
		
		// Reads the same sendTime field as getClientSendTime, so both times are always equal.
		return mUserMsg.sendTime;
	}
	
	/** 获取聊天消息的状态。
	 * <p>
	 * 获取聊天消息的状态，可能是 {@link #SUCCESS} ，{@link #SENDING_OR_RECVING SENDING_OR_RECVING} 或者 {@link #FAILURE}
	 * </p>
	 * */
	public final int getState()
	{
		if(mUserMsg == null)
		{
			ErrorReporter.report();
			return 0;
		}
		
		return mUserMsg.fileStatus;
	}
	
	public final boolean isReceivedMessage()
	{
		if(mUserMsg == null)
		{
			ErrorReporter.report();
			return false;
		}
		
		return mUserMsg.received;
	}
}

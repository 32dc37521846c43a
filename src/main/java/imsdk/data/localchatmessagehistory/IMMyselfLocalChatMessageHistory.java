package imsdk.data.localchatmessagehistory;

import app.api.ChatMessageApi;

/**
 * 聊天历史管理。
 * 本地聊天历史管理，用于读取或删除点对点聊天消息
 * */
public final class IMMyselfLocalChatMessageHistory
{
	/** 获取本地聊天历史消息。
	 * <p>
	 * 根据聊天对方ID（ 用户自定义ID ）与 消息索引，在本地获取消息。
	 * <br />如果聊天对方ID不存在或者消息索引不存在或者获取失败，则返回null.
	 * </p>
	 * */
	public static IMChatMessage getChatMessage(String customUserID, int index)
	{
		// This only forwards to ChatMessageApi. Nothing is checked here, so any null result comes
		// from there.
		return ChatMessageApi.getMessage(customUserID, index);
	}
	
	/** 获取本地最后一条聊天消息。
	 * <p>
	 * 根据聊天对方ID（ 用户自定义ID ），在本地获取最后一条聊天消息
	 * <br />如果聊天对方ID不存在或者消息索引不存在或者获取失败，则返回null.
	 * </p>
	 * */
	public static IMChatMessage getLastChatMessage(String customUserID)
	{
		return ChatMessageApi.getFirstMessage(customUserID);
	}
	
	/** 获取本地聊天消息数目。
	 * <p>
	 * 当前本地聊天消息数目
	 * <br />如果失败，会返回0。
	 * </p>
	 * */
	public static long getChatMessageCount(String customUserID)
	{
		// The count is a long. A failed lookup gives 0, the same as an empty history.
		return ChatMessageApi.getMessageCount(customUserID);
	}
	
	/** 删除所有本地聊天消息
	 * <p>
	 * 根据要清除消息的人的ID（ 用户自定义ID ），删除所有本地聊天历史消息
	 * </p>
	 * */
	public static void removeAllChatMessage(String customUserID)
	{
		// Clears the history for this one peer ID only.
		ChatMessageApi.deleteHistory(customUserID);
	}
	
	/** 获取最后的错误提示
	 * */
	public static String getLastError()
	{
		return ChatMessageApi.getLastError();
	}
}

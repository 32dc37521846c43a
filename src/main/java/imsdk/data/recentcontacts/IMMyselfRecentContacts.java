package imsdk.data.recentcontacts;

import app.api.ConversationListApi;

import imsdk.data.IMSDK;

import java.util.ArrayList;

/**
 * 最近的联系人管理。
 * 管理最近联系的人
 * */
public final class IMMyselfRecentContacts
{
	/** 获取最近的联系的人的自定义用户名集合。
	 * <p>
	 * 获取所有最近的联系的人的自定义用户名集合
	 * <br />失败返回null
	 * </p>
	 * */
	public static ArrayList getUsersList()
	{
		// The list is a raw ArrayList, so element types are not checked by the compiler. Cast each
		// element to the type documented above.
		return ConversationListApi.getConversationIds();
	}
	
	/** 根据索引获得最近的联系的人。
	 * <p>
	 * 根据索引获得最近的联系的人
	 * <br />返回该用户的UserServerID，若索引越界，则返回null
	 * </p>
	 * */
    public static String getUser(int index)
    {
    	// The index refers to the order of getUsersList. An out-of-range index gives null rather
    	// than an exception.
    	return ConversationListApi.getConversationIdAt(index);
    }
    
    /** 根据用户自定义id从最近的联系人中删除该用户
     * <p>
     * 根据用户自定义id从最近的联系人中删除该用户
     * <br />如果当前用户存在返回true，如果失败或者当前用户不存在返回false
     * </p>
     * */
    public static boolean removeUser(String customUserID)
    {
    	return ConversationListApi.hasConversation(customUserID);
    }
	
    /** 设置最近的联系人变化的监听器。
	 * 当最近的联系人有变化时被调用。
	 * */
    public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
    	// A single listener is set here. There is no add/remove pair as in IMSDKMainPhoto.
    	ConversationListApi.setDataChangedListener(listener);
	}
    
    /** 获取所有的最近的联系人的未读消息数目。
     * <p>
     * 获取所有的最近的联系人的未读消息数目
     * <br />若失败，返回0
     * </p>
     * */
    public static long getUnreadChatMessageCount()
    {
    	// This is the total across all recent contacts. The per-contact count is the overload that
    	// takes customUserID.
    	return ConversationListApi.getTotalCount();
    }
    
    /** 清除所有的最近的联系人的未读消息数目，即标志为已读。
     * <p>
     * 清除所有的最近的联系人的未读消息数目，即标志为已读
     * <br />若失败， 返回false
     * </p>
     * */
    public static boolean clearUnreadChatMessage()
    {
    	// Marks every contact's messages as read at once. A false result means failure.
    	return ConversationListApi.clearAll();
    }
    
    /** 获取特定朋友的未读消息数目。
     * <p>
     * 获取特定朋友的未读消息数目
     * <br />若失败，返回0
     * </p>
     * */
    public static long getUnreadChatMessageCount(String customUserID)
    {
    	return ConversationListApi.getConversationCount(customUserID);
    }
    
    /** 清除特定朋友的未读消息数目，即标志为已读。
     * <p>
     * 清除特定朋友的未读消息数目，即标志为已读
     * <br />若失败，返回false
     * </p>
     * */
    public static boolean clearUnreadChatMessage(String customUserID)
    {
    	return ConversationListApi.clearConversation(customUserID);
    }
    
    /** 获取最后的错误提示
     * */
    public static String getLastError()
    {
    	return ConversationListApi.getLastError();
    }
}

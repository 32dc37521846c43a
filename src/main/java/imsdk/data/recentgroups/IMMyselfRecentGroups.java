package imsdk.data.recentgroups;

import app.api.GroupChatApi;
import app.storage.PersistentModel;

import imsdk.data.IMSDK;

import java.util.ArrayList;

/**
 * 加入的群组管理。
 * 管理最近的群组
 * */
public final class IMMyselfRecentGroups extends PersistentModel
{
	/** 获取群组的id的集合。
	 * <p>
	 * 获取群组的id的集合
	 * <br />若失败，返回null
	 * </p>
	 * */
	public static ArrayList getGroupsList()
	{
		// The list is a raw ArrayList of group IDs, so elements need a cast. Null means failure.
		return GroupChatApi.getConversationIds();
	}
	
	/** 根据群ID从最近的群组中删除该群
     * <p>
     * 根据群ID从最近的群组中删除该群
     * <br />如果当前群存在返回true，如果失败或者当前群不存在返回false
     * </p>
     * */
    public static boolean removeGroup(String groupID)
    {
    	return GroupChatApi.hasGroup(groupID);
    }
	
    /** 设置群列表变化的监听器。
	 * */
    public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
    	GroupChatApi.setDataChangedListener(listener);
	}
    
    /** 获取群聊消息数目。
     * <p>
     * 获取群聊消息数目
     * <br />若失败，返回0
     * </p>
     * */
    public static int getChatMessageCount(String groupID)
    {
    	// This count is an int, while the unread counts below are long.
    	return GroupChatApi.getGroupCount(groupID);
    }
    
    /** 获取群聊消息。
     * <p>
     * 获取群聊消息
     * <br />若失败，返回null
     * </p>
     * */
    public static IMGroupChatMessage getGroupChatMessage(String groupID, int index)
    {
    	// Null means the group or index was not found, or the lookup failed.
    	return GroupChatApi.getGroupMessage(groupID, index);
    }
    
    /** 获取所有的群未读消息数目。
     * <p>
     * 获取所有群的未读消息数目
     * <br />若失败，返回0
     * </p>
     * */
    public static long getUnreadChatMessageCount()
    {
    	// This is the unread total over all groups. Clearing one group is done with the overload
    	// that takes groupID.
    	return GroupChatApi.getTotalCount();
    }
    
    /** 清除所有的群的未读消息数目，即标志为已读。
     * <p>
     * 清除所有的群的未读消息数目，即标志为已读
     * <br />若失败，返回false
     * </p>
     * */
    public static boolean clearUnreadChatMessage()
    {
    	return GroupChatApi.clearAll();
    }
    
    /** 清除特定群的未读消息数目，即标志为已读。
     * <p>
     * 清除特定群的未读消息数目，即标志为已读
     * <br />若失败，返回false
     * </p>
     * */
    public static boolean clearUnreadChatMessage(String groupID)
    {
    	return GroupChatApi.clearGroup(groupID);
    }
    
    /** 获取最后的错误提示
     * */
    public static String getLastError()
    {
    	return GroupChatApi.getLastError();
    }
}

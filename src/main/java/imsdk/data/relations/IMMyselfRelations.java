/*
 * Static facade over RelationsApi for the current user's friends list and blacklist: every method
 * forwards its arguments unchanged and returns RelationsApi's result, and the class itself holds
 * no state. Listeners registered here receive initialization, list-change and friend-request
 * events. The list queries are documented as usable once initialization has succeeded, which
 * isInitialized or the initialized listener reports.
 */
package imsdk.data.relations;

import app.im.session.api.RelationsApi;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.util.ArrayList;

/**
 * 管理当前登录用户的关系。
 * 管理当前登录用户的关系列表
 * */
public final class IMMyselfRelations
{
	/** 查询当前登录用户的好友关系和黑名单关系是否已经获取成功，可以供访问。
	 * */
	public static boolean isInitialized()
	{
		// Nothing is cached here, so each call asks RelationsApi afresh.
		return RelationsApi.isInitialized();
	}
	
	/** 设置当前登录用户的好友关系和黑名单关系的初始化完成监听器。
	 * */
    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
    {
    	RelationsApi.setInitializedListener(listener);
    }
    
    /** 设置好友变化的监听器。
	 * 当好友有变化时被调用。
	 * */
    public static void setOnFriendsListDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
    	// Friends-only change listener; the blacklist and combined setters below register
    	// separately, and how these registrations interact is decided inside RelationsApi.
    	RelationsApi.setFriendsListDataChangedListener(listener);
	}
    
    /** 设置黑名单变化的监听器。
	 * 当黑名单有变化时被调用。
	 * */
    public static void setOnBlacklistDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
    	RelationsApi.setBlacklistDataChangedListener(listener);
	}
    
    /** 设置好友以及黑名单变化的监听器。
	 * 当好友以及黑名单有变化时被调用。
	 * */
    public static void setOnDataChangedListener(IMSDK.OnDataChangedListener onDataChangedListener)
    {
    	RelationsApi.setDataChangedListener(onDataChangedListener);
    }
    
    /** 设置好友关系的监听器。
	 * 当好友请求，拒绝以及同意好友申请，建立关系时被调用。
	 * */
    public static void setOnRelationsEventListener(OnRelationsEventListener listener)
    {
    	// The given listener receives the initialization, incoming request, agreement, rejection
    	// and new-friendship callbacks declared below.
    	RelationsApi.setRelationsEventListener(listener);
    }
    
	/** 获取当前登录用户的好友列表。
	 * <p>
	 * 获取当前登录用户的好友列表
	 * <br />返回该用户的好友列表，失败返回null
	 * </p>
	 * */
	public static ArrayList getFriendsList()
	{
		// RelationsApi's list is handed back as is; the element type is unchecked because a raw
		// ArrayList is passed through.
		return RelationsApi.getFriendsList();
	}
	
	/** 获取当前登录用户的黑名单列表。
     * <p>
     * 获取当前登录用户的黑名单列表
     * <br />返回该用户的黑名单列表，失败返回null
     * </p>
     * */
    public static ArrayList getBlacklist()
    {
    	return RelationsApi.getBlacklist();
    }
    
    /** 判断用户是否在好友列表中
     * <p>
     * 判断用户是否在好友列表中
     * <br />若存在存在当前用户于好友列表中，返回true，不存在则返回false
     * </p>
     * */
    public static boolean isMyFriend(String customUserID)
    {
    	// Membership is decided by RelationsApi using the custom user ID exactly as passed, with
    	// no trimming or validation here.
    	return RelationsApi.isMyFriend(customUserID);
    }
    
    /** 判断用户是否在黑名单列表中
     * */
    public static boolean isMyBlacklistUser(String customUserID)
    {
    	return RelationsApi.isMyBlacklistUser(customUserID);
    }
    
    /** 发送好友请求
     * <p>
     * 发送好友请求
     * </p>
     * */
    public static long sendFriendRequest(String customUserID, String sessionId, long timeoutSeconds, IMMyself.OnActionListener onActionListener)
    {
    	// The timeout in seconds, the sessionId and the listener go through unchanged; the long
    	// returned is RelationsApi's value, so its meaning and any failure value are defined
    	// there.
    	return RelationsApi.sendFriendRequest(customUserID, sessionId, timeoutSeconds, onActionListener);
    }
    
    /** 同意好友请求
     * <p>
     * 同意好友请求
     * </p>
     * */
    public static long agreeToFriendRequest(String customUserID, long timeoutSeconds, IMMyself.OnActionListener onActionListener)
    {
    	// Unlike sending and rejecting, agreeing carries no sessionId, so this call passes only
    	// the peer ID to identify the request.
    	return RelationsApi.agreeToFriendRequest(customUserID, timeoutSeconds, onActionListener);
    }
    
    /** 拒绝好友请求
     * <p>
     * 拒绝好友请求
     * </p>
     * */
    public static long rejectToFriendRequest(String customUserID, String sessionId, long timeoutSeconds, IMMyself.OnActionListener onActionListener)
    {
    	// Forwards to RelationsApi.rejectFriendRequest with the sessionId passed unchanged.
    	return RelationsApi.rejectFriendRequest(customUserID, sessionId, timeoutSeconds, onActionListener);
    }
    
    /** 将好友从列表中移除
     * <p>
     * 将好友从列表中移除
     * </p>
     * */
    public static long removeUserFromFriendsList(String customUserID, long timeoutSeconds, IMMyself.OnActionListener onActionListener)
    {
    	// Like the other actions here, returns RelationsApi's long value and hands the timeout and
    	// listener over unchanged.
    	return RelationsApi.removeFriend(customUserID, timeoutSeconds, onActionListener);
    }
    
    /** 将特定好友移入黑名单。
     * <p>
     * 将特定好友移入黑名单
     * </p>
     * */
    public static long moveUserToBlacklist(String customUserID, long timeoutSeconds, IMMyself.OnActionListener onActionListener)
    {
    	return RelationsApi.moveToBlacklist(customUserID, timeoutSeconds, onActionListener);
    }
    
    /** 将特定用户从黑名单中移除
     * <p>
     * 将特定用户从黑名单中移除
     * </p>
     * */
    public static long removeUserFromBlacklist(String customUserID, long timeoutSeconds, IMMyself.OnActionListener onActionListener)
    {
    	// Takes the same timeout and listener arguments as its counterpart moveUserToBlacklist.
    	return RelationsApi.removeFromBlacklist(customUserID, timeoutSeconds, onActionListener);
    }
	
    /** 获取最后的错误提示
     * */
    public static String getLastError()
    {
    	// Text of the last RelationsApi error; this class records none of its own.
    	return RelationsApi.getLastError();
    }
    
	/** 好友关系事件的监听器
	 * */
	public interface OnRelationsEventListener
	{
		/** 获取用户关系成功
		 * */
		public void onInitialized();
		
		/** 发送好友请求的回调。
		 * 可以通过{@link IMMyselfRelations#setOnRelationsEventListener(OnRelationsEventListener)}设置。
		 * @param customUserID 好友的ID
		 * @param sessionId 唯一识别ID
		 * @param timestamp 发送好友请求的时间戳
		 * */
		public void onReceiveFriendRequest(String customUserID, String sessionId, long timestamp);
		
		/** 接收到同意好友请求的回调。
		 * 可以通过{@link IMMyselfRelations#setOnRelationsEventListener(OnRelationsEventListener)}设置。
		 * @param customUserID 好友的ID
		 * @param timestamp 发送同意的时间戳
		 * */
		public void onReceiveAgreeToFriendRequest(String customUserID, long timestamp);
		
		/** 接收到拒绝好友请求的回调。
		 * 可以通过{@link IMMyselfRelations#setOnRelationsEventListener(OnRelationsEventListener)}设置。
		 * @param customUserID 好友的ID
		 * @param sessionId 唯一识别ID
		 * @param timestamp 发送拒绝的时间戳
		 * */
		public void onReceiveRejectToFriendRequest(String customUserID, String sessionId, long timestamp);
		
		/** 建立好友关系的回调。
		 * 可以通过{@link IMMyselfRelations#setOnRelationsEventListener(OnRelationsEventListener)}设置。
		 * @param customUserID 好友的ID
		 * @param timestamp 建立好友关系的时间戳
		 * */
		public void onBuildFriendshipWithUser(String customUserID, long timestamp);
	}
}

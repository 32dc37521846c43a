package imsdk.data.mainphoto;

import app.im.session.api.MainPhotoRequestApi;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMSDK;

/**
 * 管理其他用户的头像。
 * 管理其他用户的头像
 * */
public final class IMSDKMainPhoto
{
	/** 设置头像变化的监听器。
	 * */
	public static void addOnDataChangedListener(String serverID, IMSDK.OnDataChangedListener listener)
	{
		// Listeners are added per serverID. Several may be registered, unlike the single-listener
		// setters elsewhere.
		MainPhotoRequestApi.addDataChangedListener(serverID, listener);
	}
	
	/** 移除头像变化的监听器。
	 * */
	public static void removeOnDataChangedListener(IMSDK.OnDataChangedListener listener)
	{
		// Removal takes only the listener, not the serverID it was added with.
		MainPhotoRequestApi.removeDataChangedListener(listener);
	}
	
	/** 获取其他用户原始尺寸的头像。
	 * <p>
	 * 获取其他用户原始尺寸的头像
	 * <br />其中要通过hash值来判断是否是最新的头像；返回0代表程序错误；否则返回请求ID
	 * </p>
	 * */
	public static long request(String serverID, long hash, OnBitmapRequestProgressListener listener)
	{
		// The returned request ID is the only handle to this request. Its outcome arrives through
		// onProgress, then onSuccess or onFailure, on the listener given here.
		return MainPhotoRequestApi.requestMainPhoto(serverID, hash, listener);
	}
	
	/** 获取其他用户特定尺寸大小的头像。
	 * <p>
	 * 获取其他用户特定尺寸大小的头像
	 * <br />返回0代表程序错误；否则返回请求ID
	 * </p>
	 * */
	public static long request(String serverID, int width, int height, OnBitmapRequestProgressListener listener)
	{
		// The sized request takes no hash, so callers cannot pass a cache check value for it as
		// they can for the full-size request.
		return MainPhotoRequestApi.requestScaledMainPhoto(serverID, width, height, listener);
	}
	
    /** 获取其他用户在本地缓存中的头像的路径。
     * <p>
     * 获取其他用户在本地缓存中的头像的路径
     * <br />失败返回null
     * </p>
     * */
    public static Uri getLocalUri(String serverID)
    {
    	// This and the other local getters read the cache only. Call request first if the photo
    	// may not be cached yet.
    	return MainPhotoRequestApi.getMainPhotoUri(serverID);
    }
    
    /** 获取其他用户在本地缓存中的头像的buffer。
     * <p>
     * 获取其他用户在本地缓存中的头像的buffer
     * <br />失败返回null
     * </p>
     * */
    public static byte[] getLocalBuffer(String serverID)
    {
    	return MainPhotoRequestApi.getMainPhotoBytes(serverID);
    }
    
    /** 获取其他用户在本地缓存中大小特定的头像的路径。
     * <p>
     * 获取其他用户在本地缓存中大小特定的头像的路径
     * <br />失败返回null
     * </p>
     * */
    public static Uri getLocalUri(String serverID, int width, int height)
    {
    	return MainPhotoRequestApi.getScaledMainPhotoUri(serverID, width, height);
    }
    
    /** 获取其他用户在本地缓存中大小特定的头像的buffer。
     * <p>
     * 获取其他用户在本地缓存中大小特定的头像的buffer
     * <br />失败返回null
     * </p>
     * */
    public static byte[] getLocalBuffer(String serverID, int width, int height)
    {
    	return MainPhotoRequestApi.getScaledMainPhotoBytes(serverID, width, height);
    }
    
    /** 获取其他用户在本地缓存中的头像。
     * <p>
     * 获取其他用户在本地缓存中的头像
     * <br />失败返回null
     * </p>
     * */
    public static Bitmap get(String serverID)
    {
    	return MainPhotoRequestApi.getMainPhoto(serverID);
    }
    
    /** 获取其他用户在本地缓存中大小特定的头像。
     * <p>
     * 获取其他用户在本地缓存中大小特定的头像
     * <br />失败返回null
     * </p>
     * */
    public static Bitmap get(String serverID,int width, int height)
    {
    	return MainPhotoRequestApi.getScaledMainPhoto(serverID, width, height);
    }
    
    /** 获取最后的错误提示
     * */
    public static String getLastError()
    {
    	return MainPhotoRequestApi.getLastError();
    }
    
	/** 获取头像的监听器
	 * */
	public interface OnBitmapRequestProgressListener
	{
		/** 执行成功
		 * @param bitmap 返回的头像。
		 * @param buffer 头像二进制数据。 
		 * */
		public void onSuccess(Bitmap bitmap, byte[] buffer);
		
		/** 请求进度回调
		 * @param progress 请求进度
		 * */
		public void onProgress(double progress);
		
		/** 执行失败
		 * @param errInfo 返回的错误提示
		 * */
		public void onFailure(String errInfo);
	}
}

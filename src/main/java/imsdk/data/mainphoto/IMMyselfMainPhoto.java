package imsdk.data.mainphoto;

import app.api.MainPhotoApi;

import android.graphics.Bitmap;
import android.net.Uri;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

/**
 * 管理当前登录用户的头像。
 * 管理当前登录用户的头像
 * */
public final class IMMyselfMainPhoto
{
	/** 查询当前登录用户信息是否已经获取成功，可以供访问。
	 * */
	public static boolean isInitialized()
	{
		// Read the getters below only after this returns true. Otherwise register
		// setOnInitializedListener to learn when they become usable.
		return MainPhotoApi.isInitialized();
	}
	
	/** 设置当前登录用户信息模块的初始化完成监听器。
	 * */
    public static void setOnInitializedListener(IMMyself.OnInitializedListener listener)
    {
    	MainPhotoApi.setInitializedListener(listener);
    }
    
    /** 上传当前登录用户的头像。
     * <p>
     * 上传当前登录用户的头像
     * <br />并进行回调：onSuccess表明上传成功；onFailure表明上传失败
     * </p>
     * */
    public static void upload(Bitmap bitmap, IMSDK.OnActionProgressListener listener)
    {
    	// Returns nothing. Success or failure of the upload is known only through the listener
    	// callbacks.
    	MainPhotoApi.uploadMainPhoto(bitmap, listener);
    }
    
    /** 获取当前登录用户在本地缓存中的头像。
     * <p>
     * 获取当前登录用户在本地缓存中的头像
     * <br />失败返回null
     * </p>
     * */
    public static Bitmap get()
    {
    	// Reads the local cache only, with no network call from here. Null means there is no
    	// cached photo or the read failed.
    	return MainPhotoApi.getMainPhoto();
    }
    
    /** 获取当前登录用户在本地缓存中的头像的路径。
     * <p>
     * 获取当前登录用户在本地缓存中的头像的路径
     * <br />失败返回null
     * </p>
     * */
    public static Uri getLocalUri()
    {
    	return MainPhotoApi.getMainPhotoUri();
    }
    
    /** 获取当前登录用户在本地缓存中的头像的BUFFER。
     * <p>
     * 获取当前登录用户在本地缓存中的头像的BUFFER
     * <br />失败返回null
     * </p>
     * */
    public static byte[] getLocalBuffer()
    {
    	return MainPhotoApi.getMainPhotoBytes();
    }
    
    /** 获取当前登录用户在本地缓存中大小特定的头像。
     * <p>
     * 获取当前登录用户在本地缓存中大小特定的头像
     * <br />失败返回null
     * </p>
     * */
    public static Bitmap get(int width, int height)
    {
    	// Width and height are passed on unchanged, with no range check here. The same holds for
    	// the other sized getters.
    	return MainPhotoApi.getScaledMainPhoto(width, height);
    }
    
    /** 获取当前登录用户在本地缓存中大小特定的头像的路径。
     * <p>
     * 获取当前登录用户在本地缓存中大小特定的头像的路径
     * <br />失败返回null
     * </p>
     * */
    public static Uri getLocalUri(int width, int height)
    {
    	return MainPhotoApi.getScaledMainPhotoUri(width, height);
    }
    
    /** 获取当前登录用户在本地缓存中大小特定的头像的buffer。
     * <p>
     * 获取当前登录用户在本地缓存中大小特定的头像的buffer
     * <br />失败返回null
     * </p>
     * */
    public static byte[] getLocalBuffer(int width, int height)
    {
    	return MainPhotoApi.getScaledMainPhotoBytes(width, height);
    }
    
    /** 获取最后的错误提示
     * */
    public static String getLastError()
    {
    	return MainPhotoApi.getMainPhotoPath();
    }
}

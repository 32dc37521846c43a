/*
 * Looks up a user's custom info by custom user id, reading the remark of the locally stored user
 * info.
 */
package imsdk.data.customuserinfo;

import app.user.info.PrivateUserInfo;
import app.user.info.UserInfoManager;

/**
 * 用户的自定义信息。
 * The custom user info known locally for a user, kept as the remark of the user's stored info.
 */
public final class IMSDKCustomUserInfo
{
	/** 获取用户在本地的自定义信息，未知时返回空字符串。
	 * */
	public static String get(String customUserID)
	{
		PrivateUserInfo userInfo = UserInfoManager.getInstance().getUserInfoByName(customUserID);
		if (userInfo == null)
		{
			// An unknown user gives an empty string rather than null, so callers can't tell it
			// apart from an empty remark.
			return "";
		}
		return userInfo.getRemark();
	}
}

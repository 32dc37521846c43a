/*
 * Reads one user's name and position from the stored PrivateUserInfo chosen at construction.
 */
package imsdk.data;

import app.user.info.PrivateUserInfo;
import app.user.info.UserInfoManager;

/**
 * Where a user is. Built by PrivateUserInfo.getLocation, which hands the user id over in
 * PrivateUserInfo.mCurrentUserId; the getters read that user's latest latitude and longitude.
 */
public final class IMUserLocation
{
	private final PrivateUserInfo info;

	public IMUserLocation()
	{
		// The id is read only once, here, so mCurrentUserId must name the user before each
		// construction. Later changes to it never move this object to another user.
		info = UserInfoManager.getInstance().getUserInfo(PrivateUserInfo.mCurrentUserId);
	}

	public String getCustomUserID()
	{
		return info.getUserName();
	}

	public double getLatitude()
	{
		return info.latitude;
	}

	public double getLongitude()
	{
		return info.longitude;
	}
}

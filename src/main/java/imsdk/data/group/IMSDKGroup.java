/*
 * Resolves a hex group id to its IMGroupInfo through TeamInfoManager.
 */
package imsdk.data.group;

import app.storage.ChatIdUtil;
import app.team.info.TeamInfoManager;

/**
 * Looks up groups by group id (the hex form of the team id).
 */
public final class IMSDKGroup
{
	public static IMGroupInfo getGroupInfo(String groupID)
	{
		// A non-hex id becomes team id 0 before the lookup.
		return TeamInfoManager.getInstance().getGroupInfo(ChatIdUtil.getTeamId(groupID));
	}
}

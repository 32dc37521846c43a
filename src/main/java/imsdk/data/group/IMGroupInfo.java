/*
 * Wraps one team id, fixed at construction, and looks its name up again on each call.
 */
package imsdk.data.group;

import app.team.info.TeamInfoManager;

/**
 * A group's info. TeamInfoManager builds one per group and hands the team id over through
 * getPendingGroupId(); its name is read from the team's latest stored info.
 */
public final class IMGroupInfo
{
	private final long teamId;

	public IMGroupInfo()
	{
		// getPendingGroupId must already hold this group's id when the constructor runs.
		teamId = TeamInfoManager.getInstance().getPendingGroupId();
	}

	public String getGroupName()
	{
		return TeamInfoManager.getInstance().getTeamInfo(teamId).teamName;
	}
}

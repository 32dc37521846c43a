/*
 * Lazily creates one shared instance with double-checked locking on a volatile field. It caches
 * PrivateTeamInfo records by team id and IMGroupInfo objects by group id in two HashMaps. On a
 * miss it builds the object and caches it, so later calls with the same id get that same object.
 */
package app.team.info;

import app.debug.ErrorReporter;

import imsdk.data.group.IMGroupInfo;

import java.util.HashMap;

public final class TeamInfoManager {
    private static volatile TeamInfoManager instance;

    public static TeamInfoManager getInstance() {
        if (instance == null) {
            synchronized (TeamInfoManager.class) {
                if (instance == null) {
                    instance = new TeamInfoManager();
                }
            }
        }
        return instance;
    }

    private HashMap teamInfos = new HashMap();
    private HashMap groupInfos = new HashMap();
    private long pendingGroupId = 0;

    public final PrivateTeamInfo getTeamInfo(long teamId) {
        PrivateTeamInfo ret = (PrivateTeamInfo) teamInfos.get(teamId);
        if (ret != null) return ret;
        // The id is assigned before readFromFile because the file name is built from teamId.
        ret = new PrivateTeamInfo();
        ret.teamId = teamId;
        ret.readFromFile();
        teamInfos.put(teamId, ret);
        return ret;
    }

    public final IMGroupInfo getGroupInfo(long groupId) {
        if (groupId == 0) {
            ErrorReporter.error(); return null;
        }
        IMGroupInfo ret = (IMGroupInfo) groupInfos.get(groupId);
        if (ret != null) return ret;
        // the group id is handed to the IMGroupInfo constructor through this field
        pendingGroupId = groupId;
        ret = new IMGroupInfo();
        // The id is cleared right after construction, so getPendingGroupId is non-zero only while
        // an IMGroupInfo constructor runs inside getGroupInfo.
        pendingGroupId = 0;
        groupInfos.put(groupId, ret);
        return ret;
    }

    public final long getPendingGroupId() { return pendingGroupId; }

    private TeamInfoManager() {
    }
}

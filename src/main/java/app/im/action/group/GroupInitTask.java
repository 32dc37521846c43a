/*
 * The caller sets both callbacks, then calls start(), which sends the group-list request with an
 * empty body. Each entry in the reply's "teams" fills and saves its PrivateTeamInfo, then the
 * collected ids replace the session's contact ids.
 */
package app.im.action.group;

import am.sdk.action.TaskCallbacks;
import am.sdk.socket.SocketManager;
import app.im.command.CommandType;
import app.session.ImSession;
import app.team.info.PrivateTeamInfo;
import app.team.info.TeamInfoManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the user's groups at login: stores each team's info (TeamInfoManager, one file per team)
 * and makes the team ids the session's contact ids.
 */
public final class GroupInitTask {
	public TaskCallbacks.FailureCallback failureCallback;
	public TaskCallbacks.DoneCallback doneCallback;

	public void start() {
		SocketManager.getInstance().send(CommandType.IM_CMD_GROUP_LIST, new JSONObject(), 0, new SocketManager.Reply() {
			@Override
			public void onReply(int errno, JSONObject reply) {
				if (errno != 0) {
					failureCallback.onActionFailed(String.valueOf(errno));
					return;
				}
				final ArrayList<Long> teamIds = new ArrayList<Long>();
				try {
					// A missing "teams" or "teamid" fails the task. Teams saved before the bad
					// entry stay saved, but the contact ids are not set.
					final JSONArray teams = reply.getJSONArray("teams");
					for (int i = 0; i < teams.length(); i++) {
						final JSONObject team = teams.getJSONObject(i);
						final long teamId = team.getLong("teamid");
						final PrivateTeamInfo teamInfo = TeamInfoManager.getInstance().getTeamInfo(teamId);
						teamInfo.fillFromJson(team);
						teamInfo.saveFile();
						teamIds.add(teamId);
					}
				} catch (JSONException e) {
					failureCallback.onActionFailed(e.toString());
					return;
				}
				// This runs only after every team is processed, so the contact ids never hold a
				// partial list. An empty array sets an empty list.
				ImSession.getInstance().setContactIds(teamIds);
				doneCallback.onActionDoneEnd();
			}
		});
	}
}

/*
 * execute stores the page size in AroundManager and requests page 0. request sends
 * IM_CMD_AROUND_LIST with page and pageSize. On success it fills AroundManager's parallel name and
 * location lists, advances nextPage and marks ReachEnd when the server sets end. Subclasses reuse
 * request with another page number. A nonzero errno or a malformed reply goes to failureCallback,
 * and success goes to doneCallback.
 */
package am.sdk.action.around;

import am.sdk.action.TaskCallbacks;
import am.sdk.socket.SocketManager;
import app.im.command.CommandType;
import app.session.AroundManager;
import app.user.info.PrivateUserInfo;
import app.user.info.UserInfoManager;

import imsdk.data.around.IMMyselfAround;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refreshes the around list: asks the server for the first page of the users nearest to the
 * current user and puts it into AroundManager in place of the old list.
 */
public class ListTask {
	public TaskCallbacks.FailureCallback failureCallback;
	public TaskCallbacks.DoneCallback doneCallback;
	// seconds, 0 = the socket layer's default
	public long timeout = 0;
	/**
	 * Copied into AroundManager only by execute; LoadMoreTask reuses whatever value was stored
	 * there.
	 */
	public long pageSize = 20;

	public void execute() {
		AroundManager.getInstance().pageSize = pageSize;
		request(0);
	}

	/**
	 * Page 0 replaces the list, later pages are appended. Each user's uid, name and location are
	 * stored in UserInfoManager, so the list's IMUserLocation objects can read them.
	 */
	final void request(final int page) {
		final AroundManager manager = AroundManager.getInstance();
		final JSONObject body = new JSONObject();
		try {
			body.put("page", page);
			body.put("pageSize", manager.pageSize);
		} catch (JSONException e) {
			failed(e.toString());
			return;
		}
		SocketManager.getInstance().send(CommandType.IM_CMD_AROUND_LIST, body, timeout, new SocketManager.Reply() {
			@Override
			public void onReply(int errno, JSONObject reply) {
				if (errno != 0) {
					failed(String.valueOf(errno));
					return;
				}
				try {
					final JSONArray users = reply.getJSONArray("users");
					// Page 0 clears both lists together, so names and locations stay index-aligned
					// with the new result.
					if (page == 0) {
						manager.getAroundNames().clear();
						manager.getAroundInfos().clear();
					}
					for (int i = 0; i < users.length(); i++) {
						final JSONObject user = users.getJSONObject(i);
						final String name = user.getString("customUserId");
						final long uid = user.getLong("uid");
						UserInfoManager.getInstance().putUserId(name, uid);
						final PrivateUserInfo info = UserInfoManager.getInstance().getUserInfo(uid);
						info.latitude = user.getDouble("latitude");
						info.longitude = user.getDouble("longitude");
						manager.getAroundNames().add(name);
						manager.getAroundInfos().add(info.getLocation());
					}
					// Example: after page 0, nextPage is 1, so LoadMoreTask asks for page 1. A
					// parse error midway leaves the users read so far appended and nextPage
					// unchanged.
					manager.nextPage = page + 1;
					// ReachEnd is only ever set here, never cleared.
					if (reply.getBoolean("end")) {
						manager.state = IMMyselfAround.State.ReachEnd;
					}
				} catch (JSONException e) {
					failed(e.toString());
					return;
				}
				doneCallback.onActionDoneEnd();
			}
		});
	}

	private void failed(String reason) {
		failureCallback.onActionFailed(reason);
	}
}

/*
 * Sends text and photos to a group by filling in a GroupSendTask and executing it. Each send first
 * validates its input, then takes the one-per-second slot in SendThrottle, and only then builds
 * the task. The task's done, progress and failure callbacks forward to the optional listener.
 * Every path, refusals included, returns the request time in whole seconds as the local id.
 */
package imsdk.data.group;

import am.im.chat.send.SendThrottle;
import am.sdk.action.TaskCallbacks;
import app.cache.image.ImageCache;
import app.cache.image.ImageEntry;
import app.chat.team.TeamChatMessage;
import app.im.action.group.GroupSendTask;
import app.session.Validator;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the current user's messages to a group. Like the 1:1 sends, at most one message goes out
 * per second; the local id of a message is its request time in seconds, which is returned.
 */
public final class IMMyselfGroup
{
	public static long sendText(String text, String groupID, final IMMyself.OnActionListener listener)
	{
		// Integer division truncates, so 12345 ms gives 12. Accepted sends are at least 1000 ms
		// apart, so their ids always differ.
		final long startTime = System.currentTimeMillis() / 1000;

		// Validating before the throttle means a rejected request doesn't use up the
		// one-per-second slot.
		if (!Validator.isValidGroupId(groupID) || !Validator.isValidText(text))
		{
			if (listener != null)
			{
				listener.onFailure(Validator.getDefaultErrorMessage());
			}
			return startTime;
		}
		// checkThrottle records the time only when it passes, so a refusal here leaves the earlier
		// send as the last one.
		if (!checkThrottle())
		{
			if (listener != null)
			{
				listener.onFailure("发送频率太快");
			}
			return startTime;
		}

		GroupSendTask task = new GroupSendTask();
		task.groupID = groupID;
		task.localId = startTime;
		task.content = text;
		task.msgType = TeamChatMessage.TeamMessageType.Normal;
		task.doneCallback = new TaskCallbacks.DoneCallback()
		{
			@Override
			public void onActionDoneEnd()
			{
				if (listener != null)
				{
					listener.onSuccess();
				}
			}
		};
		task.failureCallback = new TaskCallbacks.FailureCallback()
		{
			@Override
			public void onActionFailed(String reason)
			{
				if (listener != null)
				{
					listener.onFailure(reason);
				}
			}
		};
		task.execute();
		return startTime;
	}

	public static long sendBitmap(Bitmap bitmap, String groupID, long timeout,
			final IMMyself.OnActionProgressListener listener)
	{
		final long startTime = System.currentTimeMillis() / 1000;

		if (!Validator.isValidGroupId(groupID))
		{
			if (listener != null)
			{
				listener.onFailure(Validator.getDefaultErrorMessage());
			}
			return startTime;
		}
		if (!checkThrottle())
		{
			if (listener != null)
			{
				listener.onFailure("发送频率太快");
			}
			return startTime;
		}

		// As for 1:1 photos, the image goes into the image cache and the content names it.
		ImageEntry entry = ImageCache.getInstance().createEntry(bitmap);
		entry.saveFile();
		JSONObject jsonObject = new JSONObject();
		try
		{
			// For an 80 by 60 bitmap, the content is one JSON object with fileID, width 80 and
			// height 60, sent as its string.
			jsonObject.put("fileID", entry.name);
			jsonObject.put("width", bitmap.getWidth());
			jsonObject.put("height", bitmap.getHeight());
		}
		catch (JSONException e)
		{
			if (listener != null)
			{
				listener.onFailure("IMSDK Error");
			}
			return startTime;
		}

		GroupSendTask task = new GroupSendTask();
		task.groupID = groupID;
		task.localId = startTime;
		task.content = jsonObject.toString();
		task.msgType = TeamChatMessage.TeamMessageType.Photo;
		// Only the photo task gets the caller's timeout; the text task is given none here.
		task.timeout = timeout;
		task.doneCallback = new TaskCallbacks.DoneCallback()
		{
			@Override
			public void onActionDoneEnd()
			{
				if (listener != null)
				{
					listener.onSuccess();
				}
			}
		};
		task.progressCallback = new TaskCallbacks.ProgressCallback()
		{
			@Override
			public void onProgress(double progress)
			{
				// With no listener the progress is dropped. A task report of 50 reaches the
				// listener as 0.5.
				if (listener != null)
				{
					// The task reports 0 to 100; listeners get a fraction, as for 1:1 photos.
					listener.onProgress(progress / 100);
				}
			}
		};
		task.failureCallback = new TaskCallbacks.FailureCallback()
		{
			@Override
			public void onActionFailed(String reason)
			{
				if (listener != null)
				{
					listener.onFailure(reason);
				}
			}
		};
		task.execute();
		return startTime;
	}

	// Less than a second after the last group send is too soon; otherwise this send counts as the
	// last one.
	private static boolean checkThrottle()
	{
		long now = System.currentTimeMillis();
		// A last time of 0 means no send has been recorded yet. With a last send at 5000 ms, a
		// send at 5999 is 999 ms later and refused, while one at 6000 passes.
		if (SendThrottle.getLastSendTime() != 0 && now - SendThrottle.getLastSendTime() < 1000)
		{
			return false;
		}
		// Because only accepted sends are recorded, refused attempts don't push the next allowed
		// time further out.
		SendThrottle.setLastSendTime(now);
		return true;
	}
}

/*
 * Holds the fields that user and team chat messages share and decodes their JSON content on
 * demand. The media getters parse content again on every call. Content that is not a JSON object,
 * such as plain text, yields each getter's default: an empty key or a zero duration. At this level
 * getFileKey returns an empty string and getSenderUid returns 0.
 */
package app.im.data.base;

import app.storage.PersistentModel;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * What user and team messages share: direction, body, ids, sender and times. A photo's or an
 * audio's content is JSON that names the media key ("fileID"), and for audio its "duration".
 */
public abstract class ChatMessageBase extends PersistentModel {
	public boolean received = false;
	public String content = "";
	// server id, 0 until the server has it
	public long msgId = 0;
	// client id of a sent message: its request time in seconds
	public long localId = 0;
	public String senderName = "";
	public long sendTime = 0;
	public String timeText = "";
	// the push's sequence, set by the fetch
	public long sequenceNo = 0;
	// true once UserChatMessage's JSON constructor has read every key
	public boolean valid = false;
	// download progress of a received file; never stored
	private JSONObject mExtraData = new JSONObject();

	public ChatMessageBase() {
		mLevel = 2;
	}

	public JSONObject getExtra() {
		return mExtraData;
	}

	public String getFileKey() {
		return "";
	}

	public long getSenderUid() {
		return 0;
	}

	/** Sets timeText from sendTime, for example "2024-05-01 12:30". */
	public void updateTimeText() {
		// sendTime is in seconds and Date takes milliseconds, hence the multiplication by 1000;
		// SimpleDateFormat formats in the default time zone.
		timeText = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(sendTime * 1000));
	}

	/** The media key of a photo or audio message: "fileID" in its content. */
	public String getFilePath() {
		return contentJson().optString("fileID", "");
	}

	/** An audio message's length in seconds. */
	public long getDuration() {
		return contentJson().optLong("duration", 0);
	}

	/** The group that a group notice names. */
	public String getTeamKey() {
		return contentJson().optString("groupID", "");
	}

	/**
	 * Any exception while parsing, whether from null or from non-JSON content, gives an empty
	 * object, so the getters return their defaults instead of throwing.
	 */
	private JSONObject contentJson() {
		try {
			return new JSONObject(content);
		} catch (Exception e) {
			return new JSONObject();
		}
	}
}

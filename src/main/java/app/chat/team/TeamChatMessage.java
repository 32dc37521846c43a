/*
 * Represents one group-chat message. It can be built from a received JSON record, creates its SDK
 * message object on first use, and works out the encrypted and decrypted storage paths and the
 * file key that the base class uses for it. The JSON constructor and generateLocalFullPath report
 * and return early on a zero or invalid id, which can leave fields only partly filled. Every path
 * level below the root comes from the logged-in user id, so a session must exist before paths are
 * built.
 */
package app.chat.team;

import app.storage.ChatIdUtil;
import app.session.ImSession;
import app.session.Validator;
import app.im.data.base.ChatMessageBase;
import app.user.info.UserInfoManager;
import app.debug.ErrorReporter;

import android.util.SparseArray;

import imsdk.data.recentgroups.IMGroupChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamChatMessage extends ChatMessageBase
{
	/**
	 * Only Normal messages get an SDK object from getIMMessage.
	 */
	public TeamMessageType msgType = TeamMessageType.Normal;
	public long teamId = 0;
	
	// 仅在创建 IMGroupChatMessage 期间指向当前消息
	public static TeamChatMessage creatingInstance;

	public int fileStatus = 0;
	
	private IMGroupChatMessage imMessage;
	
	/**
	 * Returns the cached SDK object when there is one, reporting but still returning it if the
	 * type has since changed from Normal. Otherwise it builds one only for Normal messages and
	 * returns null for any other type.
	 */
	public final IMGroupChatMessage getIMMessage() {
		
		if (imMessage != null) {
			
			if (msgType != TeamMessageType.Normal) {
				ErrorReporter.report();
			}
			
			return imMessage;
		}

		if (msgType != TeamMessageType.Normal) {
			ErrorReporter.report();
			
			return null;
		}
		
		// The static slot is shared by all messages and is cleared right after the constructor, so
		// it points at this message only while the SDK object is being built.
		creatingInstance = this;
		imMessage = new IMGroupChatMessage();
		creatingInstance = null;
		
		return imMessage;
	}

	public TeamChatMessage() {
		
		addIgnoreField("mStatus");
		addIgnoreField("mState");

		addIgnoreField("imMessage");
		addIgnoreField("mExtraData");
	}
	
	public enum TeamMessageType 
	{
		Normal(0), 
		Unit(0x01), 
		Audio(0x02), 
		Photo(0x03), 
		NormalFileText(0x04), 
		System(0x09), 
		
		Video(0x14),
		
		IMSDKGroupInfoUpdate(0x0a), 
		IMSDKGroupNewUser(0x0b), 
		IMSDKGroupUserRemoved(0x0c), 
		IMSDKGroupDeleted(0x0d), 
		IMSDKGroupQuit(0x0e), 
		Custom(100), 
		CustomFileText(104);

		TeamMessageType(int type) {
			code = type;
		}
		
	    /**
	     * Filled once when the enum class loads. All codes are distinct, so no constant overwrites
	     * another.
	     */
	    private static final SparseArray codeMap = new SparseArray();
	    
		static {
			for (TeamMessageType each : TeamMessageType.values()) {
				codeMap.put(each.getCode(), each);
			}
		}

		private final int code;

		public final int getCode() {
		    return code;
		}

		/**
		 * For a code with no constant, such as 5, it reports and returns null, so msgType can end
		 * up null.
		 */
		public static TeamMessageType fromCode(final int code) {
		
		    TeamMessageType type = (TeamMessageType) codeMap.get(code);
		    if (type == null) {
  		    	
		    	ErrorReporter.report();
		    }
		    
		    return type;
		}
	}
	
	/**
	 * Fields are read in order. A missing key throws JSONException, which is reported and leaves
	 * the later fields at their defaults. A zero team id or sender uid, or a sender name that
	 * fails validation, also stops construction early.
	 */
	public TeamChatMessage(JSONObject msgJson) {
		
		this();
		
		try {

			received = true;

			sendTime = msgJson.getLong("sendtime");
			content = msgJson.getString("msgcontent");
			msgId = msgJson.getLong("msgid");
			msgType = TeamMessageType.fromCode(msgJson.getInt("msgtype"));
			teamId = msgJson.getLong("toteamid");
			
			if (0 == teamId) {
				
				ErrorReporter.report();
				
				return;
			}
			
			long senderUid = msgJson.getLong("fromuid");
			if (0 == senderUid) {
				ErrorReporter.report();
				
				return;
			} else {

				senderName = UserInfoManager.getInstance().getUserName(senderUid);

				if (!Validator.isValidName(senderName)) {
					ErrorReporter.report();
					return;
				}
			}
			
			fileStatus = 0;

		} catch (JSONException e) {
			
			e.printStackTrace();
			
			ErrorReporter.report();
			
			return;
		}
	}

	/**
	 * Builds three directory levels (root, owner, team) plus a file name, in hex for the encrypted
	 * tree and decimal for the decrypted tree. For example, owner 255, team 26 and received msgId
	 * 300 give ITM / ff / the directory name for "1a" with file R_12c, and IMTeamMsg / 255 / 1a
	 * with file R_300. A team id of 0 fails without a report.
	 */
	@Override
	public final boolean generateLocalFullPath() {
		
		// 如果是发送的消息，需要 msgId 或本地id，否则检查msgId
		if (teamId == 0) {
			
			return false;
		}

		if (received) {
			if (0 == msgId) {
				ErrorReporter.report();
				
				return false;
			}
		} else {
			if (0 == msgId && 0 == localId) {
				ErrorReporter.report();
				
				return false;
			}
		}
		
		if (ImSession.getInstance().getUserId() == 0) {
			ErrorReporter.report();
			
			return false;
		}

		if (msgType == TeamMessageType.Unit) {
			ErrorReporter.report();
			
			return false;
		}
		
		setDirectory("ITM", 0);
		setDecryptedDirectory("IMTeamMsg", 0);
		
		setDirectory(Long.toHexString(ImSession.getInstance().getUserId()), 1);
		setDecryptedDirectory(ImSession.getInstance().getUserId() + "", 1);
		
		String dirteamId = Long.toHexString(teamId);
		if (!Validator.isValidHexId(dirteamId)) {
			ErrorReporter.report();
			
			return false;
		}
		setDirectory(ChatIdUtil.toDirectoryName(dirteamId), 2);
		setDecryptedDirectory(dirteamId, 2);
				
		if (received) {
			if (0 == msgId) {
				ErrorReporter.report();
				
				return false;
			}

			mLocalFileName = "R_" + Long.toHexString(msgId);
			mDecryptedLocalFileName = "R_" + msgId;
		} else {
			if (msgId != 0) {
				mLocalFileName = "S_" + Long.toHexString(msgId);
				mDecryptedLocalFileName = "S_" + msgId;
			} else {
				mLocalFileName = Long.toHexString(localId);
				mDecryptedLocalFileName = localId + "";
			}
		}
		
		return true;
	}
	
	@Override
	public final long getSenderUid() {
		
		if (!Validator.isValidName(senderName)) {
			ErrorReporter.report();
			
			return 0;
		}
		
		return UserInfoManager.getInstance().getUserIdByName(senderName);
	}

	/**
	 * Made only from team id and local id, for example 26_team_7. It does not change when the
	 * server later assigns a msgId.
	 */
	@Override
	public final String getFileKey() {
		
		return teamId + "_team_" + localId;
	}

	/** The channel on which this sent message's row hears about its send status: its file key. */
	public final String getNotifyKey() {
		return getFileKey();
	}
}

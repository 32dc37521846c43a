/*
 * Represents one one-to-one chat message between the logged-in user and a peer, naming both sides
 * by user name resolved from uids through UserInfoManager. It can be built from a received JSON
 * record, creates its SDK message object on first use, and works out the encrypted and decrypted
 * storage paths from the peer's name. The peer is the sender for received messages and the target
 * for sent ones; getDirectoryName and getRemoteId choose between them by the received flag.
 * readFromFile refuses to load without a target name.
 */
package app.chat.user;

import app.storage.ChatIdUtil;
import app.session.ImSession;
import app.im.data.base.ChatMessageBase;
import app.user.info.UserInfoManager;
import app.debug.ErrorReporter;

import android.util.SparseArray;

import imsdk.data.localchatmessagehistory.IMChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserChatMessage extends ChatMessageBase
{
	public String targetName = "";
	public UserMessageType msgType = UserMessageType.Normal;
	public int fileStatus = 0;
	private IMChatMessage imMessage;
	// 仅在创建 IMChatMessage 期间指向当前消息
	public static UserChatMessage creatingInstance;

	public UserChatMessage()
	{
		addIgnoreField("mStatus");
		addIgnoreField("mState");
		addIgnoreField("imMessage");
		addIgnoreField("mExtraData");
	}
	
	/**
	 * Builds an SDK object for any message type. Only an object that already exists when the type
	 * is not Normal is reported. creatingInstance is a static slot shared by all messages and is
	 * set only while the constructor runs.
	 */
	public final IMChatMessage getIMMessage() {
		
		if (imMessage != null) {
			
			if (msgType != UserMessageType.Normal) {
				ErrorReporter.report();
			}
			
			return imMessage;
		}
		
		creatingInstance = this;
		imMessage = new IMChatMessage();
		creatingInstance = null;
		
		return imMessage;
	}
	
	/**
	 * valid is set only when every field parses and the target name resolves. Any early return
	 * leaves the message with just the fields read so far.
	 */
	public UserChatMessage(JSONObject msgJson) {

		this();
		
		if (null == msgJson) {
			ErrorReporter.report();
			return;
		}
		
		received = true;

		try {
			
			sendTime = msgJson.getLong("sendtime");
			content = msgJson.getString("msgcontent");
			msgId = msgJson.getLong("msgid");
			msgType = UserMessageType.fromCode(msgJson.getInt("msgtype"));
			long targetUid = msgJson.getLong("touid");
			if (0 == targetUid) {
				ErrorReporter.report();
				
				return;
			} else {
				targetName = UserInfoManager.getInstance().getUserName(targetUid);
				// The target must resolve to a non-empty name.
				if (targetName.length() == 0) {
					ErrorReporter.report();
					
					return;
				}
			}
			long senderUid = msgJson.getLong("fromuid");
			if (0 == senderUid) {
				ErrorReporter.report();
				
				return;
			} else {
				senderName = UserInfoManager.getInstance().getUserName(senderUid);
				// senderName.length 可能为 0
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
			
			ErrorReporter.report();
			
			return;
		}

		fileStatus = 0; 
		valid = true;
	}
	
	/** The channel on which this message's row hears about its send status. */
	public final String getTargetName() {
		return targetName;
	}
	
	/**
	 * Gives the peer name used as the third path level. It is empty when no user is logged in,
	 * which makes generateLocalFullPath fail.
	 */
	public final String getDirectoryName() {
		
		if (ImSession.getInstance().getUserId() == 0) {
			ErrorReporter.report();
			
			return "";
		}

		return received ? senderName : targetName;	
	}
	
	private long getRemoteId() {
		
		if (ImSession.getInstance().getUserId() == 0) {
			ErrorReporter.report();
			
			return 0;
		}

		// Each branch returns 0 after a report when the chosen name is empty.
		return received ? getSenderUid() : getTargetUid();
	}

	/**
	 * Only sent messages have a key: the target name followed directly by the local id, with no
	 * separator, so target "peer" and local id 7 give "peer7". A received message reports and gets
	 * "".
	 */
	@Override
	public final String getFileKey() {
		
		if (received) {
			ErrorReporter.report();
			
			return "";
		}

		return targetName + localId;
	}
	
	@Override
	public final long getSenderUid() {
		if (0 == senderName.length()) {
			ErrorReporter.report();
			
			return 0;
		}
		
		return UserInfoManager.getInstance().getUserIdByName(senderName);
	}

	public final long getTargetUid() {
		if (0 == targetName.length()) {
			ErrorReporter.report();
			
			return 0;
		}
		
		return UserInfoManager.getInstance().getUserIdByName(targetName);
	}
	
	public enum UserMessageType 
	{
		Normal(0), 
		Unit(0x01), 
		Audio(0x02), 
		Photo(0x03), 
		NormalFileText(0x04), 
		Video(0x05), 
		File(0x06), 
		System(0x09), 
		IMSDKFriendRequest(0x0a), 
		IMSDKAgreeToFriendRequest(0x0b), 
		IMSDKRejectToFriendRequest(0x0c), 
		IMSDKBlacklist(0x0d), 
		IMSDKGroupNoticeBeAdded(0x1f), 
		IMSDKGroupNoticeBeRemoved(0x20), 
		Custom(100), 
		CustomFileText(104);

		UserMessageType(int type) {
			code = type;
		}
		
	    /**
	     * All codes are distinct. fromCode reports and returns null for a code with no constant,
	     * such as 7.
	     */
	    private static final SparseArray codeMap = new SparseArray();	    
		static {
			for (UserMessageType each : UserMessageType.values()) {
				codeMap.put(each.getCode(), each);
			}
		}

		private final int code;
		public final int getCode() {
		    return code;
		}
		public static UserMessageType fromCode(final int code) {
			UserMessageType type = (UserMessageType) codeMap.get(code);
		    if (type == null) {
  		    	ErrorReporter.report();
		    }
		    return type;
		}
	}
	
	/**
	 * Same layout as the group message, with IUM and IMUserMsg roots and the peer name as the
	 * third level. For example, a sent message with local id 16 and no msgId yet gets file 10 in
	 * the hex tree and 16 in the decimal tree.
	 */
	@Override
	public final boolean generateLocalFullPath() {
		
		if (ImSession.getInstance().getUserId() == 0) {
			ErrorReporter.report();
			
			return false;
		}

		if (msgType == UserMessageType.Unit) {
			ErrorReporter.report();
			
			return false;
		}
		
		setDirectory("IUM", 0);
		setDecryptedDirectory("IMUserMsg", 0);
		
		setDirectory(Long.toHexString(ImSession.getInstance().getUserId()), 1);
		setDecryptedDirectory(ImSession.getInstance().getUserId() + "", 1);
		
		String dirName = getDirectoryName();
		// An empty peer name fails here without a report of its own, for example a received
		// message whose sender resolved to an empty name.
		if (dirName.length() == 0) {
			return false;
		}
		setDirectory(ChatIdUtil.toDirectoryName(dirName), 2);
		setDecryptedDirectory(dirName, 2);
				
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
	
	/**
	 * After a successful read, fileStatus is 0 when the message has a server msgId and -1 when it
	 * is known only by local id. A failed read leaves fileStatus as it was.
	 */
	@Override
	public final boolean readFromFile() {
		
		if (null == targetName || targetName.length() == 0) {
			return false;
		}
		
		boolean bRet = super.readFromFile();
		if (bRet) {
			fileStatus = (msgId != 0 ? 0 : -1);
		}
		
		return bRet;
	}

}

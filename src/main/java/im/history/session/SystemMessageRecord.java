/*
 * Persistent record of one system message addressed to a user, filled from a server JSON object
 * and stored as one file per message under a directory per recipient.
 */
package im.history.session;

import app.storage.PersistentModel;
import app.debug.ErrorReporter;
import imsdk.data.IMSystemMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemMessageRecord extends PersistentModel
{
	public long toUid;
	public IMSystemMessage systemMessage;
	
	public long systemMsgId;

	public SystemMessageRecord()
	{
		this.systemMessage = new IMSystemMessage();
		this.addForceField("systemMessage");
		this.addDirectory("ISMR"); //IMSystemMsgRecord
		this.addDecryptedDirectory("IMSystemMsgRecord");
	}
	
	public SystemMessageRecord(JSONObject json)
	{
		// Runs the default constructor first so systemMessage exists before JSON values are
		// written into it; on a JSONException, fields read before the failing key keep their
		// values.
		this();

		try
		{
			this.toUid = json.getLong("touid");
			this.systemMessage.mServerSendTime = json.getLong("sendtime");
			this.systemMessage.mContent = json.getString("msgcontent");
			
			this.systemMsgId = json.getLong("systemmsgid");
		}
		catch (JSONException e)
		{
			e.printStackTrace();

			ErrorReporter.report();
		}
	}

	@Override
	public boolean generateLocalFullPath()
	{
		// Example: toUid 16 and systemMsgId 255 give directory "10" / "16" and file "ff" / "255".
		this.setDirectory(Long.toHexString(this.toUid), 1);
		this.setDecryptedDirectory(Long.toString(this.toUid), 1);
		
		this.mLocalFileName = Long.toHexString(this.systemMsgId);
		this.mDecryptedLocalFileName =  Long.toString(this.systemMsgId);
		
		return true;
	}

}

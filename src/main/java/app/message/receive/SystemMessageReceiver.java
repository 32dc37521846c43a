/*
 * A push handler for the system-message command: it builds a SystemMessageRecord from the body,
 * stores it, and posts the record's systemMessage.
 */
package app.message.receive;

import app.base.core.service.push.PushCommandHandler;
import app.im.command.CommandType;
import app.storage.NotificationCenter;

import im.history.session.SystemMessageRecord;

import org.json.JSONObject;

/**
 * Handles the system text push: the record is saved and its message is posted on
 * "IMReceiveSystemText".
 */
public final class SystemMessageReceiver extends PushCommandHandler {
    public SystemMessageReceiver() {
        this.commandId = CommandType.IM_PUSH_CMD_SYSTEM_MSG.getValue();
    }

    @Override
    public void handle(JSONObject body) {
        SystemMessageRecord record = new SystemMessageRecord(body);
        // The record is written to disk before listeners are told of it.
        record.saveFile();
        NotificationCenter.getInstance().postNotification("IMReceiveSystemText", record.systemMessage);
    }
}

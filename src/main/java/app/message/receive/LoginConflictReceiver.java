/*
 * A push handler for the login-conflict command; it posts the notice and ignores the push body.
 */
package app.message.receive;

import app.base.core.service.push.PushCommandHandler;
import app.im.command.CommandType;
import app.storage.NotificationCenter;

import org.json.JSONObject;

/**
 * Handles the push the server sends when the account logs in elsewhere: posts "LoginConflict".
 */
public final class LoginConflictReceiver extends PushCommandHandler {
    public LoginConflictReceiver() {
        // commandId holds the value of IM_PUSH_CMD_LOGIN_CONFLICT, the command this handler stands
        // for.
        this.commandId = CommandType.IM_PUSH_CMD_LOGIN_CONFLICT.getValue();
    }

    @Override
    public void handle(JSONObject body) {
        NotificationCenter.getInstance().notify("LoginConflict");
    }
}

/*
 * Sends IM_CMD_REPORT_USER_MSG with the msgid and fromuid set in its fields. A failed reply is
 * only reported, and no caller hears of the outcome.
 */
package app.message.receive;

import am.sdk.socket.SocketManager;
import app.im.command.CommandType;
import app.debug.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acknowledges a received user message, so the server drops it from the queue kept for this user.
 */
final class MessageReportTask {
    /**
     * Both fields are set by the caller before send(); together they name the message being
     * acknowledged.
     */
    long msgId;
    long fromUid;

    void send() {
        JSONObject body;
        try {
            body = new JSONObject().put("msgid", msgId).put("fromuid", fromUid);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorReporter.report();
            // A body that cannot be built is reported, and nothing is sent.
            return;
        }
        SocketManager.getInstance().send(CommandType.IM_CMD_REPORT_USER_MSG, body, 0, new SocketManager.Reply() {
            @Override
            public void onReply(int errno, JSONObject reply) {
                // An unacknowledged message is pushed again after the next login.
                if (errno != 0) {
                    ErrorReporter.report();
                }
            }
        });
    }
}

/*
 * Keeps one team's message order as a list of string keys, with index 0 the newest because new
 * keys are prepended. Each key names how its message is loaded: received, sent with a server id,
 * or still local. getMessage resolves keys through TeamChatMessageCache, and updateSentKey
 * rewrites a local key once the server id is known. The constructor binds the list to the session
 * user and to the "ITM" directory at level 2; subclasses supply the file path.
 */
package app.team.msg;

import app.session.ImSession;
import app.chat.team.TeamChatMessage;
import app.chat.team.TeamChatMessageCache;
import app.debug.ErrorReporter;
import app.storage.PersistentModel;

import java.util.ArrayList;

public class TeamMsgList extends PersistentModel {
    public TeamMsgList() {
        mLevel = 2;
        ownerId = ImSession.getInstance().getUserId();
        addDirectory("ITM");
        addDecryptedDirectory("IMTeamMsg");
    }

    // Keys: "R_<msgId>" received, "S_<msgId>" sent, plain "<localMsgId>" not yet sent
    public final void prependRemoteKey(long msgId) {
        msgKeys.add(0, "R_" + msgId);
    }

    public final void prependLocalKey(long localMsgId) {
        msgKeys.add(0, Long.toString(localMsgId));
    }

    /**
     * Both ids must be non-zero. The scan runs from the oldest end toward index 0 and replaces the
     * first plain local key equal to msg.localId in place, so the message keeps its position. For
     * example, ["R_9", "57"] with localId 57 and msgId 120 becomes ["R_9", "S_120"]. If no local
     * key matches, the sent key is prepended as newest.
     */
    public final void updateSentKey(TeamChatMessage msg) {
        if (msg.localId == 0) {
            ErrorReporter.error(); return;
        }
        if (msg.msgId == 0) {
            ErrorReporter.error(); return;
        }
        for (int i = msgKeys.size() - 1; i >= 0; --i) {
            String key = msgKeys.get(i);
            if (key.startsWith("R_")) continue;
            if (key.startsWith("S_")) continue;
            // Only keys without the R_ or S_ prefix reach here, and those are always decimal local
            // ids written by prependLocalKey.
            long localMsgId = Long.parseLong(key);
            if (localMsgId == msg.localId) {
                msgKeys.remove(i);
                msgKeys.add(i, "S_" + msg.msgId);
                return;
            }
        }
        msgKeys.add(0, "S_" + msg.msgId);
    }

    private void replaceKey(long localMsgId, long msgId) {
        for (int i = msgKeys.size() - 1; i >= 0; --i) {
            String key = msgKeys.get(i);
            if (key.startsWith("R_")) continue;
            if (key.startsWith("S_")) continue;
            long currLocalMsgId = Long.parseLong(key);
            if (currLocalMsgId == localMsgId) {
                msgKeys.remove(i);
                msgKeys.add(i, "S_" + msgId);
                return;
            }
        }
        msgKeys.add(0, "S_" + msgId);
    }

    /**
     * Dispatches on the key prefix: R_ goes to loadReceived, S_ goes to loadByTeamAndMsgId, and
     * any other key goes to loadByLocalId. A zero id is reported and yields null. A negative row
     * is not checked here, so ArrayList.get throws for it.
     */
    public final TeamChatMessage getMessage(int row) {
        if (row >= msgKeys.size()) {
            ErrorReporter.error(); return null;
        }
        ErrorReporter.debug(msgKeys.toString());
        String key = msgKeys.get(row);
        if (key.startsWith("R_")) {
            String msgIdStr = key.substring(2);
            long msgId = Long.parseLong(msgIdStr);
            if (msgId == 0) {
                ErrorReporter.error(); return null;
            }
            return TeamChatMessageCache.getInstance().loadReceived(teamId, msgId);
        }
        if (key.startsWith("S_")) {
            String msgIdStr = key.substring(2);
            long msgId = Long.parseLong(msgIdStr);
            if (msgId == 0) {
                ErrorReporter.error(); return null;
            }
            return TeamChatMessageCache.getInstance().loadByTeamAndMsgId(teamId, msgId);
        }
        long localMsgId = Long.parseLong(key);
        if (localMsgId == 0) {
            ErrorReporter.error(); return null;
        }
        return TeamChatMessageCache.getInstance().loadByLocalId(teamId, localMsgId);
    }

    /**
     * For example, teamId 7 gives "newTeamMsgNotificationKey:7"; teamId 0 is reported and gives
     * "".
     */
    public final String getNotificationKey() {
        if (teamId == 0) {
            ErrorReporter.error(); return "";
        }
        return "newTeamMsgNotificationKey:" + teamId;
    }

    public final int size() {
        return msgKeys.size();
    }

    /**
     * Rebuilds the key from the message's current state and returns -1 if that key is absent. An
     * unsent message that gains a msgId is found only after updateSentKey has rewritten its local
     * key.
     */
    public final int indexOf(TeamChatMessage msg) {
        if (msg.received) {
            return msgKeys.indexOf("R_" + msg.msgId);
        } else if (msg.msgId != 0) {
            return msgKeys.indexOf("S_" + msg.msgId);
        } else {
            return msgKeys.indexOf("" + msg.localId);
        }
    }

    public long ownerId;
    public long teamId;
    public ArrayList<String> msgKeys = new ArrayList<String>();
    // unread messages, raised by the group receive path
    public long count = 0;
    public long lastMsgId = 0;
}

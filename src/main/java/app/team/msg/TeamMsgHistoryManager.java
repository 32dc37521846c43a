/*
 * Lazily creates one shared instance holding the message histories already opened for the
 * signed-in user. Chat and custom histories live in two separate lists. A lookup scans the list
 * and returns the history whose teamId matches. On a miss it builds a new history, whose
 * constructor takes ownerId from ImSession, then sets teamId, reads it from file and appends it.
 * reset replaces the whole instance so the old lists are dropped.
 */
package app.team.msg;

import app.session.ImSession;
import app.debug.ErrorReporter;

import java.util.ArrayList;
import java.util.Iterator;

public final class TeamMsgHistoryManager {
    private static volatile TeamMsgHistoryManager instance;

    public static TeamMsgHistoryManager getInstance() {
        if (instance == null) {
            synchronized (TeamMsgHistoryManager.class) {
                if (instance == null) {
                    instance = new TeamMsgHistoryManager();
                }
            }
        }
        return instance;
    }

    private ArrayList chatHistories = new ArrayList();
    private ArrayList customHistories = new ArrayList();

    public final ChatMsgHistory getChatHistory(long teamId) {
        Iterator iter = chatHistories.iterator();
        while (iter.hasNext()) {
            ChatMsgHistory history = (ChatMsgHistory) iter.next();
            // cached histories must belong to the current user
            if (history.ownerId != ImSession.getInstance().getUserId()) {
                ErrorReporter.error(); return null;
            }
            if (history.teamId == teamId) return history;
        }
        ChatMsgHistory newHistory = new ChatMsgHistory();
        // teamId must be set before readFromFile, since generateLocalFullPath rejects a zero
        // teamId.
        newHistory.teamId = teamId;
        newHistory.readFromFile();
        chatHistories.add(newHistory);
        return newHistory;
    }

    private CustomMsgHistory getCustomHistory(long teamId) {
        Iterator iter = customHistories.iterator();
        while (iter.hasNext()) {
            CustomMsgHistory history = (CustomMsgHistory) iter.next();
            if (history.ownerId != ImSession.getInstance().getUserId()) {
                ErrorReporter.error(); return null;
            }
            if (history.teamId == teamId) return history;
        }
        CustomMsgHistory newHistory = new CustomMsgHistory();
        newHistory.teamId = teamId;
        newHistory.readFromFile();
        customHistories.add(newHistory);
        return newHistory;
    }

    /**
     * Callers that kept the previous instance still see its old lists; only later getInstance
     * calls get the empty one.
     */
    public static void reset() {
        synchronized (TeamMsgHistoryManager.class) {
            instance = new TeamMsgHistoryManager();
        }
    }

    private TeamMsgHistoryManager() {
    }
}

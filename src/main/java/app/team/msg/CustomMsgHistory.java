/*
 * Builds the same owner/team directory path as the chat history, hex for stored and decimal for
 * decrypted ids. Only the fixed file names differ, so custom-message keys are kept apart from chat
 * keys of the same team.
 */
package app.team.msg;

import app.debug.ErrorReporter;

public final class CustomMsgHistory extends TeamMsgList {
    @Override
    public final boolean generateLocalFullPath() {
        if (ownerId == 0L) {
            return false;
        }
        if (teamId == 0L) {
            ErrorReporter.error();
            return false;
        }
        setDirectory(Long.toHexString(ownerId), 1);
        setDecryptedDirectory(Long.toString(ownerId), 1);
        setDirectory(Long.toHexString(teamId), 2);
        setDecryptedDirectory(Long.toString(teamId), 2);
        mLocalFileName = "ITCUMH";
        mDecryptedLocalFileName = "IMTeamCustomMsgHistory";
        return true;
    }
}

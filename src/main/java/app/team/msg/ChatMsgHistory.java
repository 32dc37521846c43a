/*
 * Places a team's chat history file under the owner's id at level 1 and the team id at level 2.
 * Directories use hex ids and decrypted directories use decimal ids; for example, owner 16 and
 * team 255 give "10"/"ff" and "16"/"255".
 */
package app.team.msg;

import app.debug.ErrorReporter;

public final class ChatMsgHistory extends TeamMsgList {
    @Override
    public final boolean generateLocalFullPath() {
        // A zero ownerId is declined without reporting, while a zero teamId below is reported as
        // an error.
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
        mLocalFileName = "ITCMH";
        mDecryptedLocalFileName = "IMTeamChatMsgHistory";
        return true;
    }
}

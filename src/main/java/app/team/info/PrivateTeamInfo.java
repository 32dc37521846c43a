/*
 * Holds one team's metadata and persists it through FileCacheBase, under the "IPTI" directory
 * (decrypted: "IMPrivateTeamInfo") at level 2. teamId must be set first, because both the file
 * name and fillFromJson depend on it. fillFromJson then overwrites the other fields from a JSON
 * object whose "teamid" matches. TeamType maps the integer "teamtype" code to an enum constant.
 */
package app.team.info;

import android.util.SparseArray;

import app.session.FileCacheBase;
import app.debug.ErrorReporter;
import app.storage.ChatIdUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrivateTeamInfo extends FileCacheBase {
    public enum TeamType {
        Default(0), Group(1);
        private final int code;
        TeamType(int code) { this.code = code; }
        public final int getCode() { return code; }
        /**
         * Looks the code up in codeMap, which the static block fills from values(). For example,
         * fromCode(1) gives Group, while an unknown code such as 5 is reported and gives null.
         */
        public static TeamType fromCode(int code) {
            TeamType ret = (TeamType) codeMap.get(code);
            if (ret == null) {
                ErrorReporter.error(); return null;
            }
            return ret;
        }
        private static final SparseArray codeMap = new SparseArray();
        static {
            for (TeamType type : values()) codeMap.put(type.code, type);
        }
    }

    public long teamId;
    public TeamType teamType = TeamType.Default;
    public String teamName = "";
    public long ownerUid;
    public long creatorUid;
    public String coreInfo = "";
    public String exInfo = "";
    public long maxCount = 0;

    @Override
    public boolean generateLocalFullPath() {
        // Zero means no team is bound yet, so no file name can be built and the call declines
        // without reporting.
        if (teamId == 0) {
            return false;
        }
        // For example, teamId 255 gives the decrypted name "255" and the stored name "ff".
        mDecryptedLocalFileName = Long.toString(teamId);
        mLocalFileName = Long.toHexString(teamId);
        return true;
    }

    /**
     * Fields are assigned in order and each check returns early. Fields set before a failing check
     * keep their new values, and a missing key throws JSONException out of the method.
     */
    public final void fillFromJson(JSONObject jo) throws JSONException {
        if (teamId == 0) {
            ErrorReporter.error(); return;
        }
        long tId = jo.getLong("teamid");
        if (tId == 0) {
            ErrorReporter.error(); return;
        }
        if (tId != teamId) {
            ErrorReporter.error(); return;
        }
        teamType = TeamType.fromCode(jo.getInt("teamtype"));
        teamName = jo.getString("teamname");
        ownerUid = jo.getLong("uid");
        if (ownerUid == 0) {
            ErrorReporter.error(); return;
        }
        // JSON "uid" gives both owner and creator, so creatorUid always equals ownerUid after a
        // load.
        creatorUid = ownerUid;
        coreInfo = jo.getString("coreinfo");
        // The stored value is encoded, so it is decoded with ChatIdUtil; an empty string is kept
        // as is.
        if (coreInfo.length() > 0) coreInfo = ChatIdUtil.decode(coreInfo);
        exInfo = jo.getString("exinfo");
        if (exInfo.length() > 0) exInfo = ChatIdUtil.decode(exInfo);
        maxCount = jo.getLong("maxcount");
        if (maxCount == 0) {
            ErrorReporter.error(); return;
        }
    }

    public final void setOwnerUid(long uid) {
        ownerUid = uid;
    }

    public PrivateTeamInfo() {
        addDirectory("IPTI");
        addDecryptedDirectory("IMPrivateTeamInfo");
        mLevel = 2;
    }
}

/*
 * Lazily creates one shared manager that is also persisted itself, as file "IUM" in the user-info
 * directories. It keeps two maps, id→name and name→id, plus an in-memory list of PrivateUserInfo
 * records that is excluded from the file. The constructor reads the file at once, so the maps come
 * back from storage. getUserInfo returns the ImSession for the signed-in user, a cached record, or
 * a newly built one. The name "#CustomerService" is mapped both ways to
 * ConfigStore.customerServiceUid instead of the maps.
 */
package app.user.info;

import app.session.ConfigStore;
import app.session.ImSession;
import app.debug.ErrorReporter;
import app.storage.PersistentModel;

import java.util.ArrayList;
import java.util.HashMap;

public final class UserInfoManager extends PersistentModel {
    private static volatile UserInfoManager instance;

    public static UserInfoManager getInstance() {
        if (instance == null) {
            synchronized (UserInfoManager.class) {
                if (instance == null) {
                    instance = new UserInfoManager();
                }
            }
        }
        return instance;
    }

    private HashMap<String, String> idToName = new HashMap<String, String>();
    // Number, not Long: a uid read back from the file may come as an Integer.
    private HashMap<String, Number> nameToId = new HashMap<String, Number>();
    private long cachedId;
    private ArrayList userInfos = new ArrayList();

    public final PrivateUserInfo getUserInfo(long userId) {
        if (userId == 0) {
            ErrorReporter.error(); return null;
        }
        // The session user is never added to userInfos; ImSession itself serves as that user's
        // record.
        if (ImSession.getInstance().getUserId() == userId) {
            return ImSession.getInstance();
        }
        for (Object obj : userInfos) {
            PrivateUserInfo currUserInfo = (PrivateUserInfo) obj;
            if (currUserInfo.getUserId() == userId) {
                return currUserInfo;
            }
        }
        // the user id is handed to the PrivateUserInfo constructor through this field
        mCurrentUserId = userId;
        PrivateUserInfo newUserInfo = new PrivateUserInfo();
        mCurrentUserId = 0;
        // readFromFile runs after the constructor has fixed userId, because generateLocalFullPath
        // needs a non-zero userId.
        newUserInfo.readFromFile();
        userInfos.add(newUserInfo);
        return newUserInfo;
    }

    public final PrivateUserInfo getUserInfoByName(String userName) {
        long userId = getUserIdByName(userName);
        if (userId == 0) {
            ErrorReporter.error(); return null;
        }
        return getUserInfo(userId);
    }

    /**
     * An unknown name gives 0, which getUserInfoByName reports as an error.
     */
    public final long getUserIdByName(String userName) {
        if (userName.equals("#CustomerService")) {
            ConfigStore config = ConfigStore.getInstance();
            return config.customerServiceUid;
        }
        Number ret = nameToId.get(userName);
        if (ret == null) return 0;
        return ret.longValue();
    }

    public final String getUserName(long userId) {
        if (userId == 0) {
            ErrorReporter.error(); return "";
        }
        ConfigStore config = ConfigStore.getInstance();
        if (userId == config.customerServiceUid) {
            return "#CustomerService";
        }
        // idToName keys are decimal strings, e.g. "42"; nameToId keys are names with uid values.
        String ret = idToName.get("" + userId);
        if (ret == null) return "";
        return ret;
    }

    /**
     * One name per id: an id already bound to a different name is rejected. A name may be rebound
     * to a new id, which overwrites its nameToId entry, while the old id keeps its idToName entry.
     */
    public final void putUserId(String userName, long userId) {
        if (userName == null) {
            ErrorReporter.error(); return;
        }
        if (userName.length() == 0) {
            ErrorReporter.error(); return;
        }
        if (userId == 0) {
            ErrorReporter.error(); return;
        }
        String currName = idToName.get("" + userId);
        if (currName != null) {
            if (!currName.equals(userName)) {
                ErrorReporter.error(); return;
            }
        }
        idToName.put("" + userId, userName);
        nameToId.put(userName, userId);
    }

    /**
     * Zero except inside getUserInfo's construction window; read by the PrivateUserInfo
     * constructor through getCurrentUserId.
     */
    private static long mCurrentUserId;

    public static long getCurrentUserId() { return mCurrentUserId; }

    /**
     * The new instance rereads "IUM" from file and starts with no cached user records.
     */
    public static void reset() {
        synchronized (UserInfoManager.class) {
            instance = new UserInfoManager();
        }
    }

    private UserInfoManager() {
        addDirectory("IPUI");
        addDecryptedDirectory("IMPrivateUserInfo");
        mLocalFileName = "IUM";
        // Records are kept out of the file because each PrivateUserInfo persists itself.
        addIgnoreField("userInfos");
        readFromFile();
    }
}

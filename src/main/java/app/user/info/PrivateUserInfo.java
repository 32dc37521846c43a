/*
 * Holds one user's profile record, persisted per user under "IPUI" (decrypted:
 * "IMPrivateUserInfo"). The constructor takes userId from UserInfoManager.getCurrentUserId, which
 * getUserInfo sets only around construction, so records built any other way get id 0. ImSession
 * subclasses this class and is exempt from the zero-id report. The display name is fetched lazily
 * from UserInfoManager, and the raw JSON is parsed into json and payload.
 */
package app.user.info;

import app.session.ImSession;
import app.debug.ErrorReporter;
import app.storage.PersistentModel;

import imsdk.data.IMUserLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateUserInfo extends PersistentModel {
    protected long userId;
    private String cachedName = "";
    private IMUserLocation location;
    public double latitude;
    public double longitude;
    protected String rawJson = "";
    protected JSONObject json = new JSONObject();
    protected String payload = "";
    private String token;
    private String extra;
    public String remark = "";
    private long lastSyncTime;

    public PrivateUserInfo() {
        // location and mCustomUserID are kept out of the persisted file.
        addIgnoreField("location");
        addIgnoreField("mCustomUserID");
        addDirectory("IPUI");
        addDecryptedDirectory("IMPrivateUserInfo");
        if (UserInfoManager.getCurrentUserId() == 0) {
            if (!(this instanceof ImSession)) {
                ErrorReporter.error();
            }
        }
        userId = UserInfoManager.getCurrentUserId();
    }

    public final String getUserName() {
        if (userId == 0) return "";
        // Only a non-empty name is cached, so an empty result means the manager is asked again on
        // the next call.
        if (cachedName.length() == 0) {
            cachedName = UserInfoManager.getInstance().getUserName(userId);
        }
        return cachedName;
    }

    public final String getRemark() { return remark; }
    public final String getRawJson() { return rawJson; }

    /**
     * null is treated as "". An unchanged string returns before reparsing. Otherwise rawJson is
     * always replaced. If parsing fails, json stays empty; if only "p" is missing, json holds the
     * parsed object. In both cases payload stays "" and an error is reported. For example,
     * {"p":"x"} yields payload "x".
     */
    public final void setRawJson(String _rawJson) {
        if (_rawJson == null) _rawJson = "";
        ErrorReporter.debug(_rawJson);
        if (rawJson.equals(_rawJson)) return;
        rawJson = _rawJson;
        json = new JSONObject();
        payload = "";
        try {
            json = new JSONObject(rawJson);
            payload = json.getString("p");
        } catch (JSONException e1) {
            e1.printStackTrace();
            ErrorReporter.error(); return;
        }
        if (payload == null) payload = "";
    }

    public final String getPayload() {
        if (payload == null) payload = "";
        return payload;
    }

    // user id handed to the IMUserLocation constructor
    public static long mCurrentUserId;

    public final IMUserLocation getLocation() {
        // The location object is built once per record and then reused.
        if (location == null) {
            mCurrentUserId = userId;
            location = new IMUserLocation();
            mCurrentUserId = 0;
        }
        return location;
    }

    public final long getUserId() { return userId; }

    @Override
    public boolean generateLocalFullPath() {
        if (userId == 0) return false;
        // For example, userId 42 gives the stored name "2a" and the decrypted name "42".
        mLocalFileName = Long.toHexString(userId);
        mDecryptedLocalFileName = Long.toString(userId);
        return true;
    }
}

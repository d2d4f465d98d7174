/*
 * Holds the player's profile as a singleton backed by the planet_user.json entry in Cocos2dx local
 * storage. get() requires setContext first, creates the instance once and reloads every field from
 * storage on each call. The update methods merge given keys into the stored JSON and reload, and
 * static helpers build a purchase token and a request parameter map from the cached instance.
 */
package in.crossword.wordplanet;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class User {
    private static User             user;
    /**
     * Fields start empty, so getters return "" until a load succeeds.
     */
    private        String           refId = "";
    private        String           name = "";
    private        String           email = "";
    private        String           gender = "";
    private        String           fbid = "";
    private        String           curDevice = "";
    private        String           deviceHash = "";
    private        String           infoHash = "";
    private        String           created = "";
    private static Context          context = null;

    private User() {}

    /**
     * Reloads on every call, not just the first, so the returned object reflects storage at call
     * time.
     */
    public static User get() throws Exception {
        if (context == null) {
            throw new Exception("User context must be initialized"
                                + " before asking for user object.");
        }

        if (user == null) {
            user = new User();
        }

        user.load();

        return user;
    }

    public static void setContext(Context c) {
        context = c;
    }

    /**
     * All nine keys are required; getString throws at the first missing one, leaving earlier
     * fields updated and later ones as before, and the method returns false.
     */
    private boolean load() {
        try {
            String userJsonStr = Cocos2dxLocalStorage.getItem("planet_user.json");

            JSONObject data = new JSONObject(userJsonStr);
            this.refId = data.getString("refId");
            this.name = data.getString("name");
            this.email = data.getString("email");
            this.gender = data.getString("gender");
            this.fbid = data.getString("fbid");
            this.curDevice = data.getString("curDevice");
            this.deviceHash = data.getString("deviceHash");
            this.infoHash = data.getString("infoHash");
            this.created = data.getString("created");
            return true;
        } catch (Exception e) {
            Log.i("WordPlanet", "No data for user yet.");
            return false;
        }
    }

    /**
     * An empty refId triggers one more load attempt, and the result can still be "" if storage has
     * none.
     */
    public String getRefId() {
        if (refId == null || refId.isEmpty()) {
            load();
        }

        return refId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getFbid() {
        return fbid;
    }

    public String getCurDevice() {
        return curDevice;
    }

    public String getDeviceHash() {
        return deviceHash;
    }

    public String getInfoHash() {
        return infoHash;
    }

    public String getCreated() {
        return created;
    }

    public String getPsId() {
        return getRefId();
    }

    public String getTrackingRefId() {
        return getRefId();
    }

    public String getGameUserInfoHash() {
        return infoHash;
    }

    /**
     * load reads none of the keys these update methods write, so they change storage without
     * changing any getter's value.
     */
    public void updateAgeRange(String cmin, String cmax) throws Exception {
        update(new JSONObject().put("ageMin", cmin).put("ageMax", cmax));
    }

    public void updateNameEmail(String name, String email) throws Exception {
        update(new JSONObject().put("name", name).put("email", email));
    }

    public void updateChosenCountry(String cc) throws Exception {
        update(new JSONObject().put("chosenCountry", cc));
    }

    public void acceptPrivacyPolicy() throws Exception {
        update(new JSONObject().put("privacyPolicyAccepted", true));
    }

    /**
     * Writes the given keys into the stored profile and reloads it.
     */
    private void update(JSONObject changes) throws Exception {
        // A null stored string is treated as an empty object, while a malformed one throws to the
        // caller; given keys overwrite existing ones and all other stored keys are kept.
        String stored = Cocos2dxLocalStorage.getItem("planet_user.json");
        JSONObject data = new JSONObject(stored == null ? "{}" : stored);
        for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, changes.get(key));
        }
        // Storage is written before the reload so load sees the merged profile.
        Cocos2dxLocalStorage.setItem("planet_user.json", data.toString());
        load();
    }

    /**
     * Uses "unknown" when get() has never created the user; refId r7 with number 3 gives r7_3_
     * followed by the current timestamp.
     */
    public static String getPurchaseToken(int number) {
        String refId = "unknown";
        if (User.user != null) {
            refId = User.user.getRefId();
        }
        return refId + "_" + number + "_" + Util.getCurrentTimestamp();
    }

    /**
     * Reads the static user directly, so get() must have run first; the Facebook token comes from
     * FacebookWrapper rather than the stored profile.
     */
    public static HashMap<String, String> getBaseMap() {
        HashMap<String, String> paramMap = new HashMap<String, String>();

        String fbAccessToken = FacebookWrapper.getAccessToken();
        paramMap.put("refId", user.getRefId());
        paramMap.put("name", user.getName());
        paramMap.put("email", user.getEmail());
        paramMap.put("gender", user.getGender());
        paramMap.put("fbid", user.getFbid());
        paramMap.put("fbAccessToken", fbAccessToken);
        paramMap.put("curDevice", user.getCurDevice());
        paramMap.put("infoHash", user.getInfoHash());
        paramMap.put("deviceHash", user.getDeviceHash());
        paramMap.put("createdAt", user.getCreated());

        return paramMap;
    }
}

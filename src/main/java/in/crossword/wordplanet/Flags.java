/*
 * Keeps native-side flags such as notification timestamps and indices, a referrer, a CPU usage
 * figure and a writer tag, stored as one JSON object under planet_native_flags.json in Cocos2dx
 * local storage. A single instance is handed out by get(), which needs setContext to have been
 * called first and reloads the stored values on every call. Changes made through setters stay in
 * memory until save is called, and save records the current time as lastWrite. The showScreen,
 * showScreenQuestId and friendsFetched fields are never written to storage.
 */
package in.crossword.wordplanet;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class Flags {

    private static Flags flags = null;
    private static Context context = null;
    private int showScreen = -1;

    private long lastWrite = 0;
    private long lastDailyNotif = 0;
    private long lastSenderNotif = 0;
    private String tryReferrer = "";
    private String showScreenQuestId = "";
    private int lastCpuUsage = 0;
    private long lastProcessing = 0;
    /**
     * Loaded from storage but never written from this field; save stores its source argument under
     * this key instead.
     */
    private String wInfo = null;
    private boolean friendsFetched = false;
    private int morningNotifInd = 0;
    private int eveningNotifInd = 0;

    private Flags() {}

    /**
     * Throws when setContext has not been called. Because load runs on every call, stored values
     * overwrite setter changes that were not saved; a failed load leaves the current values as
     * they were.
     */
    public static Flags get() throws Exception {
        if(null == context) {
            throw new Exception("Flags context must be initialized before asking for flags object.");
        }
        else if(null == flags) {
            flags = new Flags();
        }
        flags.load();
        return flags;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Returns false when nothing is stored or any expected key is missing or of the wrong type.
     * Keys read before the failing one have already been applied, so a partial load is possible.
     */
    public boolean load() {
        String json = "";
        try{
            json = Cocos2dxLocalStorage.getItem("planet_native_flags.json");
            Log.i("WordPlanet", json);
            JSONObject elem = new JSONObject(json);
            this.lastDailyNotif = elem.getLong("lastDailyNotif");
            this.lastSenderNotif = elem.getLong("lastSenderNotif");
            this.lastProcessing = elem.getLong("lastProcessing");
            this.lastWrite = elem.getLong("lastWrite");
            this.tryReferrer = elem.getString("tryReferrer");
            this.lastCpuUsage = elem.getInt("lastCpuUsage");
            this.morningNotifInd = elem.getInt("morningNotifInd");
            this.eveningNotifInd = elem.getInt("eveningNotifInd");
            this.wInfo = elem.getString("wInfo");
            Log.i("WordPlanet", "Last daily notif loaded as:" + lastDailyNotif);
        } catch (Exception e){
            Log.e("WordPlanet", "No data for flags yet." + json);
            return false;
        }

        return true;
    }

    public boolean save(String source) {
        JSONObject flagsObj = new JSONObject();
        try {
            flagsObj.put("lastDailyNotif", this.getLastDailyNotif());
            flagsObj.put("lastSenderNotif", this.getLastSenderNotif());
            flagsObj.put("lastProcessing", this.lastProcessing);
            flagsObj.put("tryReferrer", this.tryReferrer);

            flagsObj.put("lastCpuUsage", this.lastCpuUsage);

            flagsObj.put("morningNotifInd", this.morningNotifInd);
            flagsObj.put("eveningNotifInd", this.eveningNotifInd);

            // The caller's source label is stored as wInfo, recording who wrote last.
            flagsObj.put("wInfo", source);
            // Stamped at save time, replacing whatever lastWrite value load brought in.
            this.lastWrite = Util.getCurrentTimestampMs();
            flagsObj.put("lastWrite", this.lastWrite);
            Track.trackCounter("debug", "nf", "write", source, "", "", "", "", "");
            Cocos2dxLocalStorage.setItem("planet_native_flags.json", flagsObj.toString());
            Log.i("WordPlanet", "Saved flags as:" + flagsObj.toString() + "; by: " + source);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.i("WordPlanet", "Exception when saving flags");
            return false;
        }
        return true;
    }

    public long getLastDailyNotif() {
        return lastDailyNotif;
    }

    public void setLastDailyNotif(long lastDailyNotif) {
        this.lastDailyNotif = lastDailyNotif;
    }

    public long getLastSenderNotif() {
        return lastSenderNotif;
    }

    public void setLastSenderNotif(long lastSenderNotif) {
        this.lastSenderNotif = lastSenderNotif;
    }

    public void setTryReferrer(String referrer){
        this.tryReferrer = referrer;
    }

    /**
     * Reloads first so the stored flags are the base, then stores usage as a whole percentage,
     * e.g. 0.437 becomes round(43.7) = 44, and saves with the source flags.
     */
    public void updateCpuUsage() {
        this.load();
        float usage = Util.readCpuUsage();
        this.lastCpuUsage = Math.round(usage*100);
        Log.i("WordPlanet", "Got CPU usage as:" + usage + ";" + this.lastCpuUsage);
        this.save("flags");
    }

    public void setFriendsFetched(boolean friendsFetched) {
        this.friendsFetched = friendsFetched;
    }

    public int getMorningNotifInd() {
        return morningNotifInd;
    }

    public void setMorningNotifInd(int morningNotifInd) {
        this.morningNotifInd = morningNotifInd;
    }

    public int getEveningNotifInd() {
        return eveningNotifInd;
    }

    public void setEveningNotifInd(int eveningNotifInd) {
        this.eveningNotifInd = eveningNotifInd;
    }

    public int getShowScreen() {
        return showScreen;
    }

    public void setShowScreen(int showScreen) {
        Log.i("WordPlanet", "showScreen  = " + showScreen );
        this.showScreen = showScreen;
    }

    public String getShowScreenQuestId() {
        return showScreenQuestId;
    }

    public void setShowScreenQuestId(String showScreenQuestId) {
        this.showScreenQuestId = showScreenQuestId;
    }
}

/*
 * Exposes runtime settings stored as JSON under planet_runtime.json in Cocos2dx local storage.
 * get() requires setContext first, creates a single instance and re-reads storage on every call,
 * and getFieldValue looks a field up in the most recently parsed object.
 */
package in.crossword.wordplanet;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class WTRuntime {
    private static WTRuntime WTRuntime;
    private static Context context;
    /**
     * Starts as an empty object and keeps its previous contents when a load fails.
     */
    private JSONObject  dynamicRuntime;
    private WTRuntime() {
        dynamicRuntime = new JSONObject();
    }

    public static void setContext(Context c) {
        context = c;
    }

    public static WTRuntime get() throws Exception {
        if (context == null) {
            throw new Exception("WTRuntime context must be initialized"
                                + " before asking for WTRuntime object.");
        }

        if (WTRuntime == null) {
            WTRuntime = new WTRuntime();
        }

        WTRuntime.load();

        return WTRuntime;
    }

    /**
     * Returns null, after logging the exception to Crashlytics, when the field is absent.
     */
    public String getFieldValue(String field) {
        Log.d("WordPlanet","calling getField WTRuntime" + field);
        Log.d("WordPlanet","value dynamic content WTRuntime" + dynamicRuntime.toString());
        String value = null;
        try {
            value = dynamicRuntime.getString(field);
            Log.d("WordPlanet","value getField WTRuntime" + value);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (value != null) {
            return value;
        } else {
           return null; 
        }
    }

    /**
     * On a missing or malformed stored string the failure is logged and the earlier parsed object
     * stays in use.
     */
    private boolean load() {
        try {
            String WTRuntimeJsonStr = Cocos2dxLocalStorage.getItem("planet_runtime.json");
            Log.d("WordPlanet", WTRuntimeJsonStr);
            dynamicRuntime = new JSONObject(WTRuntimeJsonStr);
            return true;
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.i("WordPlanet", "No data for WTRuntime yet.");
            return false;
        }
    }
}

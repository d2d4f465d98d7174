/*
 * Collects gameplay tracking counters and routes them either to the JavaScript layer through
 * Util.sendJSCallBack or straight to a tracking server over HTTP. A lazily created singleton,
 * built by get() once setContext has run, loads pending entries, the last sync time, a random
 * origin and a wrapping tracking index from Cocos2dx local storage under one key, and save()
 * writes the same fields back. Messages from the C++ side enter through trackCounterCpp, which
 * drops known engine log lines, trims paths up to assets/ and reports the rest. trackCounterNative
 * takes the JS route when Util.initJSComplete is set and the immediate HTTP route otherwise, and
 * trackCounter joins fields with colons and drops a repeat of the same message at the same
 * timestamp.
 */
package in.crossword.wordplanet;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import in.mellavo.common.Analytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

public class Track {
    /**
     * Key under which each wrapped entry holds its stored payload, and also the key of the entry
     * array in the saved JSON.
     */
    public static final String DATA = "data";
    public static final String TRACKID = "trackId";
    /**
     * Singleton built on the first get(); later calls return it without reloading from storage.
     */
    public static Track        track;
    /**
     * Must be set through setContext before get(), which throws otherwise; getVersionCode also
     * reads the package manager through it.
     */
    public static Context      context = null;
    /**
     * Replaced by a new Controller on every trackCounterImmediate call.
     */
    public static Controller   trackController;
    /**
     * Filled in the constructor and refreshed on each trackCounterImmediate call, since User.get
     * reloads the profile from storage.
     */
    private static User        user;
    /**
     * Last id handed out by getNextTrackingIndex, always in 0..9999, and saved so ids continue
     * across launches once the stored value is read back.
     */
    private static int         trackingIndex;
    private static boolean     attemptImmediateSync;
    /**
     * Read from the stored JSON by load and written by save; it stays 0 when nothing valid is
     * stored.
     */
    private long               lastSync = 0;
    /**
     * Cached package version code; 0 means not read yet or the lookup failed, so getVersionCode
     * tries again on the next call.
     */
    private int               versionCode = 0;
    /**
     * Drawn from Util.getRandomIntInRange(1, 100000) when storage has none, then saved so the same
     * value comes back on later loads.
     */
    private int               origin = 0;
    /**
     * Keys are a full message plus its timestamp, used by trackCounter to send each such pair
     * once.
     */
    private static HashMap<String, Boolean> trackingMap = new HashMap<>();

    /**
     * Tracking entries loaded from local storage.
     */
    private static CopyOnWriteArrayList<JSONObject> trackingData;

    /**
     * A failure here, which User.get raises when its own context is unset, is only logged and
     * leaves user unchanged.
     */
    private Track() {
        try {
            user = User.get();
        } catch (Exception e) {
            Log.i("WordPlanet", "No tracking data yet");
        }
    }

    /**
     * Throws until setContext has been called; the first successful call constructs the instance
     * and then loads its stored state.
     */
    public static Track get() throws Exception {
        if (context == null) {
            throw new Exception("Tracking context needs to be set before getting tracking object.");
        }

        if (track == null) {
            track = new Track();
            track.load();
        }

        return track;
    }

    public static void setContext(Context c) {
        context = c;
    }

    public static boolean attemptSync() {
        return attemptImmediateSync;
    }

    private static void setAttemptSync(boolean _attemptSync) {
        attemptImmediateSync = _attemptSync;
    }

    public long getLastSync() {
        return lastSync;
    }

    public CopyOnWriteArrayList<JSONObject> getTrackingData() {
        return trackingData;
    }

    public int getNumEntries() {
        return trackingData.size();
    }

    /**
     * Wraps each stored entry with a fresh TRACKID from getNextTrackingIndex; these ids are drawn
     * before the stored trackingIndex is read, so with the static index at 0 three entries get ids
     * 1, 2 and 3, and the stored index then overwrites the counter.
     */
    private void load() {
        try {
            String trackJsonStr = Cocos2dxLocalStorage.getItem("planet_native_track.json");

            // A null or malformed stored string throws here and sends control to the catch block,
            // which starts an empty list with a new origin.
            JSONObject data = new JSONObject(trackJsonStr);
            JSONArray trackingDataArr = data.getJSONArray("data");

            JSONObject cur;

            trackingData = new CopyOnWriteArrayList<JSONObject>();
            for (int i = 0; i < trackingDataArr.length(); i++) {
                cur = new JSONObject()
                    .put(TRACKID, "" + getNextTrackingIndex())
                    .put(DATA, trackingDataArr.getJSONObject(i));
                trackingData.add(cur);
            }

            // A missing lastSync throws and reaches the catch block, which replaces the entries
            // wrapped above with an empty list.
            lastSync = data.getLong("lastSync");

            // Saves written without an origin get a new random one, which becomes stable once
            // save() runs.
            if (data.has("origin")) {
                origin = data.getInt("origin");
            } else {
                origin = Util.getRandomIntInRange(1, 100000);
                Log.i("WordPlanet", "Creating new origin:" + origin);
            }

            if (data.has("trackingIndex")) {
                trackingIndex = data.getInt("trackingIndex");
            }

            // Called only to fill the versionCode cache; the returned value is not used here.
            getVersionCode();
        } catch (Exception e) {
            Log.i("WordPlanet", "No tracking data yet.");
            trackingData = new CopyOnWriteArrayList<JSONObject>();
            origin = Util.getRandomIntInRange(1, 100000);
            Log.i("WordPlanet", "Creating new origin:" + origin);
        }
    }

    /**
     * Reads the version code from the package manager once and caches it; any lookup failure
     * returns 0 and leaves the cache empty for the next call.
     */
    public int getVersionCode() {
        if (versionCode == 0) {
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                versionCode = 0;
            }
        }

        return versionCode;
    }

    /**
     * Unwraps each entry back to its DATA payload, so track ids are not stored and load assigns
     * new ones; returns false after logging to Crashlytics if anything throws.
     */
    public boolean save() {
        try {
            JSONObject       curJO;
            JSONObject       data = new JSONObject();
            // The CopyOnWriteArrayList iterator walks a snapshot, so entries added while saving
            // are left for the next save.
            Iterator<JSONObject> iter = trackingData.iterator();
            JSONArray trackingDataArr = new JSONArray();

            while (iter.hasNext()) {
                curJO = iter.next();
                // An entry without a DATA object throws here, making the whole save fail and
                // nothing get written.
                trackingDataArr.put(curJO.getJSONObject(DATA));
            }

            data.put(DATA, trackingDataArr);
            data.put("lastSync", lastSync);
            data.put("origin", origin);
            data.put("trackingIndex", trackingIndex);

            Cocos2dxLocalStorage.setItem("planet_native_track.json", data.toString());

            return true;
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * Centralised method to send tracking requests from cpp code.
     * Known engine log messages are skipped; everything else is tracked
     * and reported as a JS error.
     */
    public static void trackCounterCpp(String category, String action, String label, String value, String v1, 
            String v2, String v3, String v4, String v5) {
        // Skip known engine log messages.
        if (    !label.startsWith("cocos2d: fullPathForFilename:") &&
                !label.startsWith("DEBUG::") &&
                !label.startsWith("TRACE::") &&
                !label.startsWith("INFO::") &&
                !label.startsWith("WARNING::") &&
                !label.startsWith("ERROR::") &&
                !label.startsWith("\n") &&
                !label.startsWith("Inner ") &&
                !label.startsWith("Evaluating ") &&
                !label.startsWith("offest ") &&
                !label.startsWith("ScriptingCore:: evaluateScript fail:") &&
                !label.startsWith("In the constructor of") &&
                !label.startsWith("Number of") &&
                !label.startsWith("cocos2d: SpriteBatchNode:") &&
                !label.startsWith("jsbindings: finalizing JS") &&
                !label.startsWith("debug info:") &&
                !label.startsWith("basic_object_finalize") &&
                !label.startsWith("[WebSocket::init]") &&
                !label.startsWith("In the") &&
                !label.startsWith("create rendererRecreatedListener for GLProgramState") &&
                !label.startsWith("cocos2d: QuadCommand: resizing index") &&
                !label.startsWith("Cocos2d-JS v3.") &&
                !label.startsWith("JS: <no filename=\"filename\">") &&
                !label.startsWith("reload all texture") &&
                !label.startsWith("Dirty Uniform and Attributes of GLProgramState") &&
                !label.startsWith("Response failed, error buffer") && 
                !label.startsWith("if the index doesn") &&
                !label.startsWith("touchesBegan") &&
                !label.startsWith("touchesEnded") &&
                !label.startsWith("OpenGL") &&
                !label.startsWith("debug server") &&
                !label.startsWith("cocos_audioengine_focus_change") &&
                !label.startsWith("cocos2d: SpriteFrameCache:") &&
                !label.startsWith("cocos2d: unsupported image format!")
          ) {
              // Keeps only the text after the first assets/, so a label such as
              // /data/app/assets/src/game.js:12 becomes src/game.js:12.
              int assetsIndex = label.indexOf("assets/");
              if (assetsIndex != -1) {
                  label = label.substring(assetsIndex + "assets/".length());
              }
            // The trimmed label is used for the counter, the analytics event and the debug alert
            // alike.
            String cleanLabel = label;
            trackCounter(category, action, cleanLabel, value, v1, v2, v3, v4, v5);

                // sync as a fabric event.
                if (Util.getVersionCode() % 2 == 0) {
                    // An even Util.getVersionCode() sends the event as jsError and an odd one as
                    // jsErrorStaging, so version 42 reports jsError and 43 jsErrorStaging.
                    Analytics.syncFabricEvent( "jsError", Util.getBuildVersion() + " " + cleanLabel);
                } else {
                    Analytics.syncFabricEvent( "jsErrorStaging", Util.getBuildVersion() + " " + cleanLabel);
                }

                // do a alert dialog on debugging mode...
                try {
                    // The alert appears only when the debug option equals 1; any exception from
                    // Game or the dialog is swallowed so reporting still completes.
                    int showDebugOptions = Game.getInstance().getShowDebugOptions();
                    Log.d("WordPlanet", "JS Error alert: " + showDebugOptions);
                    if(showDebugOptions == 1){
                    Util.showAlert("JS Error", cleanLabel);
                    }
                } catch(Exception e) {
                }
          } else if (label.startsWith("Response failed, error buffer")) {
        // stop all syncs
        Util.sendJSCallBack("utilObj.stopSyncs", "");
      }
    }

    /**
     * Turns colons into dashes and removes newlines so a field cannot add separators to the
     * colon-delimited message; "a:b\nc" becomes "a-bc".
     */
    private static String sanitizeTrackingFields(String str) {
        return str.replace(":", "-").replace("\n", "");
    }

    /**
     * Does nothing when category is null or empty; other null fields become empty strings, except
     * v4, which becomes "0".
     */
    public static void trackCounter(String category, String action, String label, String value, String v1, String v2, String v3, String v4, String v5) {
        if(category != null && !category.isEmpty()){
            try {
                String msg;

                if(action == null) {
                    action = "";
                }

                if(label == null) {
                    label = "";
                }

                if(value == null) {
                    value = "";
                }

                if(v1 == null) {
                    v1 = "";
                }

                if(v2 == null) {
                    v2 = "";
                }

                if(v3 == null) {
                    v3 = "";
                }

                if(v4 == null) {
                    v4 = "0";
                }

                if(v5 == null) {
                    v5 = "";
                }

                action = sanitizeTrackingFields(action);
                label = sanitizeTrackingFields(label);
                value = sanitizeTrackingFields(value);

                v1 = sanitizeTrackingFields(v1);
                v2 = sanitizeTrackingFields(v2);
                v3 = sanitizeTrackingFields(v3);
                v4 = sanitizeTrackingFields(v4);
                v5 = sanitizeTrackingFields(v5);

                // With category game, action win, label lvl:3 and every other field null, msg is
                // game:win:lvl-3:::::0: after the defaults and sanitising above.
                msg = "" + category + ":" + action + ":" + label + ":" + value + ":" + v1 + ":" + v2 + ":" + v3 + ":" + v4 + ":" + v5;

                // The same message sent twice with the same Util.getCurrentTimestamp value goes
                // out once; a later timestamp makes a new key, so it is sent again.
                String trackKey = msg + ":" + Util.getCurrentTimestamp();
                if(trackingMap.get(trackKey) != null){
                    //Skip a request already sent with the same timestamp
                    Log.i("WordPlanet", "Not Sending back:" + msg);
                    return;
                }
                else{
                    trackingMap.put(trackKey, true);
                }

                Log.i("WordPlanet", "Sending back:" + msg);

                //JS should be loaded before this callback gets triggered.
                if (!Util.initJSComplete) {
                    // When JS is not ready, the callback is delayed 20 seconds on a one-shot Timer
                    // whose task cancels that timer so its thread ends after firing.
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            t.cancel();
                            Util.sendJSCallBack("trackObj.processNativeTracking", msg);
                        }
                    }, 20000);
                }
                else {
                    // JS is ready, so the message goes to trackObj.processNativeTracking at once.
                    Util.sendJSCallBack("trackObj.processNativeTracking", msg);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * If javascript has loaded, do js callback, and javascript will take care
     * of processing the tracking information. if JS has not loaded, we will
     * call immediate tracking method.
     */
    public static void trackCounterNative(String category, String action, String label, String value, String v1, 
            String v2, String v3, String v4, String v5) {
        // Before JS is up, counters bypass the deduplication and JS callback and go to the server
        // directly.
        if(Util.initJSComplete) {
            trackCounter(category, action, label, value, v1, v2, v3, v4, v5);
        } else {
            trackCounterImmediate(category, action, label, value, v1, v2, v3, v4, v5);
        }
    }

    /**
     * Sends the tracking request to the server immediately from native code.
     */
    public static void trackCounterImmediate(String category, String action, String label, String value, String v1, 
            String v2, String v3, String v4, String v5) {
        // Unlike trackCounter, fields are neither sanitised nor defaulted here, so a null field
        // appears as "null" in the tr string; any failure, such as User.get throwing without a
        // context, is only logged to Crashlytics.
        try {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            JSONObject paramData = new JSONObject();
            paramData.put("c", "track");
            paramData.put("a", "sync");

            user = User.get();

            JSONObject data = new JSONObject();
            String refId = "" + user.getRefId();
            data.put("tid", "1");
            data.put("gid", "15");
            data.put("cli", "0");
            data.put("or", "1");
            data.put("rid", refId);
            // Field order differs from the JS message: the version code and a timestamp follow v3,
            // v5 comes before v4, and the string ends with ^.
            data.put("tr", refId + ":" + category + ":" + action + ":" + label + ":" + value + ":" + v1 + ":" + v2 + ":" + v3 + ":" + 
                         Util.getVersionCode() + ":" + Util.getCurrentTimestamp() + ":" + v5 + ":" + v4 + ":" + "^");

            paramData.put("d", data);
            // The whole request body travels as one JSON string in the data parameter.
            paramMap.put("data", paramData.toString());

            trackController = new Controller("https://track-server.example:11000/rest");
            trackController.sendHttpRequest("track", "sync", paramMap);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Increments and wraps modulo 10000, so 9998 gives 9999 and 9999 gives 0.
     */
    private static int getNextTrackingIndex() {
        trackingIndex = (trackingIndex + 1) % 10000;
        return trackingIndex;
    }

   /**
     * Response handler for the tracking requests; logs unknown actions.
     */
    public static void respHandler(String action, JSONObject response, boolean cached) {
        // A sync response needs no handling; any other action is logged with its data, and the
        // cached flag is not read.
        if (action.equals("sync")) {
            //everything ok
        } else {
            Log.i("WordPlanet", "Unknown action received from server."
                                 + "Action:" + action + ";Data:" + response);
        }
    }

    /**
     * Delegates with both localServer and force set to false.
     */
    public void syncTracking() {
        syncPendingTracking(false, false);
    }

    public void syncPendingTracking(boolean localServer, boolean force) {
    }
}

/*
 * Applies user properties pushed in messaging payloads to analytics and records each one, with its
 * default, its expiry in days and the time it was saved, in planet_firebase_properties.json in
 * Cocos2dx local storage. On init, expired records are reverted to their default and deleted, and
 * after three seconds remote config is fetched. The Activity stored by init is reused when
 * handling notifications, so init should run first.
 */
package in.mellavo;

import android.app.Activity;
import android.os.CountDownTimer;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import in.crossword.wordplanet.Util;
import in.mellavo.common.Analytics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class FirebaseRuntime {

    /**
     * Set only by init. Before init runs, handleFirebasePropertyNotif passes null to
     * Analytics.init.
     */
    private static Activity activity;

    

    /*stores a received property value locally together with its default value, expiry period
    and the time it was received*/
    public static void handleFirebasePropertyHistory(String key, JSONObject value) {
        try {
            String dataString = Cocos2dxLocalStorage.getItem("planet_firebase_properties.json");
            // A null stored string starts a fresh object. Other stored keys are kept, and only
            // this key is replaced.
            JSONObject dataObj = dataString != null ?  new JSONObject(dataString) : new JSONObject();
            JSONObject valueObj = new JSONObject();
            String v = value.get("value").toString();
            String def = value.get("default").toString();
            // The expiry must be integer text. Anything else throws, is logged below, and nothing
            // is saved.
            int e = Integer.valueOf(value.get("expiry").toString()); //in days
       
            valueObj.put("value", v);
            valueObj.put("default", def);
            valueObj.put("expiry", e);
            // The save time, which resetExpiredProperties treats as seconds by adding 86400 per
            // day of expiry.
            valueObj.put("ts", Util.getCurrentTimestamp());
            dataObj.put(key, valueObj);
            Cocos2dxLocalStorage.setItem("planet_firebase_properties.json", dataObj.toString());
            String fstate = "saving file state=" + Cocos2dxLocalStorage.getItem("planet_firebase_properties.json");
        } catch (Exception ex) {
            String errMsg = "handleFirebasePropertyHistory EXCEPTION=" + ex.toString();
            Analytics.logException(ex);
        }
    }

    /**
     * Only messages carrying ps_user_properties are handled. Each entry has its own try, so one
     * bad entry does not stop the rest, and entries without a value are skipped.
     */
    public static void handleFirebasePropertyNotif(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().containsKey("ps_user_properties")) {
            try {
                Analytics.init(activity);
                String u = remoteMessage.getData().get("ps_user_properties");
                JSONObject propsObj = new JSONObject(u);
                Iterator<String> keys = propsObj.keys();
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        Object valObj = propsObj.get(key);
                        // Each entry is re-parsed from its string form, so it must itself be a
                        // JSON object.
                        JSONObject value = new JSONObject(valObj.toString());
                        if (value.has("value")) {
                            String msg = "setting property key=" + key + " value=" + value.get("value").toString();
                            Analytics.setUserProperty(key, value.get("value").toString());
                            handleFirebasePropertyHistory(key, value);
                        }
                    } catch (Exception ex1) {
                        String errMsg = "handleFirebasePropertyNotif 1 EXCEPTION=" + ex1.toString();
                        Analytics.logException(ex1);
                    }
                }

            } catch (Exception ex) {
                String errMsg = "handleFirebasePropertyNotif 2 EXCEPTION=" + ex.toString();
                Analytics.logException(ex);
            }
        }
    }

    public static void init(Activity a) {
        activity = a;
        // Firebase is initialized before analytics, and expired properties are reverted before the
        // remote config fetch.
        FirebaseApp.initializeApp(activity);
        Analytics.init(activity);
        resetExpiredProperties();
        // The interval equals the duration, so this acts as a single three-second delay ending in
        // one fetch in onFinish.
        new CountDownTimer(3000, 3000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Analytics.fetchAndActivateRemoteConfig();
            }
        }.start();
    }

    public static void resetExpiredProperties() {
        try {
            String dataString = Cocos2dxLocalStorage.getItem("planet_firebase_properties.json");
            // With no stored data there is nothing to expire.
            if (dataString == null) {
                return;
            }
            JSONObject dataObj = new JSONObject(dataString);
            // iterate over a copy of the keys, since expired entries are removed from dataObj
            List<String> keyList = new ArrayList<>();
            for (Iterator<String> it = dataObj.keys(); it.hasNext(); ) {
                keyList.add(it.next());
            }
            Iterator<String> keys = keyList.iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                Object objData = dataObj.get(key);
                JSONObject value = new JSONObject(objData.toString());
                // Entries without an expiry are never removed.
                if (value.has("expiry")) {
                    int expiry = value.getInt("expiry");
                    long ts = value.getLong("ts");
                    // A negative expiry never expires. For example, expiry 2 with ts 1000 expires
                    // once the current timestamp exceeds 173800.
                    if (expiry > -1 && ts + (86400 * expiry) < Util.getCurrentTimestamp()) {
                        // The default is applied as the property before the record is dropped.
                        Analytics.setUserProperty(key, value.get("default").toString());
                        dataObj.remove(key);
                    }
                }
            }
            // Written back even when nothing expired. An exception earlier, such as an entry
            // missing ts or default, skips this write, so removals are lost while their defaults
            // were already applied.
            Cocos2dxLocalStorage.setItem("planet_firebase_properties.json", dataObj.toString());
            String fstate = "expiry file state=" + Cocos2dxLocalStorage.getItem("planet_firebase_properties.json");
        } catch (Exception ex) {
            String errMsg = "resetExpiredProperties EXCEPTION=" + ex.toString();
            Analytics.logException(ex);
        }
    }
}

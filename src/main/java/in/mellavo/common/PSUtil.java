package in.mellavo.common;

import android.app.Activity;
import android.content.Context;
import android.os.BatteryManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import in.crossword.wordplanet.Util;

import io.flutter.plugin.common.MethodCall;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device and app helpers shared by the common modules.
 */
public class PSUtil {
    private static Context context = null;

    public static void setContext(Context c) {
        context = c;
    }

    /** The engine's activity, or null before it started. */
    public static Activity getActivity() {
        return (Activity) Cocos2dxActivity.getContext();
    }

    public static String getCountry() {
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    /** The install attribution as JSON ({"trackerName": ...}); "" while Adjust knows none. */
    public static String getAdjustUserAttribution() {
        AdjustAttribution attribution = Adjust.getAttribution();
        if (attribution == null) return "";
        try {
            return new JSONObject().put("trackerName", attribution.trackerName).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public static long getCurrentTimestamp() {
        return Util.getCurrentTimestamp();
    }

    /** Starts the ad SDK through the app's AdsManager (set up by the AdsManager host). */
    public static void initAds() {
        AppActivity.adsManager.init(getActivity());
    }

    /** Percent, or -1 when unavailable. */
    public static int getBatteryLevel() {
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            return level < 0 ? -1 : level;
        } catch (Exception e) {
            return -1;
        }
    }

    public static void showMessage(String message) {
        Util.showMessage(message);
    }

    /** Dart "psutil": answers the value named by the argument "name"; "" for an unknown name. */
    public static String handleDartCall(MethodCall call) {
        String name = call.argument("name");
        if ("country".equals(name)) return getCountry();
        if ("timestamp".equals(name)) return "" + getCurrentTimestamp();
        if ("batteryLevel".equals(name)) return "" + getBatteryLevel();
        if ("attribution".equals(name)) return getAdjustUserAttribution();
        return "";
    }
}

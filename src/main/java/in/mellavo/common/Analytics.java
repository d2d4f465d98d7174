package in.mellavo.common;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Analytics and crash reporting for the native layer. Exceptions and reports go to Crashlytics;
 * events and user properties are logged.
 */
public class Analytics {
    private static Activity activity = null;

    public static void init(Activity a) {
        activity = a;
    }

    public static void logException(Exception e) {
        Crashlytics.logException(e);
    }

    public static void sendReport(String report) {
        Crashlytics.log(report);
    }

    public static void syncFabricEvent(String event, String label) {
        Crashlytics.log(event + ": " + label);
    }

    public static void invite(String method, String content, int count) {
        Log.i("WordPlanet", "invite:" + method + ":" + content + ":" + count);
    }

    public static void fetchAndActivateRemoteConfig() {
        Log.i("WordPlanet", "remote config: fetch and activate");
    }

    public static void setUserProperty(String key, String value) {
        Log.i("WordPlanet", "user property " + key + "=" + value);
    }

    public static void offerwallEventFor(String event, String network) {
        Log.i("WordPlanet", "offerwall:" + network + ":" + event);
    }
}

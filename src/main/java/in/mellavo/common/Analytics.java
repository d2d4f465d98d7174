/*
 * Sends exceptions and free-text reports to Crashlytics, and game events to Firebase Analytics
 * with each event's values packed into a Bundle of string or int parameters. Every event and
 * user-property method shares the FirebaseAnalytics instance that init stores in a static field.
 */
package in.mellavo.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Analytics and crash reporting for the native layer. Exceptions and reports go to Crashlytics;
 * events and user properties go to Firebase Analytics, which init must have set up.
 */
public class Analytics {
    /**
     * Null until init runs, and the methods that use it do not check for null, so init has to run
     * before any of them.
     */
    private static FirebaseAnalytics firebaseAnalytics = null;

    public static void init(Activity a) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(a);
    }

    public static void logException(Exception e) {
        Crashlytics.logException(e);
    }

    public static void sendReport(String report) {
        Crashlytics.log(report);
    }

    public static void syncFabricEvent(String event, String label) {
        Bundle params = new Bundle();
        // Every event sent this way carries one string parameter keyed "label", whatever the event
        // name is.
        params.putString("label", label);
        firebaseAnalytics.logEvent(event, params);
    }

    public static void invite(String method, String content, int count) {
        Bundle params = new Bundle();
        params.putString("method", method);
        params.putString("content", content);
        params.putInt("count", count);
        firebaseAnalytics.logEvent("invite", params);
    }

    public static void fetchAndActivateRemoteConfig() {
        Log.i("WordPlanet", "remote config: fetch and activate");
    }

    public static void setUserProperty(String key, String value) {
        firebaseAnalytics.setUserProperty(key, value);
    }

    public static void offerwallEventFor(String event, String network) {
        Bundle params = new Bundle();
        params.putString("network", network);
        // The event name gets a prefix, so an event "show" is logged as "offerwall_show" with the
        // network as its parameter.
        firebaseAnalytics.logEvent("offerwall_" + event, params);
    }
}

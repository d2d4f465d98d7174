// Stand-in for the Odeeo audio ad SDK (io.odeeo.sdk): only the members this project calls. It serves
// no network ads: initialize reports success for any non-empty app key, and pause/resume are passed
// to the ad units that are playing.
package io.odeeo.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import io.odeeo.sdk.common.SdkInitializationListener;

public final class OdeeoSDK {
    static final List<AdUnit> adUnits = new ArrayList<>();
    private static SdkInitializationListener initializationListener;
    private static boolean doNotSell;
    private static String publisherUserId = "";

    private OdeeoSDK() {}

    public static void setDoNotSell(boolean value) { doNotSell = value; }

    public static void setOnInitializationListener(SdkInitializationListener listener) { initializationListener = listener; }

    public static void addCustomAttribute(String key, String value) {}

    public static void setPublisherUserID(String id) { publisherUserId = id; }

    public static void initialize(Activity activity, String appKey) {
        if (initializationListener == null) return;
        if (activity == null || appKey == null || appKey.isEmpty()) {
            initializationListener.onInitializationFailed(1, "missing activity or app key");
        } else {
            initializationListener.onInitializationSucceed();
        }
    }

    public static void onPause() {
        for (AdUnit unit : new ArrayList<>(adUnits)) unit.onAppPause();
    }

    public static void onResume() {
        for (AdUnit unit : new ArrayList<>(adUnits)) unit.onAppResume();
    }
}

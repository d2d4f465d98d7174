/*
 * Stand-in for the Amazon APS SDK: only the members this project calls; a bid request answers
 * from its slot ids and from ApsStandIn (registered app key, failing slot ids).
 */
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;
    private final String appKey;

    private AdRegistration(String appKey) { this.appKey = appKey; }

    /** Registers the app key; the first key given stays. */
    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null) instance = new AdRegistration(appKey);
        return instance;
    }

    public static synchronized boolean isInitialized() { return instance != null; }

    public static synchronized String getAppKey() { return instance == null ? null : instance.appKey; }

    static synchronized void reset() { instance = null; }
}

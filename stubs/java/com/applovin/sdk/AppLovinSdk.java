/*
 * Stand-in for the AppLovin MAX SDK: only the members this project calls; ads answer from
 * the ad unit ids they are given and from AppLovinStandIn (fill, failures, revenue, network).
 */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    private static Context appContext;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private AppLovinSdkInitializationConfiguration configuration;

    private AppLovinSdk() {}

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (context != null) appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    static synchronized void resetInstance() { instance = null; }

    /** Context the SDK was last given; ad views are built with it. */
    public static Context getContext() { return appContext; }

    public AppLovinSdkSettings getSettings() { return settings; }

    public AppLovinSdkInitializationConfiguration getConfiguration() { return configuration; }

    public boolean isInitialized() { return configuration != null; }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        this.configuration = configuration;
        AppLovinStandIn.initializeCount++;
        final AppLovinSdkConfiguration sdkConfiguration = new AppLovinSdkConfiguration();
        if (listener != null) AppLovinStandIn.post(() -> listener.onSdkInitialized(sdkConfiguration));
    }

    public void showMediationDebugger() {
        AppLovinStandIn.mediationDebuggerShownCount++;
    }
}

/*
 * Stand-in for the AppLovin MAX SDK: only the members this project calls; ads answer from
 * the ad unit ids they are given and from AppLovinStandIn (fill, failures, revenue, network).
 */
package com.applovin.sdk;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;
    private static boolean doNotSell;

    public static void setHasUserConsent(boolean consent) { hasUserConsent = consent; }
    public static boolean hasUserConsent() { return hasUserConsent; }
    public static void setDoNotSell(boolean value) { doNotSell = value; }
    public static boolean isDoNotSell() { return doNotSell; }
}

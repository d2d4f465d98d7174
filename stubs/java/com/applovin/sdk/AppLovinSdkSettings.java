/*
 * Stand-in for the AppLovin MAX SDK: only the members this project calls; ads answer from
 * the ad unit ids they are given and from AppLovinStandIn (fill, failures, revenue, network).
 */
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdkSettings {
    private boolean verboseLogging;
    private boolean creativeDebuggerEnabled;
    private String userIdentifier;
    private final Map<String, String> extraParameters = new HashMap<>();

    public void setVerboseLogging(boolean enabled) { verboseLogging = enabled; }
    public boolean isVerboseLoggingEnabled() { return verboseLogging; }
    public void setCreativeDebuggerEnabled(boolean enabled) { creativeDebuggerEnabled = enabled; }
    public boolean isCreativeDebuggerEnabled() { return creativeDebuggerEnabled; }
    public String getUserIdentifier() { return userIdentifier; }
    public void setUserIdentifier(String userIdentifier) { this.userIdentifier = userIdentifier; }
    public void setExtraParameter(String key, String value) { extraParameters.put(key, value); }
    public Map<String, String> getExtraParameters() { return extraParameters; }
}

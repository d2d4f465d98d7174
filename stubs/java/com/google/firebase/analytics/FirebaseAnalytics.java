/*
 * Stand-in for Firebase Analytics: only the members this project calls. Logged events (name and
 * parameters) and user properties are kept in memory instead of being sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FirebaseAnalytics {
    /** Events logged so far, oldest first. */
    public static final List<Bundle> loggedEvents = new ArrayList<>();
    public static final List<String> loggedEventNames = new ArrayList<>();
    /** User properties set so far, by name. */
    public static final Map<String, String> userProperties = new TreeMap<>();
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        loggedEventNames.add(name);
        loggedEvents.add(params == null ? new Bundle() : new Bundle(params));
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }
}

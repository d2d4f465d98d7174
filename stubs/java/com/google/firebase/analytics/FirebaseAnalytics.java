/*
 * Stand-in for Firebase Analytics: only the members this project calls. Logged events are kept in
 * memory (name and parameters) instead of being sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    /** Events logged so far, oldest first. */
    public static final List<Bundle> loggedEvents = new ArrayList<>();
    public static final List<String> loggedEventNames = new ArrayList<>();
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
}

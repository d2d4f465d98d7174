/*
 * Stand-in for the legacy Fabric Crashlytics SDK: only the members this project calls. Reports go
 * to the device log instead of a crash-reporting service.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }

    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }
}

/* Stand-in for the SafeDK instrumentation logger that FlutterPopupActivity calls: logs to logcat. */
package com.safedk.android.utils;

public class Logger {
    public static void d(String message) {
        android.util.Log.d("SafeDK", message);
    }
}

package in.mellavo.common;

import android.content.Context;

import in.crossword.wordplanet.WTRuntime;

/**
 * Raw values of the runtime settings the script side saves (planet_runtime.json).
 */
public class PSRuntime {
    private static Context context = null;

    public static void setContext(Context c) {
        context = c;
    }

    /** Null when the key is absent or nothing is saved. */
    public static String getRawRuntimeString(String key) {
        try {
            return WTRuntime.get().getFieldValue(key);
        } catch (Exception e) {
            return null;
        }
    }
}

package in.mellavo.common;

import android.content.Context;

/**
 * Server time helper; holds the context it is initialised with.
 */
public class PSServerTime {
    private static Context context = null;

    public static void init(Context c) {
        context = c;
    }
}

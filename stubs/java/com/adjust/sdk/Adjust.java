/* Stand-in for the Adjust SDK's entry point: only getAttribution, which works out the attribution
 * from the install referrer that AdjustReferrerReceiver kept in the app's preferences: its
 * utm_source as the tracker name, "Organic" when the referrer has no utm_source; null while no
 * referrer was kept (Adjust knows no attribution yet). */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

public class Adjust {
    public static AdjustAttribution getAttribution() {
        Context context = application();
        String referrer = context == null ? null
                : context.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE).getString("install_referrer", null);
        if (referrer == null) {
            return null;
        }
        String source = Uri.parse("?" + referrer).getQueryParameter("utm_source");
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerName = source == null || source.isEmpty() ? "Organic" : source;
        return attribution;
    }

    /** The app this process runs, as the SDK knows it from its start. */
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}

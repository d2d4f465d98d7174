/* Stand-in for the Adjust SDK's entry point: only getAttribution, which works out the attribution
 * from the install referrer that AdjustReferrerReceiver kept: its utm_source as the tracker name,
 * "Organic" when no referrer or no utm_source was kept. */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

public class Adjust {
    /** The application, once the referrer receiver has run. */
    static Context context;

    public static AdjustAttribution getAttribution() {
        String referrer = context == null ? null
                : context.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE).getString("install_referrer", null);
        String source = referrer == null ? null : Uri.parse("?" + referrer).getQueryParameter("utm_source");
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerName = source == null || source.isEmpty() ? "Organic" : source;
        return attribution;
    }
}

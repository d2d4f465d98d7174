/* Stand-in for the Adjust SDK's install-referrer receiver: keeps the "referrer" extra of an
 * INSTALL_REFERRER broadcast in the SharedPreferences "adjust_preferences" (key "install_referrer")
 * for the attribution (Adjust.getAttribution). */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        context.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE).edit()
                .putString("install_referrer", referrer).putLong("install_referrer_time", System.currentTimeMillis())
                .apply();
    }
}

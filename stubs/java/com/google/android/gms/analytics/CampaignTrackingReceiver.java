/* Stand-in for Google Analytics' install-campaign receiver: keeps the "referrer" extra of an
 * INSTALL_REFERRER broadcast in the SharedPreferences "gaInstallData" (key "referrer") for the
 * campaign hit. */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) || referrer == null) {
            return;
        }
        context.getSharedPreferences("gaInstallData", Context.MODE_PRIVATE).edit()
                .putString("referrer", referrer).apply();
    }
}

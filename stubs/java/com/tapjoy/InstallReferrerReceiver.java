/* Stand-in for the Tapjoy SDK: only the members this project calls. Connect succeeds for any non-empty
 * SDK key; the currency balance is a local ledger in the SharedPreferences "tjcPrefrences" (key
 * "currency_balance") that the offerwall credits; the offerwall shows as TJAdUnitActivity. */
package com.tapjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Keeps the "referrer" extra of an INSTALL_REFERRER broadcast under "InstallReferrer" in tjcPrefrences. */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences(Tapjoy.PREFS, Context.MODE_PRIVATE).edit()
                    .putString("InstallReferrer", referrer).apply();
        }
    }
}

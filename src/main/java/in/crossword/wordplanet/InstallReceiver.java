/*
 * Receives the install broadcast and passes the same context and intent, in turn, to the
 * install-referrer receivers of Adjust, Google Analytics and Tapjoy, logging any failure to
 * Crashlytics.
 */
package in.crossword.wordplanet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.tapjoy.InstallReferrerReceiver;

public class InstallReceiver extends BroadcastReceiver {

    private User user = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        //region Adjust Integration
        try {
            // Each receiver has its own try, so an exception in one still lets the later ones see
            // the broadcast.
            new AdjustReferrerReceiver().onReceive(context, intent);
        }catch (Exception x){
            Log.i("WordPlanet", "Failed to send install tracking to Adjust");
            Crashlytics.logException(x);
        }
        //endregion

        //region Google Analytics Integration
        try{
            new CampaignTrackingReceiver().onReceive(context, intent);
        }catch (Exception x){
            Log.i("WordPlanet", "Failed to send install tracking to Google");
            Crashlytics.logException(x);
        }
        //endregion

        //region Tapjoy Integration
        try{
            new InstallReferrerReceiver().onReceive(context, intent);
        }catch (Exception x){
            Log.i("WordPlanet", "Failed to send install tracking to Tapjoy");
            Crashlytics.logException(x);
        }
        //endregion
    }
}

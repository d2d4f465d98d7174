/*
 * Android side of ForceClose: closes the full-screen ad shown over the game by bringing the game's
 * activity (AdmonMediationSettings.instance.activity) back to the front with CLEAR_TOP, which
 * finishes every activity above it in the task, the ad's activity included. Runs on the UI thread;
 * does nothing without an activity.
 */
package `in`.mellavo.admon.feature

import android.content.Intent
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.Logger

object AndroidForceClose {

    fun forceCloseAd() {
        val activity = AdmonMediationSettings.instance.activity ?: return
        activity.runOnUiThread {
            Logger.d("Feature:", "ForceClose: closing the ad over ${activity.javaClass.simpleName}")
            val intent = Intent(activity, activity.javaClass)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            activity.startActivity(intent)
        }
    }
}

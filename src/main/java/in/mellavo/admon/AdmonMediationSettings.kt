/*
 * Holds one shared Activity reference and Activity class for the SDK, written through companion
 * helpers into a lazily created single instance.
 */
package `in`.mellavo.admon

import android.app.Activity

class AdmonMediationSettings private constructor() {
    var activity: Activity? = null
    var activityClass: Class<*>? = null

    companion object {
        val instance: AdmonMediationSettings by lazy {
            AdmonMediationSettings()
        }

        fun setActivity(act: Activity) {
            instance.activity = act
        }

        fun setActivityClass(actClass: Class<*>) {
            instance.activityClass = actClass
        }
    }
}

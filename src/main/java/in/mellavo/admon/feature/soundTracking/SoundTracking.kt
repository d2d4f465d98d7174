/*
 * Sound tracking: at the start and end of a full-screen ad, sends the device volume and the game's
 * sound setting, for a sampled share of users (see SampledTracking). The runtime
 * "admon_sound_tracking" is the sampling percentage.
 */
package `in`.mellavo.admon.feature.soundTracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.SampledTracking

class SoundTracking : SampledTracking("SoundTracking", "admon_sound_tracking") {

    fun sendTracking(adType: String, event: String) {
        if (!isFeatureEnabled) return
        AdmonMediation.instance.featureController.unifiedTracking.trackDeviceVolumePercentage(adType, event)
    }
}

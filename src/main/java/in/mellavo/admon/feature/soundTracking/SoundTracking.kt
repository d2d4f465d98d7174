/*
 * Sound tracking: at the start and end of a full-screen ad, sends the device volume and the game's
 * sound setting, for a sampled share of users. The runtime "admon_sound_tracking" is the sampling
 * percentage (0 to 100); the roll is made once per initialize.
 */
package `in`.mellavo.admon.feature.soundTracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import kotlin.random.Random

class SoundTracking : FeatureInterface {

    private var samplingPercentage = 0
    var isFeatureEnabled = false
        private set

    override suspend fun initialize() {
        if (loadRuntime()) updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val runtime = AdmonMediation.instance.admonConfig.getRuntime("admon_sound_tracking")
        samplingPercentage = runtime.toIntOrNull() ?: -1
        val loaded = samplingPercentage in 0..100
        FeatureHealth.checkRuntime("SoundTracking", loaded, runtime, samplingPercentage.toString())
        return loaded
    }

    override suspend fun updateEligibility() {
        isFeatureEnabled = Random.nextInt(100) < samplingPercentage
        FeatureHealth.checkEligibility("SoundTracking", isFeatureEnabled, if (isFeatureEnabled) "" else "sampling@", "$samplingPercentage@")
    }

    fun sendTracking(adType: String, event: String) {
        if (!isFeatureEnabled) return
        AdmonMediation.instance.featureController.unifiedTracking.trackDeviceVolumePercentage(adType, event)
    }
}

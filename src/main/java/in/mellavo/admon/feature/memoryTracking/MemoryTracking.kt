/*
 * Memory tracking: on ad load, view and close, sends the device's free memory, the memory the app
 * uses and the counts of loaded ad units, for a sampled share of users. The runtime
 * "admon_memory_tracking" is the sampling percentage (0 to 100); the roll is made once per
 * initialize.
 */
package `in`.mellavo.admon.feature.memoryTracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.MediationUtil
import kotlin.random.Random

class MemoryTracking : FeatureInterface {

    private var samplingPercentage = 0
    var isFeatureEnabled = false
        private set

    override suspend fun initialize() {
        if (loadRuntime()) updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val runtime = AdmonMediation.instance.admonConfig.getRuntime("admon_memory_tracking")
        samplingPercentage = runtime.toIntOrNull() ?: -1
        val loaded = samplingPercentage in 0..100
        FeatureHealth.checkRuntime("MemoryTracking", loaded, runtime, samplingPercentage.toString())
        return loaded
    }

    override suspend fun updateEligibility() {
        isFeatureEnabled = Random.nextInt(100) < samplingPercentage
        FeatureHealth.checkEligibility("MemoryTracking", isFeatureEnabled, if (isFeatureEnabled) "" else "sampling@", "$samplingPercentage@")
    }

    fun sendTracking(adUnit: AdUnit, event: String, adUnitCounts: List<Int>) {
        if (!isFeatureEnabled) return
        val memory = "${DeviceUtil.INSTANCE.getAvailableMemory()}@${DeviceUtil.INSTANCE.getMemoryUsedByApplication()}@${DeviceUtil.INSTANCE.getTotalMemory()}"
        AdmonMediation.instance.mediation.trackAd(
            MediationUtil.getTrackAdType(adUnit.gamePlacement), "memory_$event",
            AdmonMediation.instance.applicationData.screen, adUnit.name, memory, adUnitCounts.joinToString("@")
        )
    }
}

/*
 * Memory tracking: on ad load, view and close, sends the device's free memory, the memory the app
 * uses and the counts of loaded ad units, for a sampled share of users (see SampledTracking). The
 * runtime "admon_memory_tracking" is the sampling percentage.
 */
package `in`.mellavo.admon.feature.memoryTracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.SampledTracking
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.MediationUtil

class MemoryTracking : SampledTracking("MemoryTracking", "admon_memory_tracking") {

    fun sendTracking(adUnit: AdUnit, event: String, adUnitCounts: List<Int>) {
        if (!isFeatureEnabled) return
        val memory = "${DeviceUtil.INSTANCE.getAvailableMemory()}@${DeviceUtil.INSTANCE.getMemoryUsedByApplication()}@${DeviceUtil.INSTANCE.getTotalMemory()}"
        AdmonMediation.instance.mediation.trackAd(
            MediationUtil.getTrackAdType(adUnit.gamePlacement), "memory_$event",
            AdmonMediation.instance.applicationData.screen, adUnit.name, memory, adUnitCounts.joinToString("@")
        )
    }
}

/*
 * Rewarded caching settings of multi-mediation, from the runtime "admon_multi_w2e_set<variant>"
 * (RuntimeConstants.ADMON_MULTI_W2E_SET1..3, variant 1 to 3 of the format's *_PSG experiment;
 * see CachingRuntime). Another variant or an empty runtime leaves caching off.
 */
package `in`.mellavo.admon.multiMediation.placementController.rewardedController

import `in`.mellavo.admon.constants.RuntimeConstants
import `in`.mellavo.admon.multiMediation.placementController.CachingRuntime

/**
 * Uses the same runtime-backed getters for the rewarded placement. loadRewardedCaching picks and
 * parses the runtime, and every property is read again on each access, so a later successful load
 * changes them all.
 */
class RewardedCaching {
    private val runtime = CachingRuntime()

    /**
     * Only loadRewardedCaching sets this, and it is true when the runtime parsed and lists at
     * least one ad unit.
     */
    var rewardedCachingEnabled = false
        private set
    val adUnitsToInit: List<String> get() = runtime.strings("ad_units")
    val timeToInitialize: Int get() = runtime.int("time_to_init", 30)
    val immediateReloadSwitch: Boolean get() = runtime.bool("immediate_reload", false)

    fun loadRewardedCaching(variant: Int): Boolean {
        rewardedCachingEnabled = runtime.load(variant, RuntimeConstants.ADMON_MULTI_W2E_SET1,
            RuntimeConstants.ADMON_MULTI_W2E_SET2, RuntimeConstants.ADMON_MULTI_W2E_SET3) &&
            adUnitsToInit.isNotEmpty()
        return rewardedCachingEnabled
    }

    fun getAdmobDefaultShowMultiplier() = runtime.double("admob_default_show_multiplier", 1.0)
    fun getAdmobFloorFixMultiplier(historicCpm: Int) = runtime.double("admob_floor_fix_multiplier", 1.0)
    fun getBucketFloorMultiplier(index: Int) = runtime.pair("floor_multipliers", index)
    /**
     * The number of loaded units picks a reload_caps entry, clamped to the last one: [3,2,1] with
     * 0 units gives (3.0, 0). An empty or missing list gives (-1, -1).
     */
    fun getBucketReloadCapValueIndex(numberOfLoadedAdUnits: Int) = runtime.bucket("reload_caps", numberOfLoadedAdUnits)
}

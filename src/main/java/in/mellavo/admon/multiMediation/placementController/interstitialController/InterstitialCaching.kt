/*
 * Interstitial caching settings of multi-mediation, from the runtime "admon_multi_inter_set<variant>"
 * (RuntimeConstants.ADMON_MULTI_INTER_SET1..3, variant 1 to 3 of the format's *_PSG experiment;
 * see CachingRuntime). Another variant or an empty runtime leaves caching off.
 */
package `in`.mellavo.admon.multiMediation.placementController.interstitialController

import `in`.mellavo.admon.constants.RuntimeConstants
import `in`.mellavo.admon.multiMediation.placementController.CachingRuntime

/**
 * Wraps one CachingRuntime and turns its keys into typed getters, each read from the loaded JSON
 * at call time with a fixed default. loadInterstitialCaching must come first; until a runtime
 * loads, every getter gives its default.
 */
class InterstitialCaching {
    private val runtime = CachingRuntime()
    private var cachingEnabled = false

    fun loadInterstitialCaching(variant: Int): Boolean {
        // Caching is on only when the runtime parsed and lists at least one ad unit. A variant
        // outside 1 to 3 loads nothing and leaves any earlier JSON in place.
        cachingEnabled = runtime.load(variant, RuntimeConstants.ADMON_MULTI_INTER_SET1,
            RuntimeConstants.ADMON_MULTI_INTER_SET2, RuntimeConstants.ADMON_MULTI_INTER_SET3) &&
            getAdUnitsToInit().isNotEmpty()
        return cachingEnabled
    }

    fun getInterstitialCachingEnabled() = cachingEnabled
    fun getAdUnitsToInit(): List<String> = runtime.strings("ad_units")
    fun getTimeToInitialize() = runtime.int("time_to_init", 30)
    fun getAdmobDefaultShowMultiplier() = runtime.double("admob_default_show_multiplier", 1.0)
    fun getAdmobDefaultDestroyMultiplier() = runtime.double("admob_default_destroy_multiplier", 1.0)
    fun getAdmobFloorFixMultiplier(historicCpm: Int, isPartialLoad: Boolean) =
        runtime.double(if (isPartialLoad) "admob_floor_fix_multiplier_partial" else "admob_floor_fix_multiplier", 1.0)
    /**
     * The index is clamped to the list: with floor_multipliers [[1.2,1.0]], index 3 gives (1.2,
     * 1.0), and a missing list gives (1.0, 1.0).
     */
    fun getBucketFloorMultiplier(index: Int) = runtime.pair("floor_multipliers", index)
    /**
     * With reload_caps [3,2,1] and 5 loaded units, the index clamps to 2 and gives (1.0, 2).
     */
    fun getBucketReloadCapValueIndex(numberOfLoadedAdUnits: Int) = runtime.bucket("reload_caps", numberOfLoadedAdUnits)
    fun getReloadAdUnitFlag() = runtime.bool("reload_ad_unit", false)
    fun getReloadCpmThreshold() = runtime.double("reload_cpm_threshold", 0.0)
    fun getImmediateReloadSwitch() = runtime.bool("immediate_reload", false)
}

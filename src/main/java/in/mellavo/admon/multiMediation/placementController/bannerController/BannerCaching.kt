/*
 * Banner caching settings of multi-mediation, from the runtime "admon_multi_banner_set<variant>"
 * (RuntimeConstants.ADMON_MULTI_BANNER_SET1..3, variant 1 to 3 of the format's *_PSG experiment;
 * see CachingRuntime): units, init spacing, refresh and reload times in seconds
 * ("refresh", "reload"), "earliest_loaded_show" and "pcb" (price ceiling eligibility).
 */
package `in`.mellavo.admon.multiMediation.placementController.bannerController

import `in`.mellavo.admon.constants.RuntimeConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.multiMediation.placementController.CachingRuntime

class BannerCaching {
    private val runtime = CachingRuntime()

    var bannerCachingEnabled = false
        private set
    val adUnitsToInit: List<String> get() = runtime.strings("ad_units")
    val timeToInitialize: Int get() = runtime.int("time_to_init", 5)
    val earliestLoadedShowFlag: Boolean get() = runtime.bool("earliest_loaded_show", false)

    fun loadBannerCaching(variant: Int): Boolean {
        bannerCachingEnabled = runtime.load(variant, RuntimeConstants.ADMON_MULTI_BANNER_SET1,
            RuntimeConstants.ADMON_MULTI_BANNER_SET2, RuntimeConstants.ADMON_MULTI_BANNER_SET3) &&
            adUnitsToInit.isNotEmpty()
        return bannerCachingEnabled
    }

    fun isPcbEligible() = runtime.bool("pcb", false)
    val pcbCeilMultiplier: Double get() = runtime.double("pcb_ceil_multiplier", 1.5)
    val pcbFloorMultiplier: Double get() = runtime.double("pcb_floor_multiplier", 0.5)

    /** (refresh interval, reload delay) in seconds for the unit. */
    fun getRefreshReloadForAdUnit(adUnit: AdUnitBanner): Pair<Int, Int> =
        Pair(runtime.int("refresh", 30), runtime.int("reload", 10))
}

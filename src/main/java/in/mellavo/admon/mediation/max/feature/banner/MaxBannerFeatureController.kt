/*
 * Owns the banner add-on features (confirmed click, multiple banner caching and price ceiling) and
 * gives out each one only while its admonConfig flag is on. The get functions return null when a
 * flag is off, so callers chain with ?. and nothing runs. initialize starts the enabled features
 * in dependency order, and loadData, saveData and appPause move their persisted state in and out.
 */
package `in`.mellavo.admon.mediation.max.feature.banner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.feature.banner.confirmedClick.ConfirmedClickController
import `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners.MultipleBanner
import `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner.PriceCeilingBanner
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.contentOrNull

class MaxBannerFeatureController {
    /**
     * Lazy, so a feature whose flag never turns on is never constructed.
     */
    private val confirmedClick by lazy { ConfirmedClickController() }
    private val multipleBanner by lazy { MultipleBanner() }
    private val priceCeilingBanner by lazy { PriceCeilingBanner() }

    fun appPause() {
        getPriceCeilingBannerFeature()?.saveData()
    }

    // Confirmed Click functions
    fun getConfirmedClickFeature(): ConfirmedClickController? {
        return if (AdmonMediation.instance.admonConfig.featureConfirmedClickEnabled()) confirmedClick else null
    }

    //  Multiple Banner Functions
    fun getMultipleBannerFeature(): MultipleBanner? {
        return if (AdmonMediation.instance.admonConfig.featureMultipleBannerCachingEnabled()) multipleBanner else null
    }

    //  Price Ceiling Banner Functions
    fun getPriceCeilingBannerFeature(): PriceCeilingBanner? {
        return if (AdmonMediation.instance.admonConfig.featurePriceCeilingBannerEnabled()) priceCeilingBanner else null
    }

    suspend fun initialize() {
        // Confirmed click starts first because the multiple-banner check below reads its state.
        if (AdmonMediation.instance.admonConfig.featureConfirmedClickEnabled()) {
            confirmedClick.initialize()
        }

        // Initialize multipleBanner directly unless confirmed click is enabled with its alternate ad unit active
        if (AdmonMediation.instance.admonConfig.featureMultipleBannerCachingEnabled()) {
            // Multiple banner is skipped only when confirmed click reports both isFeatureEnabled
            // and isAlternateAdUnitActive as true; a null controller does not count as true, so
            // multiple banner still initializes.
            if (getConfirmedClickFeature()?.isFeatureEnabled() != true ||
                getConfirmedClickFeature()?.isAlternateAdUnitActive() != true
            ) {
                multipleBanner.initialize()
            }
        }

        if (!AdmonMediation.instance.admonConfig.featurePriceCeilingBannerEnabled()) return

        priceCeilingBanner.initialize()
    }

    fun loadData(jsonObject: JsonObject) {
        // Acts only when "cc" holds non-null primitive content; a missing key or JSON null does
        // nothing, and a non-primitive value makes jsonPrimitive throw.
        jsonObject["cc"]?.jsonPrimitive?.contentOrNull?.let {
            getConfirmedClickFeature()?.loadData(jsonObject["cc"]?.jsonPrimitive?.contentOrNull)
        }
    }

    /**
     * Writes into the map the caller passed and returns that same map. "cc" is set only when
     * confirmed click is both enabled in config and reports isFeatureEnabled; it becomes an empty
     * string when that feature's saveData gives null.
     */
    fun saveData(data: MutableMap<String, String>): Map<String, String> {
        getConfirmedClickFeature()?.let {
            if (it.isFeatureEnabled()) {
                val saveData = getConfirmedClickFeature()?.saveData() ?: ""
                data["cc"] = saveData
            }
        }

        return data
    }


    fun onBannerImpressionReceived(value: Double) {
        getPriceCeilingBannerFeature()?.updateBannerImpressionReceived(value)
    }
}

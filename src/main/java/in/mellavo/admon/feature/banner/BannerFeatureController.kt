/*
 * Gates banner features on the shared admon config. The surfacing feature is reached only when its
 * config flag is true, while the tracking-fraction feature is always initialized. Session data
 * passes through unchanged unless the flag exposes the surfacing feature.
 */
package `in`.mellavo.admon.feature.banner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.banner.adSurfacingBanner.AdSurfacingBanner
import `in`.mellavo.admon.feature.banner.bannerRequestTrackingFraction.BannerRequestTrackingFraction

import kotlinx.serialization.json.JsonObject

internal class BannerFeatureController {

    private val adSurfacingBanner by lazy { AdSurfacingBanner() }
    /**
     * Re-reads the flag on every access, so turning it off hides the lazily built instance without
     * discarding it.
     */
    private val adSurfacingBannerFeature: AdSurfacingBanner?
        get() = if (AdmonMediation.instance.admonConfig.featureAdSurfacingBannerEnabled() == true) adSurfacingBanner else null

    val bannerRequestTrackingFractionFeature by lazy { BannerRequestTrackingFraction() }

    fun getSessionData(data: JsonObject):JsonObject {
        return adSurfacingBannerFeature?.getSessionData(data) ?: data
    }

    suspend fun initialize() {
        if (AdmonMediation.instance.admonConfig.featureAdSurfacingBannerEnabled() == true) adSurfacingBanner.initialize()
        bannerRequestTrackingFractionFeature.initialize()
    }

    suspend fun onRuntimeUpdated() {
        when {
            adSurfacingBannerFeature != null -> adSurfacingBannerFeature?.initialize()
        }
    }
}

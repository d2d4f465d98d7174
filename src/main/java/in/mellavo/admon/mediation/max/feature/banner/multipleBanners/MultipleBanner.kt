/*
 * Multiple banner caching: several banner ad units stay loaded and the best one is shown. The
 * runtime "admon_multiple_banner" reads "variants:maxBannerAdUnits:bannerThreshold:
 * refreshInterval:reloadInterval:minMemoryAvailable:trackingPercentage" (seconds; memory in MB,
 * -1 off).
 */
package `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners

import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.mediation.max.feature.FeatureRuntimeParser
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import kotlin.random.Random

/**
 * Reads its settings once in initialize and exposes them read-only; each setting keeps its field
 * default when the runtime field is missing or does not parse, and the settings are filled whether
 * or not the feature ends up enabled.
 */
class MultipleBanner {
    private var enabled = false
    val isFeatureEnabled: Boolean
        @JvmName("isFeatureEnabledValue") get() = enabled
    fun isFeatureEnabled(): Boolean = enabled

    var maxBannerAdUnits: Int = 2
        private set
    var bannerThreshold: Int = 1
        private set
    var refreshInterval: Int = 30
        private set
    var reloadInterval: Int = 60
        private set
    var minMemoryAvailable: Long = -1
        private set
    private var fireTracking = false

    fun initialize() {
        val runtime = FeatureRuntimeParser("admon_multiple_banner")
        maxBannerAdUnits = runtime.int(1, maxBannerAdUnits)
        bannerThreshold = runtime.int(2, bannerThreshold)
        refreshInterval = runtime.int(3, refreshInterval)
        reloadInterval = runtime.int(4, reloadInterval)
        minMemoryAvailable = runtime.long(5, minMemoryAvailable)
        // Drawn once per initialize: Random.nextInt(100) yields 0 to 99, so a percentage of 25
        // fires in about a quarter of sessions, 0 or a missing field never, and 100 or more
        // always.
        fireTracking = Random.nextInt(100) < runtime.int(6, 0)
        // Needs a valid runtime and the banner variant list in field 0 accepted by
        // FeatureUtil.isUserVariantEligible.
        enabled = runtime.isLoaded && FeatureUtil.isUserVariantEligible(MediationConstants.AD_TYPE_BANNER, runtime.ints(0, emptyList()))
        Logger.d("Mediation: Max: Feature:", "MultipleBanner: enabled $enabled units $maxBannerAdUnits")
    }

    fun shouldFireTrackingForFeature(): Boolean = fireTracking
}

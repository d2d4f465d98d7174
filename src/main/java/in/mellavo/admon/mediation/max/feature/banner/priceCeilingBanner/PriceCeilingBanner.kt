/*
 * Price ceiling for banners: from the eCPM of the player's last banner impressions, a ceiling
 * (highest eCPM x multiplier) and floor are set on banner requests. The runtime
 * "admon_price_ceiling_banner" reads "variants:impressions:ceilingMultiplier:floor". The
 * impressions are kept across sessions under "ADMON_PRICE_CEILING_BANNER".
 */
package `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner

import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.mediation.max.feature.FeatureRuntimeParser
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger

/**
 * Keeps a window of the newest impressionCount banner eCPMs: initialize loads the saved ones,
 * updateBannerImpressionReceived appends each new one, and saveData writes them back, with
 * trimming always from the oldest end. The ceiling appears only once the window is full, while the
 * floor depends on the runtime alone.
 */
class PriceCeilingBanner {
    private var enabled = false
    val isFeatureEnabled: Boolean
        @JvmName("isFeatureEnabledValue") get() = enabled
    fun isFeatureEnabled(): Boolean = enabled

    private var impressionCount = 5
    private var ceilingMultiplier = 1.5
    private var floor: String? = null
    private val impressions = ArrayList<Double>()

    val cpmCeilToSet: String?
        @JvmName("cpmCeilToSetValue") get() = getCpmCeilToSet()

    fun getCpmCeilToSet(): String? {
        // With impressionCount 3, impressions [0.5, 2.0, 1.0] and multiplier 1.5 this gives "3.0";
        // with fewer than 3 values it gives null.
        if (!enabled || impressions.size < impressionCount) return null
        return ((impressions.maxOrNull() ?: return null) * ceilingMultiplier).toString()
    }

    val cpmFloorToSet: String?
        get() = if (enabled) floor else null

    fun initialize() {
        val runtime = FeatureRuntimeParser("admon_price_ceiling_banner")
        impressionCount = runtime.int(1, impressionCount)
        ceilingMultiplier = runtime.double(2, ceilingMultiplier)
        // An empty field becomes null, so no floor is passed on.
        floor = runtime.string(3, "").ifEmpty { null }
        enabled = runtime.isLoaded && FeatureUtil.isUserVariantEligible(MediationConstants.AD_TYPE_BANNER, runtime.ints(0, emptyList()))
        try {
            DataBaseHelper.getFromSettings("ADMON_PRICE_CEILING_BANNER")
                ?.split("_")?.mapNotNull { it.toDoubleOrNull() }?.let { impressions.addAll(it) }
            // Seven saved values with impressionCount 5 keep the last five; a lowered count trims
            // the stored history too.
            while (impressions.size > impressionCount) impressions.removeAt(0)
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: could not load data", e)
        }
    }

    /** Takes the banner impression eCPM (revenue x 1000). */
    fun updateBannerImpressionReceived(value: Double) {
        impressions.add(value)
        while (impressions.size > impressionCount) impressions.removeAt(0)
    }

    fun saveData() {
        try {
            // Written as, e.g., "0.5_2.0_1.0", the "_"-joined text that initialize parses back;
            // parts that fail to parse there are skipped.
            DataBaseHelper.saveToSettings("ADMON_PRICE_CEILING_BANNER", impressions.joinToString("_"))
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "PriceCeilingBanner: could not save data", e)
        }
    }
}

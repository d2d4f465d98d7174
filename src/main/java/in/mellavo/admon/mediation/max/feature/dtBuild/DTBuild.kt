/*
 * Delta-build user type: the user types "bd_dt", "d_dt", "ec_dt", "pc_dt" take the dt ad units
 * when the format's variant is listed in the runtime "admon_dt_build"
 * ("interstitialVariants:bannerVariants:videoVariants", e.g. "1_2:3:").
 */
package `in`.mellavo.admon.mediation.max.feature.dtBuild

import `in`.mellavo.admon.mediation.max.feature.FeatureRuntimeParser
import `in`.mellavo.admon.util.Logger

class DTBuild {
    private var interstitialVariants: List<Int> = emptyList()
    private var bannerVariants: List<Int> = emptyList()
    private var videoVariants: List<Int> = emptyList()

    suspend fun initialize() {
        val runtime = FeatureRuntimeParser("admon_dt_build")
        interstitialVariants = runtime.ints(0, emptyList())
        bannerVariants = runtime.ints(1, emptyList())
        videoVariants = runtime.ints(2, emptyList())
        Logger.d("Mediation: Max: Feature:", "DTBuild: it $interstitialVariants bn $bannerVariants rv $videoVariants")
    }

    fun getInterstitialEligibility(variant: Int): Boolean = interstitialVariants.contains(variant)

    fun getVideoEligibility(variant: Int): Boolean = videoVariants.contains(variant)

    fun getBannerEligibility(variant: Int): Boolean = bannerVariants.contains(variant)
}

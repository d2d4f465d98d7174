/*
 * Early-cohort user type ("ec", "ec_dt"): players within their first days take the early-cohort
 * ad units when the format's variant is listed in the runtime "admon_early_cohort"
 * ("interstitialVariants:bannerVariants:videoVariants:puzzleLimit", e.g. "1:2_3::50"): the player
 * must have solved fewer than puzzleLimit puzzles.
 */
package `in`.mellavo.admon.mediation.max.feature.earlyCohort

import `in`.mellavo.admon.mediation.max.feature.FeatureRuntimeParser
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger

class EarlyCohort {
    private var interstitialVariants: List<Int> = emptyList()
    private var bannerVariants: List<Int> = emptyList()
    private var videoVariants: List<Int> = emptyList()
    private var inCohort = false

    suspend fun initialize() {
        val runtime = FeatureRuntimeParser("admon_early_cohort")
        interstitialVariants = runtime.ints(0, emptyList())
        bannerVariants = runtime.ints(1, emptyList())
        videoVariants = runtime.ints(2, emptyList())
        val puzzleLimit = runtime.int(3, -1)
        inCohort = puzzleLimit >= 0 && !FeatureUtil.isUserPuzzleNumEligible(puzzleLimit)
        Logger.d("Mediation: Max: Feature:", "EarlyCohort: inCohort $inCohort")
    }

    fun getInterstitialEligibility(variant: Int): Boolean = inCohort && interstitialVariants.contains(variant)

    fun getVideoEligibility(variant: Int): Boolean = inCohort && videoVariants.contains(variant)

    fun getBannerEligibility(variant: Int): Boolean = inCohort && bannerVariants.contains(variant)
}

/*
 * Answers yes/no eligibility questions and picks cohort buckets by comparing AdmonMediation's live
 * application data (calendar day, payer status, puzzle count) and the mediation config's
 * per-format variants against small config lists. Nothing is cached, so every call reads the
 * current values. Payer-split lists always use index 0 for payers and index 1 for non-payers.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants

/**
 * Central place for ad-feature eligibility logic based on user attributes
 * such as cohort/calendar day, puzzle progress, payer flags, and variant ID.
 *
 * This class is stateless.
 */
object FeatureUtil {
    /**
     * Builds an index representing which "calendar cohort" bucket the player belongs to.
     * Example: buckets  of [5, 10] The cohort enables/disables certain features gradually over days,
     * this method figures out the user interval.
     */
    fun getCohortBucketIndex(cohortBuckets: List<Int>): Int {
        // With ascending starts, scanning from the end returns the highest start not above day.
        // For [0, 5, 10], day 7 fails 10, matches 5 and returns 1.
        val day = AdmonMediation.instance.applicationData.calendarDay

        // Start from last bucket and go backwards to find where 'day' fits
        for (i in cohortBuckets.indices.reversed()) {
            // If user's calendar day is >= the start of this bucket, they belong here
            if (day >= cohortBuckets[i]) {
                // For [5, 10], day 3 matches nothing and returns 0, the same as day 5. An empty
                // list also returns 0.
                return i
            }
        }

        // If no bucket matched, user joined before any eligibility threshold → return 0
        return 0
    }

    /**
     * Checks if calendar eligibility diff gate is unlocked for payer/non-payer.
     * Example config: [5, 10] → payer unlocks on day 5, non-payer on day 10.
     */
    fun isPayerEligibleDiffEligible(payerEligibleDiff: List<Int>): Boolean {
        // Lists shorter than two entries, or ones MediationUtil.isValidList rejects, lock the
        // gate.
        if (!MediationUtil.isValidList(payerEligibleDiff) || payerEligibleDiff.size < 2) return false
        val index = if(AdmonMediation.instance.applicationData.getPayerStatus()) 0 else 1
        // A negative threshold closes the gate for that group: [5, -1] lets payers in from day 5
        // and never admits non-payers.
        return payerEligibleDiff[index] >= 0 && isUserCalendarDayEligible(payerEligibleDiff[index])
    }

    /**
     * True if user’s current calendar day ≥ eligibility threshold.
     */
    fun isUserCalendarDayEligible(i: Int): Boolean {
        return AdmonMediation.instance.applicationData.calendarDay >= i
    }

    /**
     * Checks if the user meets a payer-based flag requirement.
     */
    fun isUserPayerFlagEligible(payerFlag: List<Int>): Boolean {
        if (!MediationUtil.isValidList(payerFlag) || payerFlag.size < 2) return false
        // Only the exact value 1 enables the group: [1, 0] admits payers only, and [1, 1] admits
        // everyone.
        return if (AdmonMediation.instance.applicationData.getPayerStatus()) payerFlag[0] == 1 else payerFlag[1] == 1
    }

    /**
     * Has the user solved enough puzzles to unlock this feature?
     */
    fun isUserPuzzleNumEligible(i: Int): Boolean {
        return AdmonMediation.instance.applicationData.getPuzzle() >= i
    }

    /**
     * If the variant ID is listed among eligible ones, the user is allowed.
     * Example: eligibleVariants = [2, 4], and user’s variant = 4 → allowed.
     *
     * @param type 1-interstitial, 2-banner, 3-video
     * @return Boolean
     */
    fun isUserVariantEligible(type: Int, eligibleVariants: List<Int>): Boolean {
        // Any type other than 1, 2 or 3 maps to variant 0, so it passes only if the list contains
        // 0.
        val variantIdType = when (type) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> AdmonMediation.instance.mediation.mediationConfig.interstitialVariant
            MediationConstants.AD_TYPE_BANNER -> AdmonMediation.instance.mediation.mediationConfig.bannerVariant
            MediationConstants.AD_TYPE_REWARDED -> AdmonMediation.instance.mediation.mediationConfig.videoVariant
            else -> 0
        }

        return eligibleVariants.contains(variantIdType)
    }

}

/*
 * Surfacing app open: decides whether app-open ads run in this session and whether one may show on
 * this resume. Settings come from SurfacingAppOpenRuntime, read from the runtime
 * "admon_app_open_surfacing"; its defaults apply when the runtime is missing. The session gate
 * needs the launch switch, the payer flag and at least minPuzzle solved puzzles.
 * A show needs launchCoolDownTime seconds since the session start, frequencyGap resumes and
 * puzzleGap cleared puzzles since the last app-open ad, timeLastAds[0] seconds since the last
 * app-open ad and timeLastAds[1] seconds since the last interstitial.
 */
package `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class SurfacingAppOpen {
    private val runtime = SurfacingAppOpenRuntime()
    private val sessionStartTime = MediationUtil.currentTimestamp
    private var lastAppOpenShownTime = 0L
    private var resumesSinceLastAd = 0
    private var puzzlesSinceLastAd = 0

    var isAppOpenAdsEligibleInTheSession: Boolean = false
        private set

    val appOpenITCompareSwitch: Boolean
        get() = runtime.itCompareSwitch == 1
    val appOpenITMultiplier: Double
        get() = runtime.itCompareMultiplier

    suspend fun initialize() {
        val runtimeData = AdmonMediation.instance.admonConfig.getRuntime("admon_app_open_surfacing")
        if (MediationUtil.isValidString(runtimeData)) runtime.loadRuntime(runtimeData)
        isAppOpenAdsEligibleInTheSession = runtime.launchSwitch == 1 &&
            FeatureUtil.isUserPayerFlagEligible(runtime.payerFlag) &&
            FeatureUtil.isUserPuzzleNumEligible(runtime.minPuzzle)
        // The first resume after the gaps may show an ad.
        resumesSinceLastAd = runtime.frequencyGap
        puzzlesSinceLastAd = runtime.puzzleGap
        Logger.d("Mediation: Max: Feature:", "AppOpen: eligible in session $isAppOpenAdsEligibleInTheSession")
    }

    fun appPause() {
    }

    fun appResume() {
        resumesSinceLastAd++
    }

    fun onPuzzleClear() {
        puzzlesSinceLastAd++
    }

    fun handleAppOpenAdShown() {
        lastAppOpenShownTime = MediationUtil.currentTimestamp
        resumesSinceLastAd = 0
        puzzlesSinceLastAd = 0
    }

    fun canShowITOrVIAsAppOpen(): Boolean = runtime.appOpenBackfillSwitch == 1

    fun canShowAppOpen(): Boolean {
        val now = MediationUtil.currentTimestamp
        if (now - sessionStartTime < runtime.launchCoolDownTime) return false
        if (resumesSinceLastAd < runtime.frequencyGap || puzzlesSinceLastAd < runtime.puzzleGap) return false
        if (lastAppOpenShownTime > 0 && now - lastAppOpenShownTime < (runtime.timeLastAds.getOrNull(0) ?: 0)) return false
        val lastInterstitial = AdmonMediation.instance.applicationData.getLastInterstitialShowTime()
        return lastInterstitial <= 0 || now - lastInterstitial >= (runtime.timeLastAds.getOrNull(1) ?: 0)
    }
}

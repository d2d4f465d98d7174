/*
 * Limits which ad units a session may use when an experiment variant turns the feature on.
 * getSessionAdUnitIds reads banner, interstitial, rewarded (with backfill) and app-open unit IDs
 * from the mediation config into per-format lists and returns them combined. checkAndVerifyAdUnit
 * then accepts only IDs held in those lists, and sendTracking reports them. updateEligibility,
 * reached through initialize, sets the enabled flag, and until it does every unit passes. The
 * per-format lists are filled only by getSessionAdUnitIds, so it must run before checks or
 * tracking see any IDs.
 */
package `in`.mellavo.admon.mediation.max.feature.selectiveInit

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger

class SelectiveInit : FeatureInterface {
    var isFeatureEnabled = false
        private set

    private val bannerAdUnitIds = ArrayList<String>()
    private val interstitialAdUnitIds = ArrayList<String>()
    private val rewardedVideoAdUnitIds = ArrayList<String>()
    private val appOpenAdUnitIds = ArrayList<String>()

    fun checkAndVerifyAdUnit(adUnitId: String): Boolean {
        // When the feature is disabled, every ID is accepted with no lookup and no tracking.
        if (!isFeatureEnabled) {
            return true
        }

        val verified = bannerAdUnitIds.contains(adUnitId) ||
                interstitialAdUnitIds.contains(adUnitId) ||
                rewardedVideoAdUnitIds.contains(adUnitId) ||
                appOpenAdUnitIds.contains(adUnitId)

        // A rejected ID is logged as a debug skip event. With the feature on and the lists never
        // filled, every ID ends up here.
        if (!verified) {
            AdmonMediation.instance.mediation.trackDebug("SelectiveInit", "skip", adUnitId, "", "", "")
        }

        return verified
    }

    fun getSessionAdUnitIds(): List<String> {
        val config = AdmonMediation.instance.mediation.mediationConfig

        //banner
        var bannerList: List<String> = config.bannerAdUnit
        // The ?. chain yields null if any controller along it is missing, and the configured
        // banner list is then kept.
        val confirmedClickController = AdmonMediation.instance.mediation.singleMediationDecisionMaker?.maxController?.maxFeatureControllerInstance?.confirmedClickFeature
        // An active confirmed-click alternate unit replaces the whole configured banner list with
        // that single ID.
        if (confirmedClickController != null && confirmedClickController.isFeatureEnabled && confirmedClickController.isAlternateAdUnitActive) {
            bannerList = listOf(confirmedClickController.alternateAdUnit)
        }
        bannerAdUnitIds.addAll(bannerList)
        // Blank IDs are dropped, e.g. " " trims to "" and is removed.
        bannerAdUnitIds.removeAll { adUnit -> adUnit.trim().isEmpty() }

        // interstitial
        interstitialAdUnitIds.addAll(config.interstitialAdUnit)
        interstitialAdUnitIds.removeAll { adUnit -> adUnit.trim().isEmpty() }

        //rv
        rewardedVideoAdUnitIds.addAll(config.videoAdUnit)
        // Backfill units are stored with rewarded video, so they pass verification as well.
        rewardedVideoAdUnitIds.addAll(config.rvBackfillAdUnit)
        rewardedVideoAdUnitIds.removeAll { adUnit -> adUnit.trim().isEmpty() }

        // app open
        appOpenAdUnitIds.addAll(config.appOpenAdUnit)
        appOpenAdUnitIds.removeAll { adUnit -> adUnit.trim().isEmpty() }
        // The returned order is banner, interstitial, rewarded, app open. An ID listed under two
        // formats appears once for each.
        val adUnits: MutableList<String> = mutableListOf<String>()
        adUnits.addAll(bannerAdUnitIds)
        adUnits.addAll(interstitialAdUnitIds)
        adUnits.addAll(rewardedVideoAdUnitIds)
        adUnits.addAll(appOpenAdUnitIds)

        return adUnits
    }

    override suspend fun initialize() {
        Logger.d("Mediation: Max: Feature:", "SelectiveInit: initialize")
        updateEligibility()
    }

    override suspend fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "SelectiveInit: updateEligibility")
        val userVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_selective_init")
        // variant 0 keeps the feature off
        if (userVariant == 0) {
            return
        }
        // Any nonzero variant reports eligibility and turns the feature on. Nothing in this class
        // sets the flag back to false.
        FeatureHealth.checkEligibility("SelectiveInit", true, "", "")
        this.isFeatureEnabled = true
        Logger.d("Mediation: Max: Feature:", "SelectiveInit: feature enabled")
    }

    override fun loadRuntime(): Boolean {
        return true
    }

    fun sendTracking() {
        // This config flag is separate from the experiment variant, so with the flag on and
        // variant 0 the stage is reported as normal_init.
        if (!AdmonMediation.instance.admonConfig.featureSelectiveInitEnabled()) {
            return
        }
        val adUnitStage = if (isFeatureEnabled) "selective_init" else "normal_init"
        // Each format's IDs are joined with @, e.g. [a, b] becomes "a@b", and an empty list gives
        // "".
        val bannerAdUnits = bannerAdUnitIds.joinToString("@")
        val interstitialAdUnits = interstitialAdUnitIds.joinToString("@")
        val rewardedVideoAdUnits = rewardedVideoAdUnitIds.joinToString("@")
        // The !! throws if singleMediationDecisionMaker is null. Only maxController and the links
        // after it are null-checked.
        val maxController =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController
        val maxFeatureController = maxController?.maxFeatureControllerInstance
        val surfacingAppOpen = maxFeatureController?.surfacingAppOpen
        // App-open IDs are sent only when the app-open surfacing feature marks app-open ads
        // eligible this session. Otherwise that field is empty.
        val appOpenAdUnits =
            if (maxController != null && maxFeatureController != null && surfacingAppOpen != null && surfacingAppOpen.isAppOpenAdsEligibleInTheSession) appOpenAdUnitIds.joinToString(
                "@"
            ) else ""

        AdmonMediation.instance.mediation.trackAd(
            "selective_init",
            adUnitStage,
            bannerAdUnits,
            interstitialAdUnits,
            rewardedVideoAdUnits,
            appOpenAdUnits,
        )
    }
}

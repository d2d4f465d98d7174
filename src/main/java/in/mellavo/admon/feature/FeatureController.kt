/*
 * Routes ad, purchase, puzzle and app lifecycle events from the mediation layer to a set of
 * feature modules, and collects their session data. initialize() must run first: it opens the
 * shared DataBaseHelper.instance, initializes the historical client only when the database is
 * ready, initializes each optional feature only when its config flag is on, and initializes the
 * three ad-type controllers last. Most historical-client updates are launched through ExecutorUtil.launchDefault
 * with a logging error handler, so they never throw back to the caller. ForceClose and
 * rewarded-video hooks run directly on the caller's thread.
 */
package `in`.mellavo.admon.feature

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.UnifiedTracking
import `in`.mellavo.admon.feature.banner.BannerFeatureController
import `in`.mellavo.admon.feature.banner.bannerRequestTrackingFraction.BannerRequestTrackingFraction
import `in`.mellavo.admon.feature.forceClose.ForceClose
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.feature.interstitial.InterstitialFeatureController
import `in`.mellavo.admon.feature.limitedAdTypesInit.LimitedAdTypesInit
import `in`.mellavo.admon.feature.screenTransitionAds.ScreenTransitionAds
import `in`.mellavo.admon.feature.memoryTracking.MemoryTracking
import `in`.mellavo.admon.feature.soundTracking.SoundTracking
import `in`.mellavo.admon.feature.uidIntegration.UIDIntegration
import `in`.mellavo.admon.feature.video.RewardedVideoFeatureController
import `in`.mellavo.admon.feature.video.reducedRewardedVideo.ReducedRewardedVideo
import `in`.mellavo.admon.feature.video.rvCaching.RVCaching
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.getFeaturePlatform
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

class FeatureController {

    /**
     * Resolved once, when the controller is constructed.
     */
    val featurePlatform = getFeaturePlatform()
    
    /**
     * The banner and interstitial controllers stay private; callers reach their sub-features
     * through the delegating properties below. The rewarded controller is public for its callers.
     */
    private val bannerFeatureController: BannerFeatureController = BannerFeatureController()
    private val interstitialFeatureController: InterstitialFeatureController = InterstitialFeatureController()
    val rewardedVideoFeatureController: RewardedVideoFeatureController = RewardedVideoFeatureController()

    /**
     * Every feature module is built eagerly with the controller; initialize() decides which of
     * them also get their own initialize() call.
     */
    val forceClose = ForceClose()
    val historicalClient = HistoricalClient()
    val limitedAdTypesInit = LimitedAdTypesInit()
    val memoryTracking = MemoryTracking()
    val soundTracking = SoundTracking()
    val uidIntegration = UIDIntegration()
    val unifiedTracking = UnifiedTracking()
    val screenTransitionAds = ScreenTransitionAds()

    /**
     * Newer names: the historical client and unified tracking are always reachable; the optional
     * features are null while their config flag is off.
     */
    val historicalClientFeature: HistoricalClient
        get() = historicalClient
    val unifiedTrackingFeature: UnifiedTracking
        get() = unifiedTracking
    val forceCloseFeature: ForceClose?
        get() = if (AdmonMediation.instance.admonConfig.featureForceClose()) forceClose else null
    @get:JvmName("limitedAdTypesInitFeatureOrNull")
    val limitedAdTypesInitFeature: LimitedAdTypesInit?
        get() = if (AdmonMediation.instance.admonConfig.featureLimitedAdTypesInit()) limitedAdTypesInit else null
    fun getLimitedAdTypesInitFeature(): LimitedAdTypesInit? = limitedAdTypesInitFeature
    val memoryTrackingFeature: MemoryTracking?
        get() = if (AdmonMediation.instance.admonConfig.featureMemoryTrackingEnabled()) memoryTracking else null
    val soundTrackingFeature: SoundTracking?
        get() = if (AdmonMediation.instance.admonConfig.featureSoundTracking()) soundTracking else null
    val reducedRewardedVideoFeature: ReducedRewardedVideo?
        get() = rewardedVideoFeatureController.reducedRewardedVideoFeature
    val rvCachingFeature: RVCaching?
        get() = rewardedVideoFeatureController.rvCachingFeature
    
    /**
     * Read through on every access, so it always reflects the banner controller's current
     * instance.
     */
    val bannerRequestTrackingFraction: BannerRequestTrackingFraction
        get() = bannerFeatureController.bannerRequestTrackingFractionFeature

    @get:JvmName("grantApprovedDataValue")
    val grantApprovedData: JsonObject
        get() {
            // A new empty object is built on every read, so the result holds only what the
            // rewarded controller adds.
            val data = JsonObject(mapOf())
            return rewardedVideoFeatureController.getGrantApprovedData(data)
        }

    val reducedRewardedVideo: ReducedRewardedVideo
        get() = rewardedVideoFeatureController.reducedRewardedVideo

    val rvCaching: RVCaching
        get() = rewardedVideoFeatureController.rvCaching

    fun getGrantApprovedData(): JsonObject = grantApprovedData

    fun getUIDIntegration(): UIDIntegration = uidIntegration

    /**
     * Threads one object through banner, interstitial and rewarded controllers in that fixed
     * order; each receives the previous controller's output.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        var data = data
        data = bannerFeatureController.getSessionData(data)
        data = interstitialFeatureController.getSessionData(data)
        data = rewardedVideoFeatureController.getSessionData(data)
        return data
    }

    suspend fun initialize() {
        Logger.d("Feature:", "FeatureController: initialize")
        // When the database is not initialized, historicalClient is skipped here, yet the event
        // callbacks below still forward to it.
        val dataBaseHelper = DataBaseHelper.instance
        if (dataBaseHelper.isInitialized) {
            historicalClient.initialize(dataBaseHelper.database, dataBaseHelper.primitiveSettings)
        }

        // Each optional feature is gated by its own config flag; a disabled feature stays
        // constructed but is never initialized.
        if (AdmonMediation.instance.admonConfig.featureForceClose()) {
            forceClose.initialize()
        }

        if (AdmonMediation.instance.admonConfig.featureLimitedAdTypesInit()) {
            limitedAdTypesInit.initialize()
        }

        if (AdmonMediation.instance.admonConfig.featureMemoryTrackingEnabled()) {
            memoryTracking.initialize()
        }

        if (AdmonMediation.instance.admonConfig.featureSoundTracking()) {
            soundTracking.initialize()
        }

        if (AdmonMediation.instance.admonConfig.featureUIDIntegration()) {
            uidIntegration.initialize()
        }

        // Checks its own config flag.
        screenTransitionAds.initialize()

        // The ad-type controllers are initialized unconditionally and after all optional features.
        bannerFeatureController.initialize()
        interstitialFeatureController.initialize()
        rewardedVideoFeatureController.initialize()
    }

    /**
     * The historical update runs asynchronously, while forceClose runs immediately, so forceClose
     * may see the click before the historical client does.
     */
    fun onAdClicked(adUnit: AdUnit, mediationSource: Int) {
        ExecutorUtil.launchDefault({
            historicalClient.onAdClick(
                adUnit.mediationAdType,
                adUnit.gamePlacement,
                mediationSource,
                adUnit.name
            )
        }, { e -> Logger.e("Mediation: Max:", "FeatureController: Could not call onAdClicked", e) })


        forceClose.onAdClicked()
    }

    /**
     * Runs synchronously; only forceClose is told about displays.
     */
    fun onAdDisplayed(adUnit: AdUnit) {
        forceClose.onAdDisplayed(
            adUnit.gamePlacement,
            adUnit.loadedNetwork,
            adUnit.mediationAdType

        )
    }

    /**
     * No feature module keeps state for a failed display: a failed ad never armed ForceClose.
     */
    fun onAdDisplayFailed(adUnit: AdUnit) {
        Logger.d("Feature:", "FeatureController: onAdDisplayFailed ${adUnit.name}")
    }

    /**
     * Fire-and-forget; failures are only logged.
     */
    fun onAdHidden() {
        ExecutorUtil.launchDefault({historicalClient.onAdHidden()}
            , { e -> Logger.e("Mediation: Max:", "FeatureController: Could not call onAdHidden", e) })
    }

    fun onAdLoadFailed(adUnitName: String) {
        ExecutorUtil.launchDefault({
            historicalClient.onAdLoadFailed(adUnitName)
        }, { e -> Logger.e("Mediation: Max:", "FeatureController: Could not call onAdLoadFailed", e) })
    }

    fun onAdLoaded(adUnitName: String) {
        ExecutorUtil.launchDefault({historicalClient.onAdLoaded(adUnitName)}
            , { e -> Logger.e("Mediation: Max:", "FeatureController: Could not call onAdLoaded", e) })
    }

    /**
     * Handles a game asking to show an interstitial or rewarded ad: it finds the eligible units,
     * sends interstitial availability tracking, and, when not in cooldown, bumps request counters
     * and tracks a game_view_request event.
     */
    suspend fun onAdOpportunity(data: JsonObject)  {
        try {
            // A missing or non-boolean flag defaults to false, which means not in cooldown, so
            // counting and tracking go ahead.
            val coolDownStatus = data["coolDownStatus"]?.jsonPrimitive?.booleanOrNull ?: false

            val adType = data["adType"]?.jsonPrimitive?.contentOrNull ?: ""
            var eligibleAdUnitNames: List<String> = mutableListOf()
            // Names come from the multi-mediation controller when it is enabled, otherwise from
            // the single-mediation decision maker. A null lookup or an unknown adType leaves the
            // list empty.
            when (adType) {
                "INTERSTITIAL" -> {
                    if (AdmonMediation.instance.mediation.getIsMultiMediationEnabled()) {
                        eligibleAdUnitNames =
                            AdmonMediation.instance.mediation.multiMediationDecisionMaker?.getInterstitialPlacementController()?.getEligibleAdUnitNames()
                                ?: mutableListOf()
                    } else {
                        eligibleAdUnitNames =
                            AdmonMediation.instance.mediation.singleMediationDecisionMaker?.getInterstitialPlacementNames()
                                ?: mutableListOf()
                    }
                }

                "REWARDED" -> {
                    if (AdmonMediation.instance.mediation.getIsMultiMediationEnabled()) {
                        eligibleAdUnitNames =
                            AdmonMediation.instance.mediation.multiMediationDecisionMaker?.getRewardedPlacementController()?.getEligibleAdUnitNames()
                                ?: mutableListOf()
                    } else {
                        eligibleAdUnitNames =
                            AdmonMediation.instance.mediation.singleMediationDecisionMaker?.getRewardedVideoPlacementNames()?.filterNotNull()
                                ?: mutableListOf()
                    }
                }
            }

            // Maps the incoming type to the tracking label: "INTERSTITIAL" becomes "interstitial",
            // "REWARDED" becomes "w2e", and anything else stays "".
            var adTypeStr = ""

            when (adType) {
                "INTERSTITIAL" -> {
                    adTypeStr = "interstitial"
                }

                "REWARDED" -> {
                    adTypeStr = "w2e"
                }
            }

            if (!MediationUtil.isValidList(eligibleAdUnitNames)) {
                return
            }

            // Only the first eligible name serves as the representative unit for availability
            // tracking and the per-unit counters.
            var firstEligibleAdUnit: AdUnit? = null
            firstEligibleAdUnit =
                AdmonMediation.instance.mediation.getAdUnitForName(eligibleAdUnitNames.get(0))

            if (firstEligibleAdUnit == null) {
                return
            }

            // Availability tracking is sent whether or not cooldown is active; rewarded
            // opportunities have no equivalent.
            if (adType == "INTERSTITIAL") {
                val itAvailableTracking = interstitialFeatureController.itAvailableTracking

                itAvailableTracking.sendTracking(firstEligibleAdUnit, coolDownStatus)
            }


            // During cooldown, the counters and the game_view_request event below are skipped
            // entirely.
            if (!coolDownStatus) {
                // Counts the eligible names whose unit resolves and is loaded. For example, three
                // names with two loaded units yield "2".
                var numLoaded = 0

                for (eligibleAdUnitName in eligibleAdUnitNames) {
                    val adUnit: AdUnit? =
                        AdmonMediation.instance.mediation.getAdUnitForName(eligibleAdUnitName)
                    if (adUnit != null && adUnit.loaded) {
                        numLoaded++
                    }
                }

                // Updates the count and timestamp on the first unit, then writes it back through
                // updateNameToAdUnitMap.
                firstEligibleAdUnit.incGameViewRequestCount()
                firstEligibleAdUnit.setGameViewRequestTimeStamp()
                AdmonMediation.instance.mediation.updateNameToAdUnitMap(firstEligibleAdUnit)

                // Holds the app-wide counter after its increment. If the interstitial count was 4,
                // the event reports "5".
                var stats = 0

                when (adType) {
                    "INTERSTITIAL" -> {
                        AdmonMediation.instance.applicationData.incInterstitialGameViewRequestCount()
                        stats =
                            AdmonMediation.instance.applicationData.getInterstitialGameViewRequestCount()
                    }

                    "REWARDED" -> {
                        AdmonMediation.instance.applicationData.incRewardedVideoGameViewRequestCount()
                        stats =
                            AdmonMediation.instance.applicationData.getRewardedVideoGameViewRequestCount()
                    }
                }

                // The loaded count and the app-wide request count are sent as strings, with an
                // empty fourth field.
                AdmonMediation.instance.mediation.trackAd(
                    adTypeStr,
                    "game_view_request",
                    AdmonMediation.instance.applicationData.screen,
                    "",
                    numLoaded.toString(),
                    stats.toString()
                )
            }
        } catch (e: Exception) {
            // Catches parse failures such as a non-primitive "adType" or "coolDownStatus", where
            // jsonPrimitive throws.
            Logger.e(
                "Mediation: Max:",
                "Could not parse data for ad opportunity in feature controller",
                e
            )
        }
    }


    fun onAdRequest(adUnitName: String) {
        ExecutorUtil.launchDefault({historicalClient.onAdRequest(adUnitName)}
            , { e -> Logger.e("Mediation: Max:", "FeatureController: Could not call onAdRequest", e) })
    }

    /**
     * Unlike the other historical-client hooks, this one runs synchronously on the caller's
     * thread.
     */
    fun onAppPause() {
        historicalClient.onAppPause()
    }

    fun onAppResume() {
        forceClose.onAppResume()
    }

    /**
     * The placement name is reported as the unit name, and the multiplier is fixed at 1.0.
     */
    fun onAudioImpressionReceived(placementName: String,  revenue: Double, mediationSource: Int) {
        // Audio impressions use ad type 6 for both the ad type and the placement
        ExecutorUtil.launchDefault(
            {historicalClient.onImpressionReceived(
                placementName,
                6,
                6,
                mediationSource,
                revenue,
                1.0
            )
        }, { e -> Logger.e("Mediation: Max:", "FeatureController: Could not call onAudioImpressionReceived", e) })
    }

    /**
     * Same path as the audio variant, but the unit's own type and placement are sent, along with
     * the caller's multiplier.
     */
    fun onImpressionReceived(adUnit: AdUnit,  revenue: Double, mediationSource: Int, multiplierValue:Double) {
        ExecutorUtil.launchDefault({
            historicalClient.onImpressionReceived(
                adUnit.name,
                adUnit.mediationAdType,
                adUnit.gamePlacement,
                mediationSource,
                revenue,
                multiplierValue
            )

        }, { e -> Logger.e("Mediation: Max:", "FeatureController: Could not call onImpressionReceived", e) })
    }

    fun onPopupDismissed(data: JsonObject) {
        rewardedVideoFeatureController.onPopupDismissed(data)
    }

    /**
     * Parsing happens synchronously and the update is launched afterwards. A missing or
     * non-numeric amount becomes 0.0, and a missing subscription flag becomes false.
     */
    fun onPurchase(data: JsonObject) {
        try {
            val purchaseAmount = data.get("purchaseAmount")?.jsonPrimitive?.doubleOrNull ?: 0.0

            val isSubscription = data.get("isSubscription")?.jsonPrimitive?.booleanOrNull ?: false
            ExecutorUtil.launchDefault({historicalClient.updateUserPurchase(purchaseAmount, isSubscription)}
                , { e -> Logger.e("Mediation: Max:","FeatureController: Could not call onPurchase", e) })

        } catch (e: Exception) {
            // Reached when a field holds a non-primitive JSON value, because jsonPrimitive then
            // throws.
            Logger.e(
                "Mediation: Max:",
                "Could not parse data for purchase in feature controller",
                e
            )
        }
    }

    /**
     * The raw data goes to the historical client asynchronously, while the rewarded controller is
     * notified synchronously without it.
     */
    fun onPuzzleClear(data: JsonObject) {
        ExecutorUtil.launchDefault({historicalClient.onPuzzleClear(data)}
            , { e -> Logger.e("Mediation: Max:", "FeatureController: Could not call onPuzzleClear", e) })

        rewardedVideoFeatureController.onPuzzleClear()

    }

    /**
     * Only the banner controller reacts to runtime updates.
     */
    suspend fun onRuntimeUpdated() {
        bannerFeatureController.onRuntimeUpdated()
    }

    /**
     * A reward is forwarded only to forceClose.
     */
    fun onUserRewarded() {
        forceClose.onUserRewarded()
    }
}

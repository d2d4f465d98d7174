/*
 * Routes every ad operation in a multi-source mediation setup between per-ad-type models,
 * placement controllers and the individual mediation SDK wrappers. Lookups by ad unit name or id
 * fall through the banner, interstitial, rewarded, app open and audio models in a fixed order. The
 * AdUnit that is found carries the mediation source and ad type, and these pick which SDK wrapper
 * or controller gets the call. SDK callbacks come in as plain calls and are moved onto coroutines
 * through ExecutorUtil.launchState, where they update the AdUnit's load, revenue and placement
 * fields, fire tracking and then forward to the matching placement controller. initialize must run
 * first: it loads A/B data, sets controller variants and starts an eligible SDK, and then it
 * schedules the one-time start of the placement controllers.
 */
package `in`.mellavo.admon.multiMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.mediation.MediationDecisionMaker
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.multiMediation.abInfra.AbInfra
import `in`.mellavo.admon.multiMediation.adTypeModels.AppOpenModel
import `in`.mellavo.admon.multiMediation.adTypeModels.AudioAdRewardedModel
import `in`.mellavo.admon.multiMediation.adTypeModels.AudioAdSkippableModel
import `in`.mellavo.admon.multiMediation.adTypeModels.BannerModel
import `in`.mellavo.admon.multiMediation.adTypeModels.InterstitialModel
import `in`.mellavo.admon.multiMediation.adTypeModels.RewardedModel
import `in`.mellavo.admon.multiMediation.audio.evtaVioAds.EvtaVioAds
import `in`.mellavo.admon.multiMediation.audio.odeeo.OdeeoAds
import `in`.mellavo.admon.multiMediation.placementController.appOpenController.AppOpenController
import `in`.mellavo.admon.multiMediation.placementController.audioController.AudioCachingController
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerController
import `in`.mellavo.admon.multiMediation.placementController.interstitialController.InterstitialController
import `in`.mellavo.admon.multiMediation.placementController.midPuzzleController.MidPuzzleController
import `in`.mellavo.admon.multiMediation.placementController.rewardedController.RewardedController
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The private constructor and the single lazy instance mean there is one decision maker per
 * process, so every model and controller that is given this object shares the same pause, consent
 * and full-screen state.
 */
class MultiMediationDecisionMaker private constructor() : MediationDecisionMaker {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first accesses still create only
         * one instance.
         */
        val instance: MultiMediationDecisionMaker by lazy { MultiMediationDecisionMaker() }
    }

    /**
     * Models and controllers are built on first use and get this decision maker so they can call
     * back into it; AppOpenModel and AppOpenController are the only ones built without that back
     * reference.
     */
    private val bannerModel by lazy { BannerModel(this) }
    private val interstitialModel by lazy { InterstitialModel(this) }
    private val rewardedModel by lazy { RewardedModel(this) }
    private val appOpenModel by lazy { AppOpenModel() }

    private val bannerController by lazy { BannerController(this) }
    val interstitialController by lazy { InterstitialController(this) }
    val rewardedController by lazy { RewardedController(this) }
    private val appOpenController by lazy { AppOpenController() }
    private val midPuzzleController by lazy { MidPuzzleController(this) }
    /**
     * Set by onAppPause and cleared by onAppResume; other code reads it through getIsAppPaused.
     */
    private var isAppPaused = false
    /**
     * Read and written only under initLock, so the setup body in initialize completes at most
     * once; revokeConsent and grantConsent call initialize again but return early once this is
     * true.
     */
    private var isInitialized = false

    /**
     * Volatile so that a write in checkAndInitAdTypeControllers on one thread is seen on others;
     * once it is true, the placement controllers are never initialized again.
     */
    @Volatile
    var controllerInitStarted: Boolean = false
    /**
     * Starts as an empty string, is replaced by setMediationUid and may become null.
     */
    var userId: String? = ""
    /**
     * Defaults to granted; only revokeConsent and grantConsent change it here.
     */
    var consentStatus: Boolean = true

    /**
     * Other classes can read it but only this class writes it; it is cleared when a non-banner ad
     * fails to display and when a type 1, 3 or 4 ad is hidden.
     */
    var isAnyFullScreenAdPlaying: Boolean = false
        private set

    /**
     * SDK wrappers are created lazily and get this object so their load, show and revenue
     * callbacks can reach the handlers below.
     */
    private val maxxAds by lazy { MaxAds(this) }
    private val adMobbAds by lazy { AdmobAds(this) }


    /**
     * A coroutine Mutex suspends waiting callers instead of blocking a thread, and withLock
     * releases it even when the body throws.
     */
    private val initLock = Mutex()
    /**
     * The order matters: ad unit data is loaded from AbInfra before each controller picks its
     * variant, and an SDK is started only after that. If any step throws, isInitialized stays
     * false and the next call runs the whole sequence again.
     */
    suspend fun initialize() {
        initLock.withLock {
            if (isInitialized) {
                return
            }

            Logger.d("MultiMediation:", "got initialize call on DM, initializing Mediation")
            AbInfra.instance.loadAdUnitData()
            getBannerPlacementController().updateVariant()
            getInterstitialPlacementController().updateVariant()
            getRewardedPlacementController().updateVariant()
            initializeEligibleMediation()
            isInitialized = true
        }
    }

    /**
     * Refills a unit after it has been hidden. Preload units are skipped, types 1 and 3 go through
     * their model's floor calculation and load, and any other type, such as a banner, is left
     * alone.
     */
    private suspend fun checkAndReloadAdUnit(adUnit: AdUnit, via: String) {
        if (getAdMobAds().isPreloadAdUnit(adUnit.name)) {
            return
        }
        // ad types: 1 interstitial, 3 rewarded
        when (adUnit.mediationAdType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> {
                getInterstitialAdModel().calculateFloorAndLoad(adUnit.name, via)
            }

            MediationConstants.AD_TYPE_REWARDED -> {
                getRewardedAdModel().calculateFloorAndLoad(adUnit.name, via)
            }
        }
    }

    /**
     * Marks the rewarded controller's video as fully seen, then fires approved tracking and the
     * feature-level reward. An unknown name returns silently. A unit of type 3, or one named
     * RV_BACKFILL, that is currently shown in game placement 1 returns before any of this, so it
     * grants nothing from the interstitial slot.
     */
    private suspend fun handleUserRewarded(adUnitName: String) {
        val adUnit: AdUnit = getAdUnitForAdUnitName(adUnitName) ?: return
        if ((adUnit.mediationAdType == MediationConstants.AD_TYPE_REWARDED || adUnit.name == "RV_BACKFILL") && adUnit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL) {
            return
        }

        getRewardedPlacementController().setVideoSeenCompletely(true)
        val admon = AdmonMediation.instance
        admon.featureController.unifiedTrackingFeature.grantApprovedTracking(adUnit)
        admon.featureController.onUserRewarded()
    }

    fun getRewardedPlacementController(): RewardedController {
        return rewardedController
    }

    // mediation sources: 1 MAX, 2 Odeeo, 5 AdMob, 7 EvtaVio
    override fun initMediation(mediationSource: Int): Boolean {
        return when (mediationSource) {
            1 -> {
                getMaxAds().initialize()
            }

            5 -> {
                getAdMobAds().initialize()
            }

            2 -> {
                OdeeoAds.initialize()
            }
            7 -> {
                EvtaVioAds.initialize()
            }
            else -> {
                false
            }
        }
    }

    fun getAdMobAds(): AdmobAds {
        return adMobbAds
    }

    fun getMaxAds(): MaxAds {
        return maxxAds
    }

    fun getBannerAdModel(): BannerModel {
        return bannerModel;
    }

    fun getInterstitialAdModel(): InterstitialModel {
        return interstitialModel
    }

    fun getRewardedAdModel(): RewardedModel {
        return rewardedModel;
    }

    fun getAppOpenAdModel(): AppOpenModel {
        return appOpenModel;
    }

    fun getBannerPlacementController(): BannerController {
        return bannerController;
    }

    fun getInterstitialPlacementController(): InterstitialController {
        return interstitialController;
    }

    fun getAppOpenPlacementController(): AppOpenController {
        return appOpenController
    }

    fun getMidPuzzlePlacementController(): MidPuzzleController {
        return midPuzzleController
    }

    fun getIsAppPaused(): Boolean {
        return isAppPaused
    }

    fun setMediationUid(userId: String?) {
        this.userId = userId
    }

    /**
     * Walks the eligible list in order and stops at the first source whose start call returns
     * true, so this method starts at most one SDK. For example, if the first code fails and the
     * second succeeds, only the second is started and the rest are never tried. Whatever the
     * outcome, the start of the placement controllers is scheduled afterwards.
     */
    fun initializeEligibleMediation() {
        val eligibleMediationList = MultiMediationEligibility.instance.eligibleMediationList

        Logger.d("MultiMediation:", "eligible mediation list: $eligibleMediationList")
        for (mediationCode: String in eligibleMediationList) {
            val mediationSource: Int = MediationUtil.getMediationSourceForAdUnitName(
                mediationCode
            )
            val status: Boolean = initMediation(mediationSource)
            if (status) {
                break
            }
        }
        // The placement controllers start after the 30000 delay passed to scheduleTask; a failure
        // there is only logged and does not undo the SDK start.
        ExecutorUtil.scheduleTask({
            checkAndInitAdTypeControllers()
        }, 30000, {
            Logger.e("MultiMediation:", "Failed to check and init ad type controllers", it)
        })
    }

    fun handleOnLowMemoryWarning() {

    }

    // mediation sources: 1 MAX, 2 Odeeo, 3 post bid, 5 AdMob, 7 EvtaVio
    override fun checkAndShowAd(adUnitName: String, gamePlacement: Int): Boolean {
        Logger.d("MultiMediation:", "DM: showAdUnitForAdUnitName: $adUnitName")
        val adUnit: AdUnit? = getAdUnitForAdUnitName(adUnitName)

        if (adUnit != null) {
            val mediationSource = adUnit.mediationSource
            adUnit.resetGamePlacement()
            adUnit.gamePlacement = gamePlacement
            Logger.d("MultiMediation:", "DM: sending show call: ${adUnit.name}")
            val status = when (mediationSource) {
                1 -> {
                    getMaxAds().showAd(adUnit)
                }

                2 -> {
                    OdeeoAds.showAnyAdUnitAvailable(adUnit)
                }

                3 -> {
                    AdmonMediation.instance.mediation.postBidAds.showAnyAdUnitAvailable(adUnitName)
                }

                5 -> {
                    getAdMobAds().showAd(adUnit)
                }
                7 -> {
                    EvtaVioAds.showAnyAdUnitAvailable(adUnit)
                }
                else -> {
                    false
                }
            }

            if (status) {
                AdmonMediation.instance.featureController.unifiedTrackingFeature.viewRequest(adUnit)
                adUnit.revenue = 0.0
                adUnit.loaded = false
                adUnit.gamePlacement = gamePlacement
                return true
            } else {
                adUnit.resetGamePlacement()
            }
        }
        return false
    }

    /**
     * An invalid id returns null before any model is searched. Models are tried in the order
     * banner, interstitial, rewarded, app open, and the first hit wins. The audio models are not
     * searched here, unlike in the lookup by name.
     */
    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        if (!MediationUtil.isValidString(adUnitId)) {
            return null
        }

        return getBannerAdModel().getAdUnitForAdUnitId(adUnitId)
            ?: getInterstitialAdModel().getAdUnitForAdUnitId(adUnitId)
            ?: getRewardedAdModel().getAdUnitForAdUnitId(adUnitId)
            ?: getAppOpenAdModel().getAdUnitForAdUnitId(adUnitId)
    }

    /**
     * Same order as the lookup by id, with the audio rewarded and audio skippable models tried
     * last. Every show, load and callback handler here resolves its unit through this method.
     */
    override fun getAdUnitForAdUnitName(adUnitName: String): AdUnit? {
        if (!MediationUtil.isValidString(adUnitName)) {
            return null
        }

        return getBannerAdModel().getAdUnitForName(adUnitName)
            ?: getInterstitialAdModel().getAdUnitForName(adUnitName)
            ?: getRewardedAdModel().getAdUnitForName(adUnitName) ?: getAppOpenAdModel().getAdUnitForName(adUnitName)
            ?: getAudioAdRewardedModel().getAdUnitForName(adUnitName)
            ?: getAudioAdSkippableModel().getAdUnitForName(adUnitName)
    }

    /**
     * Joins the known unit names of ad type 1, 2 or 3 with colons in map key order. For example,
     * interstitial units IT_A and IT_B give "IT_A:IT_B". Any other type gives an empty string.
     */
    fun getAdUnitsForAdType(adType: Int): String {
        val adUnitNames = when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> {
                getInterstitialAdModel().nameToAdUnitMap.keys.toMutableList()
            }

            MediationConstants.AD_TYPE_BANNER -> {
                getBannerAdModel().nameToAdUnitMap.keys.toMutableList()
            }

            MediationConstants.AD_TYPE_REWARDED -> {
                getRewardedAdModel().nameToAdUnitMap.keys.toMutableList()
            }

            else -> {
                mutableListOf<String>()
            }
        }
        return adUnitNames.joinToString(":")
    }

    /**
     * Uses the same colon-joined format, but lists only the names the placement controller
     * currently treats as eligible; placements other than 1, 2 and 3 give an empty string.
     */
    fun getEligibleAdUnitNamesForPlacement(gamePlacement: Int): String {
        val adUnitNames: List<String> = when (gamePlacement) {
            MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> {
                getInterstitialPlacementController().getEligibleAdUnitNames()
            }

            MediationConstants.AD_GAME_PLACEMENT_BANNER -> {
                getBannerPlacementController().getEligibleAdUnitNames()
            }

            MediationConstants.AD_GAME_PLACEMENT_REWARDED -> {
                getRewardedPlacementController().getEligibleAdUnitNames()
            }

            else -> {
                mutableListOf()
            }
        }
        return adUnitNames.joinToString(":")
    }


    /**
     * Asks each wrapper whether its SDK has finished starting; source 3 asks the post-bid
     * component, and an unknown source gives false.
     */
    override fun getInitStatusOfSource(mediationSource: Int): Boolean {
        when (mediationSource) {
            1 -> {
                return getMaxAds().sdkInitStatus
            }

            5 -> {
                return getAdMobAds().getSdkInitStatus()
            }

            2 -> {
                return OdeeoAds.getIsSdkInitialized()
            }

            3 -> {
                return AdmonMediation.instance.mediation.postBidAds.getIsInitialized()
            }
            7 -> {
                return EvtaVioAds.getIsSdkInitialized()
            }
            else -> {
                return false
            }
        }
    }

    /**
     * The pause flag is cleared before the banner show call, so anything that reads getIsAppPaused
     * during that call sees the app as resumed.
     */
    override fun onAppResume() {
        isAppPaused = false;
        getBannerPlacementController().showAnyAdAvailable(false)
        getBannerAdModel().onResume()
        AdmonMediation.instance.mediation.postBidAds.onAppResume()
    }

    /**
     * The flag is set first, then the current banner is hidden with false passed to the
     * controller.
     */
    override fun onAppPause() {
        isAppPaused = true;
        getBannerPlacementController().hideBanner(false)
        AdmonMediation.instance.mediation.postBidAds.onAppPause()
    }

    /**
     * The source is derived from the name, not from a stored AdUnit, and only sources 1 and 5 can
     * hide a banner; every other source reports false.
     */
    fun hideBanner(adUnitName: String): Boolean {
        val mediationSource = MediationUtil.getMediationSourceForAdUnitName(adUnitName)
        var result = false

        when (mediationSource) {
            1 -> {
                result = getMaxAds().hideBanner(adUnitName)
            }
            5 -> {
                result = getAdMobAds().hideBanner(adUnitName)
            }
            else -> result = false
        }

        Logger.d("MultiMediation:", "bannerHideCall: status: $result")
        return result
    }

    /**
     * A null unit is ignored. The unit is cast to the subtype for its ad type; a mismatched unit
     * throws ClassCastException, which is caught and logged and leaves the map unchanged. Ad types
     * other than 1, 2 and 3 are ignored.
     */
    fun updateNameToAdUnitMap(adType: Int, adUnitName: String, adUnit: AdUnit?) {
        adUnit ?: return
        try {
            when (adType) {
                MediationConstants.AD_TYPE_BANNER -> {
                    getBannerAdModel().updateNameToAdUnitMap(
                        adUnitName, adUnit as AdUnitBanner
                    )
                }

                MediationConstants.AD_TYPE_INTERSTITIAL -> {
                    getInterstitialAdModel().updateNameToAdUnitMap(
                        adUnitName,
                        adUnit as AdUnitIt
                    )
                }

                MediationConstants.AD_TYPE_REWARDED -> {
                    getRewardedAdModel().updateNameToAdUnitMap(
                        adUnitName,
                        adUnit as AdUnitRv
                    )
                }
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Pushes the uid token to the networks before each load request; nothing happens when
     * uidIntegration is null.
     */
    fun sendDataBeforeAdLoad() {
        AdmonMediation.instance.featureController.uidIntegration?.setUidTokenToNetworks()
    }

    /**
     * A unit that is already loaded, or has a load in flight, returns true without a new request,
     * so repeated calls do not stack requests. State changes only when the wrapper accepts the
     * request: loaded goes false, loadInProgress goes true and revenue goes to 0, and these hold
     * until onAdLoaded or onAdLoadFailed changes them. The request timestamp is recorded for every
     * via except retry_request, so a retry keeps the time of the first request.
     */
    override suspend fun sendRequestForAdUnit(adUnitName: String, via: String): Boolean {
        Logger.d("MultiMediation:", "sending load call to adUnit $adUnitName")
        val adUnit: AdUnit = getAdUnitForAdUnitName(adUnitName) ?: return false
        if (adUnit.loaded) {
            Logger.d("MultiMediation:", "$adUnitName adUnit already loaded, returning ")
            return true
        }

        if (adUnit.loadInProgress) {
            Logger.d("MultiMediation:", "$adUnitName adUnit load already in progress, returning ")
            return true
        }

        sendDataBeforeAdLoad()

        // Source 3 has no branch here, so post-bid units fall to the false branch and no state is
        // changed.
        val status = when (adUnit.mediationSource) {
            1 -> {
                getMaxAds().requestAdUnit(adUnit)
            }

            2 -> {
                OdeeoAds.requestAdUnit(adUnit)
            }

            5 -> {
                getAdMobAds().requestAdUnit(adUnit, via)
            }

            7 -> {
                EvtaVioAds.requestAdUnit(adUnit)
            }

            else -> {
                false
            }
        }
        if (status) {
            ExternalCustomAdapterController.instance.processLoadAdEvent(
                adUnit.adUnitId,
                adUnit.mediationAdType
            )
            adUnit.updateDataBeforeRequest(via)
            AdmonMediation.instance.featureController.unifiedTrackingFeature.requestTracking(
                adUnit,
                via
            )
            adUnit.loaded = false
            adUnit.loadInProgress = true
            adUnit.revenue = 0.0
            if (via != "retry_request") {
                adUnit.setRequestTimeStamp()
            }
        }
        return status
    }

    /**
     * Moves the SDK callback onto a coroutine. The in-flight flag is cleared and the request count
     * is raised before any early return, so preload units still get this bookkeeping but are not
     * passed to a controller. Historical data skips source 3 units. The controller for the unit's
     * ad type decides whether and when to retry.
     */
    override fun onAdLoadFailed(mediationSource: Int, adUnitName: String, error: String) {
        ExecutorUtil.launchState({
            val adUnit: AdUnit = getAdUnitForAdUnitName(adUnitName) ?: return@launchState
            val admon = AdmonMediation.instance
            admon.featureController.unifiedTrackingFeature.loadFail(adUnit, error)

            adUnit.loadInProgress = false
            adUnit.loaded = false
            adUnit.incRequestCount()
            if (adUnit.mediationSource != 3) {
                admon.featureController.historicalClientFeature.onAdLoadFailed(adUnit.name)
            }

            if (getAdMobAds().isPreloadAdUnit(adUnit.name)) {
                Logger.d(
                    "MultiMediation:",
                    "onAdLoadFailed: current adUnit is PRELOAD adUnit, not forwarding request to controllers to reload"
                )
                return@launchState
            }
            ExternalCustomAdapterController.instance.fireRequestTrackingForExternalFlowLogic(
                adUnit.mediationAdType, adUnit.adUnitId, false
            )
            Logger.d(
                "MultiMediation:",
                "onAdLoadFailed: mediationSource:$mediationSource adUnitName:$adUnitName"
            )
            when (adUnit.mediationAdType) {
                MediationConstants.AD_TYPE_BANNER -> {
                    getBannerPlacementController().onAdLoadFailed(adUnitName)
                }

                MediationConstants.AD_TYPE_INTERSTITIAL -> {
                    getInterstitialPlacementController().onAdLoadFailed(adUnitName)
                }

                MediationConstants.AD_TYPE_REWARDED -> {
                    getRewardedPlacementController().onAdLoadFailed(adUnitName)
                }
            }
        }, {
            Logger.e("MultiMediation:", "Failed on ad load failed callback", it)
        })
    }

    /**
     * Returns true only when "AM" is in the eligible list and one of the eligible names starts
     * with AM and contains IT (type 1) or RV (type 3). The interstitial and rewarded controllers'
     * names are merged first, so an IT name from the rewarded controller also counts. For example,
     * eligible names AM_IT_1 and XX_RV_1 give true for type 1 and false for type 3. Other types
     * give false.
     */
    fun admobEnabledForAdType(adType: Int): Boolean {
        val eligibleMediationList = MultiMediationEligibility.instance.eligibleMediationList
        if (!eligibleMediationList.contains("AM")) {
            return false
        }

        val adUnits = mutableListOf<String>()
        adUnits.addAll(getInterstitialPlacementController().eligibleAdUnits)
        adUnits.addAll(getRewardedPlacementController().eligibleAdUnits)

        when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> {
                if (adUnits.isNullOrEmpty()) {
                    return false
                }
                for (adUnit: String in adUnits) {
                    // Kotlin's infix and evaluates both operands, so both string checks always
                    // run.
                    if (adUnit.contains("IT") and (adUnit.startsWith("AM"))) {
                        return true
                    }
                }
            }

            MediationConstants.AD_TYPE_REWARDED -> {
                if (adUnits.isNullOrEmpty()) {
                    return false
                }
                for (adUnit: String in adUnits) {
                    if (adUnit.contains("RV") and (adUnit.startsWith("AM"))) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Moves the SDK callback onto a coroutine. The unit is marked loaded with the reported revenue;
     * the load time is the time since the unit's request. Units of other sources than post-bid
     * update the historical data and, for types 1, 3 and 4, the post-bid logic. A preload unit
     * counts as loaded but is never passed to a controller to show or load further.
     */
    override fun onAdLoaded(mediationSource: Int, adUnitName: String, revenue: Double) {
        ExecutorUtil.launchState({
            Logger.d("MultiMediation:", "decisionMaker: onAdLoaded. mediationSource: $mediationSource adUnitName: $adUnitName revenue: $revenue")
            val adUnit: AdUnit = getAdUnitForAdUnitName(adUnitName) ?: return@launchState
            val admon = AdmonMediation.instance
            admon.featureController.unifiedTrackingFeature.loadSuccess(
                adUnit,
                adUnit.adTimeSinceRequest.toInt()
            )
            adUnit.loadInProgress = false
            adUnit.revenue = revenue
            adUnit.loaded = true

            admon.featureController.unifiedTrackingFeature.loadTracking(adUnit)

            adUnit.setLoadTimeStamp()
            adUnit.resetRetryCount()

            // This checks the unit's stored mediationSource, not the mediationSource parameter.
            if (adUnit.mediationSource != 3) {
                admon.featureController.historicalClientFeature.onAdLoaded(
                    adUnit.name,
                    adUnit.mediationSource
                )

                // The post-bid callback for this placement runs before checkReloadRequired, so the
                // reload check sees the new load.
                if (adUnit.mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL || adUnit.mediationAdType == MediationConstants.AD_TYPE_REWARDED || adUnit.mediationAdType == MediationConstants.AD_TYPE_APP_OPEN) {
                    admon.mediation.postBidAds.adLoadedOtherSourcesCallback(adUnit.gamePlacement)
                    admon.mediation.postBidAds.checkReloadRequired()
                }
            }

            if (getAdMobAds().isPreloadAdUnit(adUnit.name)) {
                Logger.d(
                    "MultiMediation:",
                    "onAppLovinAdLoad: current adUnit is PRELOAD adUnit, not forwarding request to controllers to load/show"
                )
                return@launchState
            }

            CustomAdapterController.instance.incrementLoadCountForAdUnit(adUnit.adUnitId)
            ExternalCustomAdapterController.instance.fireRequestTrackingForExternalFlowLogic(
                adUnit.mediationAdType, adUnit.adUnitId, true
            )
            // Only types 1, 2 and 3 reach a placement controller. After IT and RV loads the
            // listener gets both availabilities together.
            when (adUnit.mediationAdType) {
                MediationConstants.AD_TYPE_BANNER -> {
                    getBannerPlacementController().onAdLoaded(adUnitName)
                }

                MediationConstants.AD_TYPE_INTERSTITIAL -> {
                    getInterstitialPlacementController().onAdLoaded(adUnitName)
                    notifyAdAvailabilityChanged()
                }

                MediationConstants.AD_TYPE_REWARDED -> {
                    getRewardedPlacementController().onAdLoaded(adUnitName)
                    notifyAdAvailabilityChanged()
                }
            }
        }, {

            Logger.e("MultiMediation:", "Failed on ad loaded callback", it)
        })
    }

    private fun notifyAdAvailabilityChanged() {
        val admon = AdmonMediation.instance
        admon.mediation.isInterstitialAvailable { interstitialAvailable ->
            admon.mediation.isRewardedVideoAvailable { rewardedAvailable ->
                admon.mediationListeners?.onAdAvailabilityChanged(interstitialAvailable, rewardedAvailable)
            }
        }
    }


    /**
     * Moves the display handling onto a coroutine. For ad types 1, 3 and 4 it marks that a
     * full-screen ad is playing, records creative and device-volume tracking, notifies the feature
     * controller and stores the placement name as screenAfterAppPause. Every matched unit then gets
     * view tracking, a view timestamp and a higher view count, and the event is routed by
     * gamePlacement to the placement controller and, except for placement 2, to the listeners.
     */
    override fun onAdDisplayed(
        mediationSource: Int,
        adUnitName: String,
        revenue: Double
    ) {
        ExecutorUtil.launchState({
            Logger.d(
                "MultiMediation:",
                "decisionMaker: onAdDisplayed received for source:$mediationSource name:$adUnitName, revenue:$revenue"
            )
            val unit: AdUnit = getAdUnitForAdUnitName(adUnitName) ?: return@launchState
            val admon = AdmonMediation.instance

            var forceCloseTime = -1
            // forceCloseTime stays -1 unless the type is 1, 3 or 4 and a force-close feature
            // exists, and viewTracking receives it either way.
            if (unit.mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL || unit.mediationAdType == MediationConstants.AD_TYPE_REWARDED || unit.mediationAdType == MediationConstants.AD_TYPE_APP_OPEN) {
                isAnyFullScreenAdPlaying = true
                val forceClose = admon.featureController.forceCloseFeature
                if (forceClose != null) {
                    forceCloseTime = forceClose.forceCloseTime
                }
                admon.featureController.unifiedTrackingFeature.creativeTracking(unit, revenue)
                // Placement 5 is tracked under the fixed label MID_INTERSTITIAL instead of the
                // unit's own name.
                val placementName = if (unit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE) "MID_INTERSTITIAL" else unit.name
                admon.featureController.unifiedTrackingFeature.trackDeviceVolumePercentage(
                    placementName,
                    "start"
                )
                admon.featureController.onAdDisplayed(unit)
                admon.mediation.mediationData.setScreenAfterAppPause(
                    MediationUtil.getNameForGamePlacement(unit.gamePlacement)
                )
            }

            admon.featureController.unifiedTrackingFeature.viewTracking(unit, revenue, forceCloseTime)

            unit.setViewTimeStamp()
            unit.incViewCount()

            // A gamePlacement outside 1-5 reaches no controller or listener, placement 2 notifies
            // only the banner controller, and the app-open controller is not given the unit name.
            when (unit.gamePlacement) {
                MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> {
                    getInterstitialPlacementController().onAdDisplayed(adUnitName)
                    admon.mediationListeners?.onInterstitialAdDisplayed()
                }

                MediationConstants.AD_GAME_PLACEMENT_BANNER -> getBannerPlacementController().onAdDisplayed(adUnitName)

                MediationConstants.AD_GAME_PLACEMENT_REWARDED -> {
                    getRewardedPlacementController().onAdDisplayed(adUnitName)
                    admon.mediationListeners?.onRewardedVideoAdDisplayed()
                }

                MediationConstants.AD_GAME_PLACEMENT_APP_OPEN -> {
                    getAppOpenPlacementController().onAdDisplayed()
                    admon.mediationListeners?.onAppOpenAdDisplayed()
                }

                MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> {
                    getMidPuzzlePlacementController().onAdDisplayed(adUnitName)
                    admon.mediationListeners?.onMidPuzzleAdDisplayed()
                }
            }
        }, {
            Logger.e("MultiMediation:", "Failed on ad displayed callback", it)
        })
    }

    /**
     * A type 2 (banner) failure leaves the full-screen flag as it is; every other type clears it.
     * The unit's game placement is not cleared here. The game listener is picked from that
     * placement, and placement 4 goes to the app open controller instead of a listener.
     */
    override fun onAdDisplayFailed(
        mediationSource: Int,
        adUnitName: String,
        error: String
    ) {
        ExecutorUtil.launchState({
            val adUnit: AdUnit = getAdUnitForAdUnitName(adUnitName) ?: return@launchState
            val admon = AdmonMediation.instance
            admon.featureController.unifiedTrackingFeature.viewFailTracking(adUnit, error)
            if (adUnit.mediationAdType != MediationConstants.AD_TYPE_BANNER) {
                isAnyFullScreenAdPlaying = false
            }
            admon.featureController.onAdDisplayFailed(adUnit)
            // game placements: 1 interstitial, 3 rewarded, 4 app open, 5 mid puzzle
            when (adUnit.gamePlacement) {
                MediationConstants.AD_GAME_PLACEMENT_APP_OPEN -> {
                    getAppOpenPlacementController().onAdDisplayed()
                }

                MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> {
                    admon.mediationListeners?.onInterstitialAdDisplayFailed(error)
                }

                MediationConstants.AD_GAME_PLACEMENT_REWARDED -> {
                    admon.mediationListeners?.onRewardedVideoAdDisplayFailed(error)
                }

                MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> {
                    admon.mediationListeners?.onMidPuzzleAdDisplayFailed(error)
                }
            }
        }, {
            Logger.e("MultiMediation:", "Failed on ad display failed callback", it)
        })
    }

    /**
     * For types 1, 3 and 4 this clears the full-screen flag, stamps the close time, tracks the
     * close with the force-close result (false when that feature is absent) and tracks device
     * volume at "end". Placement 5 is tracked as MID_INTERSTITIAL rather than by the unit name.
     * The placement is cleared only after routing, because routing reads it, and then the same
     * unit is refilled with via "view".
     */
    override fun onAdHidden(mediationSource: Int, adUnitName: String) {
        ExecutorUtil.launchState({
            val adUnit: AdUnit = getAdUnitForAdUnitName(adUnitName) ?: return@launchState
            val admon = AdmonMediation.instance
            var notifyAdAvailabilityListeners = true

            if (adUnit.mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL || adUnit.mediationAdType == MediationConstants.AD_TYPE_REWARDED || adUnit.mediationAdType == MediationConstants.AD_TYPE_APP_OPEN) {
                isAnyFullScreenAdPlaying = false
                adUnit.setCloseTimeStamp()
                val forceTrackAdClose =
                    admon.featureController.forceCloseFeature?.didForceCloseAd() ?: false
                admon.featureController.unifiedTrackingFeature.closeTracking(
                    adUnit,
                    forceTrackAdClose
                )
                val deviceTrackingAdUnitName =
                    if (adUnit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE) "MID_INTERSTITIAL" else adUnit.name
                admon.featureController.unifiedTrackingFeature.trackDeviceVolumePercentage(
                    deviceTrackingAdUnitName,
                    "end"
                )
                admon.featureController.onAdHidden()
            }

            when (adUnit.gamePlacement) {
                MediationConstants.AD_GAME_PLACEMENT_APP_OPEN -> {
                    getAppOpenPlacementController().onAdHidden()
                    notifyAdAvailabilityListeners = false
                }

                MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> {
                    getInterstitialPlacementController().onAdHidden(adUnitName)
                }

                MediationConstants.AD_GAME_PLACEMENT_REWARDED -> {
                    // A type 1 unit shown in the rewarded placement has its reward marked through
                    // handleUserRewarded here, before the controller's own reward check.
                    if (adUnit.mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL) {
                        handleUserRewarded(adUnitName)
                    }
                    getRewardedPlacementController().checkAndGrantReward(adUnit)
                    getRewardedPlacementController().onAdHidden(adUnitName)
                }

                MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> {
                    getMidPuzzlePlacementController().onAdHidden(adUnitName)
                    notifyAdAvailabilityListeners = false
                }
            }
            // Skipped for placements 4 and 5, which set the flag to false; otherwise the
            // interstitial result is fetched first, and both results are reported together from
            // inside the rewarded callback.
            if (notifyAdAvailabilityListeners) {
                admon.mediation.isInterstitialAvailable { itAvailable ->
                    admon.mediation.isRewardedVideoAvailable { rvAvailable ->
                        admon.mediationListeners?.onAdAvailabilityChanged(
                            itAvailable, rvAvailable
                        )
                    }
                }
            }
            adUnit.resetGamePlacement()
            checkAndReloadAdUnit(adUnit, "view")
        }, {
            Logger.e("MultiMediation:", "Failed on ad hidden callback", it)
        })
    }

    override fun onRevenuePaid(
        mediationSource: Int, adUnitName: String, adRevenue: Double,
        isRevenueNonEncrypted: Boolean, revenueData: String, dummy: String,
        adLabel: String, networkName: String
    ) {
        ExecutorUtil.launchState({
            try {
                val adUnit = getAdUnitForAdUnitName(adUnitName) ?: return@launchState
                val admon = AdmonMediation.instance
                val currentScreen = admon.applicationData.screen
                adUnit.setRevenueReceivedTimeStamp()
                var rev = adRevenue
                var revenueString = revenueData
                var cpmSuffix: String = ""
                val externalCustomAdapterController = ExternalCustomAdapterController.instance
                externalCustomAdapterController.handleAdShownEvent(adUnitName, adUnit.loadedNetwork)
                // For units whose loaded network contains "custom event" or "psmaxcustomadapter",
                // compared in ROOT-locale lowercase, the revenue becomes the custom adapter's
                // shown CPM unless the reported value is -1.0. The label gains "@network" either
                // way, and the shown network is reset after it has been read so it does not carry
                // over to the next impression.
                if (adUnit.loadedNetwork.lowercase(Locale.ROOT)
                        .contains("custom event") || adUnit.loadedNetwork.lowercase(
                        Locale.ROOT
                    ).contains("psmaxcustomadapter")
                ) {
                    val adShownNetworkCpm: Double =
                        externalCustomAdapterController.getAdShownNetworkCpm(adUnit.mediationAdType)
                    val networkShown: String =
                        externalCustomAdapterController.getNetworkShown(adUnit.mediationAdType)
                    if (rev != -1.0) {
                        revenueString = MediationUtil.toNonScientificString(adShownNetworkCpm)
                        rev = adShownNetworkCpm
                    }
                    cpmSuffix = "@$networkShown"
                    externalCustomAdapterController.resetNetworkShown(adUnit.mediationAdType)
                }

                val adLabelPrefix: String = "${adUnit.loadedNetwork}$cpmSuffix.$currentScreen"
                // Maps ad type and placement to a label suffix. A type 1 unit in placement 3 that
                // is not RV_BACKFILL gives "w2e". A type 3 unit in placement 1 gives "inter".
                // Banners and any unlisted pair give "", and then no suffix is added. For example,
                // network NetA on screen home with a type 3 unit in placement 1 gives
                // "NetA.home.inter".
                val adUnitTypeName = if (adUnit.mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL) when {
                    adUnit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_APP_OPEN -> "app_open"
                    adUnit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_REWARDED && adUnit.name != "RV_BACKFILL" -> "w2e"
                    adUnit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL && adUnit.name == "RV_BACKFILL" -> "inter"
                    adUnit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> "mid_interstitial"
                    else -> ""
                } else if (adUnit.mediationAdType == MediationConstants.AD_TYPE_REWARDED) when {
                    adUnit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> "inter"
                    adUnit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> "mid_interstitial"
                    else -> ""
                } else ""

                val adLabelPlacement =
                    if (adUnitTypeName.isNotEmpty()) "$adLabelPrefix.$adUnitTypeName" else adLabelPrefix

                // The tracking key comes from the callback's source, and the post-bid info is
                // formatted as "creativeId@name".
                val network = MediationUtil.getILRDTrackK(mediationSource)
                val postBidInfo = "${adUnit.creativeId}@${adUnit.name}"


                TrackingManager.instance.track(
                    network,
                    adUnit.networkPlacement,
                    MediationUtil.getTrackAdType(adUnit.mediationAdType),
                    adUnit.adUnitId,
                    adLabelPlacement,
                    postBidInfo,
                    revenueString
                )

                // rev holds the custom-adapter CPM when that was substituted above, so listeners
                // and the historical data get the same value as the tracking call.
                val revString = MediationUtil.toNonScientificString(rev)
                // Historical impressions and banner revenue counting happen only for non-encrypted
                // revenue; the listener and the final impression call run in both cases.
                if (isRevenueNonEncrypted) {
                    admon.featureController.historicalClientFeature.onImpressionReceived(
                        adUnitName, adUnit.mediationAdType, adUnit.gamePlacement,
                        mediationSource, rev, adUnit.showMultiplier
                    )
                    when (adUnit.mediationAdType) {
                        MediationConstants.AD_TYPE_BANNER -> {
                            getBannerAdModel().onBannerRevenuePaid()
                        }
                    }
                }

                admon.mediationListeners?.onAdRevenuePaid(
                    adUnit.name, adUnit.adUnitId, adUnit.loadedNetwork,
                    adUnit.networkPlacement, revString, adLabel, mediationSource
                )

                sendImpressionInfoToFirebase(adUnit, rev)
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred ILRD:", e)
            }
        }, {
            Logger.e("MultiMediation:", "Failed to handle revenue paid callback", it)
        })
    }

    /**
     * Sets up post-bid units on the interstitial and rewarded models only; banner and app open
     * have no post-bid units.
     */
    fun postBidInitComplete() {
        getInterstitialAdModel().initPostBidAdUnits()
        getRewardedAdModel().initPostBidAdUnits()
    }
    /**
     * The audio models are created lazily and, unlike the other models, get no back reference to
     * this decision maker.
     */
    private val _audioAdRewardedModel by lazy { AudioAdRewardedModel() }
    private val _audioAdSkippableModel by lazy { AudioAdSkippableModel() }


    override fun getAudioAdRewardedModel(): AudioAdRewardedModel {
        return _audioAdRewardedModel
    }

    override fun getAudioAdSkippableModel(): AudioAdSkippableModel {
        return _audioAdSkippableModel
    }

    /**
     * Created on first use and given this decision maker; initAudioCachingController starts it.
     */
    private val _audioCachingController by lazy { AudioCachingController(this) }

    override fun getAudioCachingController(): AudioCachingController {
        return _audioCachingController
    }


    /**
     * Runs the caching controller's initialize on a coroutine so the caller is not suspended; a
     * failure is only logged.
     */
    override fun initAudioCachingController() {
        ExecutorUtil.launchState({
            getAudioCachingController().initialize()
        }, {
            Logger.e("MultiMediation:", "Failed to initialize audio caching controller", it)
        })
    }

    // ad types: 1 interstitial, 2 banner, 3 rewarded, 5 mid puzzle, 6 audio
    fun isAnyAdAvailable(adType: Int): Boolean {
        Logger.d("MultiMediation:", "isAnyAdAvailable: $adType")
        return when (adType) {
            1 -> {
                getInterstitialPlacementController().isAnyAdAvailable
            }

            3 -> {
                getRewardedPlacementController().isAnyAdAvailable()
            }

            2 -> {
                true
            }
            5 -> {
                getMidPuzzlePlacementController().isAnyAdAvailable()
            }
            6 -> {
                return getAudioCachingController().isAnyAdAvailable().first
            }

            else -> {
                false
            }
        }
    }

    /**
     * Requires source 5 as well as a preload name, whereas the load callbacks above check the name
     * alone.
     */
    fun isAdmobPreloadingAdUnit(adUnit: AdUnit): Boolean {
        return (adUnit.mediationSource == 5 && getAdMobAds().isPreloadAdUnit(adUnit.name))
    }

    /**
     * Every placement bumps the game request count, and every placement except banner tracks a
     * game view request. A successful non-banner show sets the app pause status labelled with the
     * placement's name. Placement 4 and unknown placements give false, and any exception is logged
     * and gives false.
     */
    override suspend fun showAnyAdAvailable(gamePlacement: Int): Boolean {

        Logger.d("MultiMediation:", "showAnyAdAvailable: $gamePlacement")
        try {
            val admon = AdmonMediation.instance
            admon.featureController.historicalClientFeature.incGameRequestCountForPlacement(
                gamePlacement
            )
            if (gamePlacement != MediationConstants.AD_GAME_PLACEMENT_BANNER) {
                admon.featureController.unifiedTrackingFeature.gameViewRequest(gamePlacement)
            }
            // game placements: 1 interstitial, 2 banner, 3 rewarded, 5 mid puzzle
            val result = when (gamePlacement) {
                MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> {
                    getInterstitialPlacementController().showAnyAdAvailable()
                }

                MediationConstants.AD_GAME_PLACEMENT_REWARDED -> {
                    getRewardedPlacementController().showAnyAdAvailable()
                }

                MediationConstants.AD_GAME_PLACEMENT_BANNER -> {
                    getBannerPlacementController().showAnyAdAvailable(true)
                }

                MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> {
                    getMidPuzzlePlacementController().showAnyAdAvailable()
                }

                else -> {
                    false
                }
            }

            if (result && gamePlacement != MediationConstants.AD_GAME_PLACEMENT_BANNER) {
                val deviceTrackingAdUnitName =
                    MediationUtil.getNameForGamePlacement(gamePlacement)
                admon.applicationData.setAdAppPauseStatus(true, deviceTrackingAdUnitName)
            }
            return result
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception in showAnyAdAvailable", e)
            return false
        }
    }

    /**
     * The flag is changed before initialize runs, but initialize returns at once after its first
     * success, so a later consent change only updates the flag and does not restart the SDKs.
     */
    suspend fun revokeConsent() {
        Logger.d("MultiMediation:", "consent: got revoke  consent call")

        this.consentStatus = false
        initialize()
    }

    /**
     * Behaves like revokeConsent: the flag is set to true and initialize repeats setup only if it
     * has not yet completed.
     */
    suspend fun grantConsent() {
        Logger.d("MultiMediation:", "consent: got grant consent call")

        this.consentStatus = true
        initialize()
    }

    fun addBannerToFlutterView() {
    }

    fun showOrHideFlutterBanner(show: Boolean) {

    }

    /**
     * A null name or an unknown unit does nothing. Each field is overwritten only when its
     * argument is non-null, so a partial update keeps the values from earlier calls.
     */
    fun updateAdInfo(
        adUnitName: String?, network: String?, networkPlacement: String?,
        creativeId: String?, adReviewCreativeId: String?, waterfallName: String?
    ) {
        if (adUnitName != null) {
            val adUnit: AdUnit = getAdUnitForAdUnitName(adUnitName) ?: return
            Logger.d(
                "MultiMediation:", "updating ad data for adUnit: " + adUnit.name +
                        " network: " + network +
                        " networkPlacement: " + networkPlacement +
                        " creativeId: " + creativeId
            )

            if (network != null) {
                adUnit.loadedNetwork = network
            }

            if (networkPlacement != null) {
                adUnit.networkPlacement = networkPlacement
            }

            if (creativeId != null) {
                adUnit.creativeId = creativeId
            }

            if (adReviewCreativeId != null) {
                adUnit.adReviewCreativeId = adReviewCreativeId
            }
            if (waterfallName != null) {
                adUnit.waterFallName = waterfallName
            }
        }
    }

    /**
     * Builds "name:cpm" entries in the controller's sorted order, with the CPM in non-scientific
     * form so callers can split on the colon and parse the number. For example, the result may be
     * ["IT_A:2.5", "IT_B:0"]. Names with no unit are skipped, and placements other than 1, 2 and 3
     * give an empty array.
     */
    fun getSortedCpmArray(gamePlacement: Int, includeZeroRevAdUnits: Boolean): Array<String> {
        val adUnitNames = when (gamePlacement) {
            MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> {
                getInterstitialPlacementController().sortedAdUnitNames
            }

            MediationConstants.AD_GAME_PLACEMENT_BANNER -> {
                getBannerPlacementController().sortedAdUnitNames
            }

            MediationConstants.AD_GAME_PLACEMENT_REWARDED -> {
                getRewardedPlacementController().sortedAdUnitNames
            }

            else -> {
                null
            }
        } ?: return arrayOf<String>()

        val priceArray = mutableListOf<String>()
        for (adUnitName: String in adUnitNames) {
            val adUnit = getAdUnitForAdUnitName(adUnitName) ?: continue
            val adCpm =
                "${adUnit.name}:${MediationUtil.toNonScientificString(adUnit.cpm)}"
            priceArray.add(adCpm)
        }
        return priceArray.toTypedArray()
    }

    /**
     * Divides the controller's highest CPM by 1000 to give revenue for a single impression; for
     * example, 4.0 becomes 0.004. Other placements give 0.0.
     */
    fun getMaxLoadedRevenueForGamePlacement(gamePlacement: Int): Double {
        val maxRevenue = when (gamePlacement) {
            MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> {
                getInterstitialPlacementController().maxItPlacementCpm
            }

            MediationConstants.AD_GAME_PLACEMENT_REWARDED -> {
                getRewardedPlacementController().maxRvPlacementCpm
            }

            else -> {
                0.0
            }
        }
        return (maxRevenue / 1000)
    }

    /**
     * Counts the entries whose value is above zero; for example, ["A:2.5", "B:0", "C:1"] gives 2.
     * An entry whose name contains a colon splits into more than two parts and is skipped, and a
     * value that does not parse is caught and gives 0.
     */
    fun getTotalLoadedAdUnits(gamePlacement: Int): Int {
        try {
            val sortedCpmArray: Array<String> = getSortedCpmArray(gamePlacement, true)
            if (sortedCpmArray.isNullOrEmpty()) {
                return 0
            }

            var count: Int = 0
            for (adUnitDataWithRev in sortedCpmArray) {
                val adUnitData = adUnitDataWithRev.split(":")
                if (adUnitData.size == 2 && java.lang.Double.parseDouble(adUnitData[1]) > 0) {
                    count += 1
                }
            }

            return count
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return 0
        }
    }

    /**
     * Returns the 1-based position in the sorted array as text; for example, "B" in ["A:2.5",
     * "B:1"] gives "2". A unit found with a CPM of zero or less stops the search and gives "", as
     * do an unknown unit and an empty array.
     */
    fun getAdUnitRankForPlacement(gamePlacement: Int, adUnitName: String): String {
        try {
            val adUnit: AdUnit = getAdUnitForAdUnitName(adUnitName) ?: return ""
            val sortedCpmArray: Array<String> = getSortedCpmArray(gamePlacement, true)
            if (sortedCpmArray.isNullOrEmpty()) {
                return ""
            }

            for (i in sortedCpmArray.indices) {
                val adUnitDataWithRev = sortedCpmArray[i]
                val adUnitData = adUnitDataWithRev.split(":")
                if (adUnitData.size == 2 && adUnitData[0] == adUnit.name) {
                    if (adUnitData[1].toDouble() > 0) {
                        return (i + 1).toString()
                    }
                    break
                }
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return ""
        }
        return ""
    }

    /**
     * Gives 1.0 for every unit.
     */
    fun getCpmComparisonMultiplier(adUnit: AdUnit): Double {
        return 1.0
    }

    /**
     * This and the next three getters read banner statistics straight from the banner model.
     */
    fun getBannerHiddenCount(): Int {
        return getBannerAdModel().bannerHiddenCount
    }

    fun getLastBannerLoadTime(): Long {
        return getBannerAdModel().getLastBannerLoadTime()
    }

    fun getTimeFromLastBannerHide(): Long {
        return getBannerAdModel().getTimeFromLastBannerHide()
    }

    fun getTimeFromLastBannerViewRequest(): Long {
        return getBannerAdModel().getTimeFromLastGameViewRequest()
    }

    /**
     * Whether several interstitials may be cached is decided by the interstitial controller.
     */
    fun isCachingMultipleItEnabledForUser(): Boolean {
        return getInterstitialPlacementController().isInterstitialCachingEnabled
    }

    /**
     * Only sources 1 and 5 have a debugger; other sources do nothing.
     */
    fun showMediationDebugger(mediationSource: Int) {
        when (mediationSource) {
            1 -> {
                getMaxAds().showMediationDebugger()
            }

            5 -> {
                getAdMobAds().showMediationDebugger()
            }
        }
    }

    /**
     * The click time is stamped first. A banner click marks an app pause labelled BANNER and
     * stores the banner placement name as the screen after the pause. Other types go to the
     * feature controller together with the source. The game listener is chosen by placement, and
     * the historical click record gets the ad type and the game placement.
     */
    override fun onAdClicked(
        mediationSource: Int,
        adUnitName: String
    ) {
        ExecutorUtil.launchState({
            val adUnit: AdUnit = getAdUnitForAdUnitName(adUnitName) ?: return@launchState
            adUnit.setClickTimeStamp()
            val admon = AdmonMediation.instance
            if (adUnit.mediationAdType == MediationConstants.AD_TYPE_BANNER) {
                admon.applicationData.setAdAppPauseStatus(true, "BANNER")
                admon.mediation.mediationData.setScreenAfterAppPause(
                    MediationUtil.getNameForGamePlacement(
                        2
                    )
                )
            } else {
                admon.featureController.onAdClicked(adUnit, mediationSource)
            }
            when (adUnit.gamePlacement) {
                MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> {
                    admon.mediationListeners?.onInterstitialAdClicked()
                }

                MediationConstants.AD_GAME_PLACEMENT_REWARDED -> {
                    admon.mediationListeners?.onRewardedVideoAdClicked()
                }

                MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> {
                    admon.mediationListeners?.onMidPuzzleAdClicked()
                }
            }
            admon.featureController.historicalClientFeature
                .onAdClick(
                    adUnit.mediationAdType, adUnit.gamePlacement, mediationSource,
                    adUnit.name
                )
            admon.featureController.unifiedTrackingFeature.clickTracking(adUnit)
        }, {
            Logger.e("MultiMediation:", "Failed to handle ad clicked callback", it)
        })
    }

    /**
     * Public entry for reward callbacks; it runs handleUserRewarded on a coroutine and only logs a
     * failure.
     */
    fun onUserRewarded(adUnitName: String) {
        ExecutorUtil.launchState({
            handleUserRewarded(adUnitName)
        }, {
            Logger.e("MultiMediation:", "Failed to handle user rewarded callback", it)
        })
    }

    /**
     * Moves the SDK init callback onto a coroutine. Until controller init has started it calls
     * checkAndInitAdTypeControllers, and after that it passes the source to each ad model.
     */
    override fun onMediationSdkInitialized(mediationSource: Int) {
        ExecutorUtil.launchState({
            Logger.d("MultiMediation:", "initializingMediation: gotInitCallback: $mediationSource")

            AdmonMediation.instance.featureController.unifiedTrackingFeature.initCallback()

            if (!controllerInitStarted) {
                checkAndInitAdTypeControllers()
            } else {
                getBannerAdModel().onSdkInitialized(mediationSource)
                getInterstitialAdModel().onSdkInitialized(mediationSource)
                getRewardedAdModel().onSdkInitialized(mediationSource)
                getAudioAdRewardedModel().onSdkInitialized(mediationSource)
                getAudioAdSkippableModel().onSdkInitialized(mediationSource)
            }
        }, {
            Logger.e("MultiMediation:", "Failed to handle SDK init callback", it)
        })
    }

    /**
     * Runs once: the flag is set before any controller starts, so a failure partway through is not
     * retried. The variants given to the custom adapter load were chosen by updateVariant in
     * initialize. Post-bid starts only when its feature and multi-mediation are both enabled and
     * the mediation holds a decision maker, which the !! relies on. The final tracking call
     * reports placement type info with the audio surfacing eligibility.
     */
    suspend fun checkAndInitAdTypeControllers() {
        if (controllerInitStarted) {
            return
        }
        controllerInitStarted = true
        getBannerPlacementController().initialize()
        getInterstitialPlacementController().initialize()
        getRewardedPlacementController().initialize()

        val admonInterface = AdmonMediation.instance
        val audioSurfacing = admonInterface.audioMediation.audioController.audioFeatureController.audioSurfacingEligibility
        if (admonInterface.admonConfig.featureCustomAdapterEnabled()) {
            CustomAdapterController.instance.loadCustomAdapterData(
                admonInterface.admonConfig.gameId(),
                MediationUtil.envString,
                admonInterface.applicationData.getFirstSessionOfTheDay(),
                getBannerPlacementController().variant,
                getInterstitialPlacementController().variant,
                getRewardedPlacementController().variant,
                admonInterface.mediation.getConsentStatus()
            )
        }
        if (admonInterface.admonConfig.featurePostBidEnabled() && admonInterface.mediation
                .getIsMultiMediationEnabled()
            && admonInterface.mediation.multiMediationDecisionMaker != null
        ) {
            admonInterface.mediation.postBidAds
                .initialize(
                    admonInterface.mediation.multiMediationDecisionMaker!!,
                    admonInterface.featureController.historicalClientFeature
                )
        }
        AdmonMediation.instance.featureController.unifiedTrackingFeature.multiMedPlacementTypeInfo(
            false,
            false,
            audioSurfacing
        )
    }
}

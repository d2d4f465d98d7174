/*
 * Drives one ad-mediation SDK for the game. It initialises the platform with consent and a user
 * id, feeds configured ad unit ids into per-format controllers, and answers availability and show
 * requests by walking ordered lists of placement names. SDK callbacks arrive keyed by ad unit id.
 * Each one is resolved to an AdUnit, tracked, then sent by mediation ad type and by the unit's
 * game placement to the controller that owns the logic, followed by the owning format's property
 * hook. mediationInitialize must run before the onInitialized callback, which sets
 * initSdkComplete; until then show and availability calls return false, and showBanner only
 * records the request. Shared shown/close flags stop hide logic from running twice between
 * onAdHidden and the Android resume path.
 */
package `in`.mellavo.admon.mediation.max

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MaxPlatform
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.getMaxPlatform
import `in`.mellavo.admon.mediation.max.feature.MaxFeatureController
import `in`.mellavo.admon.mediation.max.model.appOpen.MaxAppOpen
import `in`.mellavo.admon.mediation.max.model.banner.BannerController
import `in`.mellavo.admon.mediation.max.model.interstitial.InterstitialController
import `in`.mellavo.admon.mediation.max.model.midPuzzleController.MidPuzzleController
import `in`.mellavo.admon.mediation.max.model.screenTransitionAds.ScreenTransitionController
import `in`.mellavo.admon.mediation.max.model.video.MaxRewardedVideos
import `in`.mellavo.admon.mediation.max.network.MaxAmazon
import `in`.mellavo.admon.model.FeatureControllerInterface
import `in`.mellavo.admon.model.MediationInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitAo
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

// Mediation ad types: 1 interstitial, 2 banner, 3 rewarded, 4 app open.
// Game placements: 1 interstitial, 3 rewarded, 4 app open, 5 mid puzzle, 7 screen transition.
class MaxController : MediationInterface {
    // region Properties

    val maxPlatform: MaxPlatform = getMaxPlatform()

    /**
     * Feature state read throughout this class: selective init, app open surfacing, IT caching v3,
     * confirmed click and the screen transition handler. It is initialised separately through
     * featureInitialize.
     */
    private val maxFeatureController = MaxFeatureController()
    /**
     * Each format controller receives this instance so it can call back into the routing and
     * tracking helpers here. Their name-to-unit maps together form the lookup used by
     * getAdUnitForName.
     */
    internal val bannerController = BannerController(this)
    private val interstitialController = InterstitialController(this)
    private val maxRewardedVideos = MaxRewardedVideos(this)
    private val maxAppOpen = MaxAppOpen(this)
    private val midPuzzleController = MidPuzzleController(this)
    private val screenTransitionController = ScreenTransitionController(this)
    /**
     * Only initialised by checkAndInitNetworks, and only when at least one of its banner,
     * interstitial or rewarded eligibility flags is set.
     */
    val maxAmazon = MaxAmazon()

    /**
     * initComplete makes mediationInitialize run once. initSdkComplete turns true only at the end
     * of onInitialized, after ad unit ids are configured and the controllers are initialised, and
     * it gates every show and availability call.
     */
    private var initComplete = false
    private var initSdkComplete = false
    /**
     * Last banner intent from showBanner or hideBanner. It lets a banner requested before SDK
     * init, or before a pause, appear once onInitialized or onAppResume calls handleBannerShow.
     */
    private var shouldShowBanner = false

    /**
     * Set per display in onAdDisplayed for game placements 1 and 3. A close flag turns true once
     * hide logic has run for that display, so onAdHidden and the Android branch of onAppResume
     * never both run it.
     */
    private var interstitialShownReported = false
    private var interstitialCloseReported = false
    private var rewardedShownReported = false
    private var rewardedCloseReported = false
    /**
     * Ad info of the interstitial or rewarded ad on screen. onAppResume needs it to run hide logic
     * when no hidden callback arrived, and onAdHidden clears it.
     */
    private var displayedMaxAdInfo: MaxAdInfo? = null

    // endregion

    // region Private Methods

    private fun checkAndInitAdUnits() {
        // Banner, interstitial and rewarded controllers are always initialised, each after
        // updateAdUnits has given it ids. The order among them has no data dependency in this
        // method.
        Logger.d("Mediation: Max:", "MaxController: checkAndInitAdUnits")

        bannerController.initialize()
        interstitialController.initialize()
        maxRewardedVideos.initialize()

        // App open units are also initialised when only screen transition ads are eligible,
        // because showAnyStaAvailable can show an app-open-type unit as a screen transition.
        val appOpenFeature = maxFeatureController.surfacingAppOpenFeature
        if ((appOpenFeature != null && appOpenFeature.isAppOpenAdsEligibleInTheSession) ||
            AdmonMediation.instance.featureController.screenTransitionAds.featureEligibility) {
            maxAppOpen.initialize()
        }
    }

    private fun checkAndInitNetworks() {
        Logger.d("Mediation: Max:", "MaxController: checkAndInitNetworks")

        // Any single eligible format is enough to start the network. With no eligible format it is
        // never initialised.
        if (maxAmazon.isBannerEligible || maxAmazon.isInterstitialEligible || maxAmazon.isRewardedVideoEligible) {
            maxAmazon.initialize()
        }
    }

    private fun getAppOpenPlacementNames(): List<String> {
        // APP_OPEN is always a candidate. Names that resolve to no ad unit stay in the list, and
        // callers skip them.
        val placementNameList = mutableListOf("APP_OPEN")

        val appOpenFeature = maxFeatureController.surfacingAppOpenFeature
        // Either switch adds the interstitial controller's app-open-eligible names (null entries
        // dropped) plus RV_BACKFILL, so interstitial inventory can fill the app open slot.
        if ((appOpenFeature != null && appOpenFeature.appOpenITCompareSwitch) ||
            (appOpenFeature != null && appOpenFeature.canShowITOrVIAsAppOpen())) {
            placementNameList.addAll(interstitialController.getAppOpenPlacementNames().filterNotNull())
            placementNameList.add("RV_BACKFILL")
        }

        if (appOpenFeature != null && appOpenFeature.appOpenITCompareSwitch) {
            // Sorting only happens under the compare switch. With canShowITOrVIAsAppOpen alone,
            // APP_OPEN stays first and the added names keep their insertion order.
            val appOpenITMultiplier = appOpenFeature.appOpenITMultiplier
            // Highest weighted revenue first; interstitial and RV backfill revenue is scaled by the multiplier
            placementNameList.sortWith { first, second ->
                val firstCpm = (getAdUnitForName(first)?.revenue ?: 0.0) *
                    (if (first == "INTERSTITIAL" || first == "RV_BACKFILL") appOpenITMultiplier else 1.0)
                // Example: APP_OPEN revenue 0.010, INTERSTITIAL 0.008, multiplier 1.5 gives
                // INTERSTITIAL a weight of 0.012, so it sorts ahead of APP_OPEN. A name with no ad
                // unit counts as 0.0 and sinks to the end.
                val secondCpm = (getAdUnitForName(second)?.revenue ?: 0.0) *
                    (if (second == "INTERSTITIAL" || second == "RV_BACKFILL") appOpenITMultiplier else 1.0)
                // Comparing second against first gives a descending order, highest weighted
                // revenue first.
                secondCpm.compareTo(firstCpm)
            }
        }

        // Logs only the names that resolve to an ad unit. The returned list still holds unresolved
        // names.
        for (placementName in placementNameList) {
            val adUnit = getAdUnitForName(placementName) ?: continue
            Logger.d("Mediation: Max:", "MaxController: getAppOpenPlacementNames -> ${adUnit.name} : ${adUnit.revenue}")
        }

        return placementNameList
    }

    /**
     * Suffix for the ILRD params in onAdRevenuePaid, naming the slot a unit filled when its format
     * and game placement differ. Example: an interstitial-type unit in placement 4 gives
     * ".app_open", and a rewarded unit in placement 1 gives ".inter". Any pair not listed, such as
     * an interstitial unit in placement 1, falls through to the empty string.
     */
    private fun getChainingParameter(adUnit: AdUnit): String {
        val adType = adUnit.mediationAdType
        val placement = adUnit.gamePlacement
        val chainingParameter = ""

        when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> {
                when {
                    placement == MediationConstants.AD_GAME_PLACEMENT_APP_OPEN -> return ".app_open"
                    // RV_BACKFILL is an interstitial-type unit. When it fills a rewarded placement
                    // it gets no ".w2e" suffix and falls through to "".
                    placement == MediationConstants.AD_GAME_PLACEMENT_REWARDED && adUnit.name != "RV_BACKFILL" -> return ".w2e"
                    // Among interstitial-type units in placement 1, only RV_BACKFILL is tagged
                    // ".inter".
                    placement == MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL && adUnit.name == "RV_BACKFILL" -> return ".inter"
                    placement == MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> return ".mid_interstitial"
                    placement == MediationConstants.AD_GAME_PLACEMENT_SCREEN_TRANSITION -> return ".screen_transition"
                }
            }
            MediationConstants.AD_TYPE_REWARDED -> {
                when (placement) {
                    MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> return ".inter"
                    MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> return ".mid_interstitial"
                }
            }
            MediationConstants.AD_TYPE_APP_OPEN -> {
                when (placement) {
                    MediationConstants.AD_GAME_PLACEMENT_SCREEN_TRANSITION -> return ".screen_transition"
                }
            }
        }
        return chainingParameter
    }

    /**
     * Checks the controllers in order: banner, interstitial, rewarded, app open. The first
     * controller that returns a valid name for the id decides the type.
     */
    private fun getMediationAdTypeForAdUnitId(adUnitId: String): Int {
        if (MediationUtil.isValidString(bannerController.getNameForAdUnitId(adUnitId))) {
            return MediationConstants.AD_TYPE_BANNER
        } else if (MediationUtil.isValidString(interstitialController.getNameForAdUnitId(adUnitId))) {
            return MediationConstants.AD_TYPE_INTERSTITIAL
        } else if (MediationUtil.isValidString(maxRewardedVideos.getNameForAdUnitId(adUnitId))) {
            return MediationConstants.AD_TYPE_REWARDED
        } else if (MediationUtil.isValidString(maxAppOpen.getNameForAdUnitId(adUnitId))) {
            return MediationConstants.AD_TYPE_APP_OPEN
        } else {
            Logger.e("Mediation: Max:", "MaxController: adUnitId not found to be any mediation ad type")
            // -1 matches no branch in any caller's when, so the per-format dispatch is skipped for
            // unknown ids.
            return -1
        }
    }

    /**
     * A new map is built on every call, and getAdUnitForName goes through it, so every name
     * lookup, including those inside sort comparators, rebuilds it.
     */
    private fun getNameToAdUnitMap(): HashMap<String, AdUnit> {
        val nameToAdUnitMap = HashMap<String, AdUnit>()

        nameToAdUnitMap.putAll(bannerController.getNameToAdUnitMap())
        nameToAdUnitMap.putAll(interstitialController.getNameToAdUnitMap())
        nameToAdUnitMap.putAll(maxRewardedVideos.nameToAdUnitMap)
        // On a duplicate name, the later putAll wins: app open over rewarded, over interstitial,
        // over banner.
        nameToAdUnitMap.putAll(maxAppOpen.nameToAdUnitMap)

        return nameToAdUnitMap
    }

    private fun handleBannerShow() {
        // Called after SDK init and on resume, so a banner requested earlier finally appears.
        // After hideBanner the flag is false and nothing is shown.
        if (shouldShowBanner) {
            showBanner()
        }
    }

    private fun showAppOpen(): Boolean {
        // Before onInitialized completes, no tracking or decision-maker failure is reported.
        if (!initSdkComplete) {
            return false
        }

        Logger.d("Mediation: Max:", "MaxController: showAppOpen")

        var appOpenShown = false
        val appOpenPlacementNames = getAppOpenPlacementNames()
        // Walks the ordered candidates. The first one whose controller reports availability is
        // shown, and the loop then stops even if the show fails.
        for (placementName in appOpenPlacementNames) {
            val adUnit = getAdUnitForName(placementName)
            if (adUnit == null) {
                continue
            }

            val adType = adUnit.mediationAdType
            when (adType) {
                MediationConstants.AD_TYPE_APP_OPEN -> {
                    // If the APP_OPEN unit is not ready, the loop moves on to the interstitial
                    // candidates.
                    if (maxAppOpen.isAvailable(placementName)) {
                        appOpenShown = maxAppOpen.show(placementName)
                        break
                    } else {
                        Logger.d("Mediation: Max:", "showAppOpen placement not eligible")
                    }
                }
                MediationConstants.AD_TYPE_INTERSTITIAL -> {
                    if (interstitialController.isAvailable(placementName)) {
                        // Marking the unit as interpreted type 4 makes later callbacks treat it as
                        // app open. The mark is reset when show fails, so the next show of that
                        // unit is not mislabelled.
                        interstitialController.setInterpretedAdType(placementName, 4)
                        appOpenShown = interstitialController.show(placementName)
                        if (!appOpenShown) {
                            interstitialController.resetInterpretedAdType()
                        }
                        break
                    }
                }
                else -> {
                    Logger.e("Mediation: Max:", "showAppOpen placement not eligible")
                }
            }
        }

        // Failure is reported twice: once as a tracked "not_available" event with the screen and
        // online state, and once to the single mediation decision maker, which must be non-null
        // here.
        if (!appOpenShown) {
            val gameScreen = AdmonMediation.instance.applicationData.screen
            val isOnline = DeviceUtil.INSTANCE.isOnline().toString()
            AdmonMediation.instance.mediation.trackAd("app_open", "not_available", gameScreen, isOnline, "", "")
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("APP_OPEN", "App Open not available")
        }

        return appOpenShown
    }

    /**
     * The list passed to memory tracking holds, in order, the banner and interstitial controllers'
     * initialised unit counts, then the constant 3.
     */
    private fun getAdUnitCounts(): List<Int> {
        val adUnitsCount = ArrayList<Int>()
        adUnitsCount.add(bannerController.numberOfAdUnitsInitialised)
        adUnitsCount.add(interstitialController.getNumberOfAdUnitsInitialised())
        adUnitsCount.add(3)
        return adUnitsCount
    }

    /**
     * Maps a type code, which includes the game-placement-only codes 5 and 7, to its upper-case ad
     * name. An unknown code is logged and returns an empty string.
     */
    private fun getMediationAdNameForInterpretedAdType(interpretedAdType: Int): String {
        when (interpretedAdType) {
            1 -> return "INTERSTITIAL"
            2 -> return "BANNER"
            3 -> return "REWARDED"
            4 -> return "APP_OPEN"
            5 -> return "MID_INTERSTITIAL"
            7 -> return "SCREEN_TRANSITION"
        }

        Logger.e("Mediation: Max:", "MaxController: mediation ad name not found for mediation ad type")
        return ""
    }

    private fun updateAdUnits() {
        Logger.d("Mediation: Max:", "MaxController: updateAdUnits")

        // Reads the current mediation config. An empty id list for a format skips its update, and
        // the controller keeps whatever ids it already had.
        val mediationConfig = AdmonMediation.instance.mediation.mediationConfig
        // Update banner ad units
        var bannerAdUnitArray = mediationConfig.bannerAdUnit
        val confirmedClickFeature = maxFeatureController.confirmedClickFeature
        // When the confirmed click feature has an active alternate unit, the single alternate id
        // replaces the whole configured banner list.
        if (confirmedClickFeature != null && confirmedClickFeature.isFeatureEnabled && confirmedClickFeature.isAlternateAdUnitActive) {
            bannerAdUnitArray = listOf(confirmedClickFeature.alternateAdUnit)
        }
        if (bannerAdUnitArray.isNotEmpty()) {
            bannerController.updateAdUnit("BANNER", bannerAdUnitArray)
        }

        // Update interstitial ad units
        val interstitialAdUnitArray = mediationConfig.interstitialAdUnit
        if (interstitialAdUnitArray.isNotEmpty()) {
            interstitialController.updateAdUnit("INTERSTITIAL", interstitialAdUnitArray)
        }

        // Update RV Backfill IT ad unit
        val rvBackfillAdUnitArray = mediationConfig.rvBackfillAdUnit
        // With reduced rewarded video enabled, RV_BACKFILL receives no ids here.
        if (rvBackfillAdUnitArray.isNotEmpty()) {
            val reducedRewardedVideo = AdmonMediation.instance.featureController.reducedRewardedVideoFeature
            if (reducedRewardedVideo == null || !reducedRewardedVideo.isFeatureEnabled) {
                interstitialController.updateAdUnit("RV_BACKFILL", rvBackfillAdUnitArray)
            }
        }

        // Update video ad units
        val videoAdUnitArray = mediationConfig.videoAdUnit
        if (videoAdUnitArray.isNotEmpty()) {
            // VIDEO_1 and VIDEO_2 receive the same id list. With reduced rewarded video enabled,
            // only VIDEO_1 is configured.
            maxRewardedVideos.updateAdUnit("VIDEO_1", videoAdUnitArray)
            val reducedRewardedVideo = AdmonMediation.instance.featureController.reducedRewardedVideoFeature
            if (reducedRewardedVideo == null || !reducedRewardedVideo.isFeatureEnabled) {
                maxRewardedVideos.updateAdUnit("VIDEO_2", videoAdUnitArray)
            }
        }

        // Update app open ad units
        val appOpenAdUnit = mediationConfig.appOpenAdUnit
        if (appOpenAdUnit.isNotEmpty()) {
            maxAppOpen.updateAdUnit("APP_OPEN", appOpenAdUnit)
        }
    }

    private fun updateConsent(hasConsent: Boolean) {
        Logger.d("Mediation: Max:", "MaxController: updateConsent: hasConsent - $hasConsent")
        // Routes through the public consent methods, so each change is also tracked.
        if (hasConsent) {
            grantConsent()
        } else {
            revokeConsent()
        }
    }

    // endregion

    // region Public Methods

    fun checkAndVerifyAdUnit(adUnitId: String): Boolean {
        // With selective init disabled or absent, every ad unit id is accepted.
        val selectiveInit = maxFeatureController.selectiveInitFeature
        return if (selectiveInit != null && selectiveInit.isFeatureEnabled) {
            selectiveInit.checkAndVerifyAdUnit(adUnitId)
        } else true
    }

    override suspend fun featureInitialize() {
        Logger.d("Mediation: Max:", "MaxController: featureInitialize")
        // Suspends until the feature controller has initialised. Feature flags read in
        // mediationInitialize, such as selective init, depend on this having run.
        maxFeatureController.initialize()
    }

    fun fireItViewCpmTracking(maxAd: MaxAdInfo) {
        // Ids that no controller knows produce no tracking.
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId) ?: return
        sendItViewCpmTracking(adUnit, maxAd)
    }

    fun getActualRevenueForCustomAdapter(adType: Int, networkName: String, revenue: Double): Double {
        // The match on "psmaxcustomadapter" ignores case, because the name is lowercased first.
        val networkNameLower = networkName.lowercase()
        var revenueToReturn = revenue

        if (networkNameLower.contains("psmaxcustomadapter")) {
            val actualRevenue = ExternalCustomAdapterController.instance.getAdShownNetworkCpm(adType)
            // The external controller returns a CPM. Dividing by 1000 turns it into revenue per
            // impression: a CPM of 2.5 gives 0.0025. A return of -1.0 leaves the revenue passed in
            // unchanged.
            if (actualRevenue != -1.0) {
                revenueToReturn = actualRevenue / 1000
            }
        }

        return revenueToReturn
    }

    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // Lookup order is rewarded, interstitial, banner, app open. This differs from the order in
        // getMediationAdTypeForAdUnitId, and the first controller that knows the id wins.
        var adUnit = maxRewardedVideos.getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) {
            adUnit = interstitialController.getAdUnitForAdUnitId(adUnitId)
        }
        if (adUnit == null) {
            adUnit = bannerController.getAdUnitForAdUnitId(adUnitId)
        }
        if (adUnit == null) {
            adUnit = maxAppOpen.getAdUnitForAdUnitId(adUnitId)
        }
        return adUnit
    }

    fun getAdUnitForName(placementName: String): AdUnit? {
        // Returns null for a name that no format controller holds.
        return getNameToAdUnitMap().get(placementName)
    }

    override fun getFeatureControllerInstance(): FeatureControllerInterface {
        return maxFeatureController
    }

    fun getInterstitialAdTypeLoadedCount(): Int {
        // Counts loaded interstitial-format units only, with no rewarded inclusion.
        return interstitialController.getLoadedAdUnitCount()
    }

    fun getInterstitialAdTypeMaxLoadedCpm(): Double {
        // Starts from the interstitial controller's highest loaded CPM. Rewarded units can raise
        // it only while IT caching v3 is enabled.
        var maxCpm = interstitialController.getMaxLoadedCpmCount()

        val itCachingV3Feature = maxFeatureController.itCachingV3Feature
        if (itCachingV3Feature != null && itCachingV3Feature.isFeatureEnabled) {
            if (itCachingV3Feature.isRewardedVideoInclusionEnabled) {
                val inclusionMultiplier = itCachingV3Feature.rewardedVideoInclusionMultipliers
                // Revenue is per impression, so multiplying by 1000 puts it on the CPM scale.
                // Example: VIDEO_1 revenue 0.005 with multiplier 0.9 gives 4.5, which beats an
                // interstitial maximum of 4.0.
                val vi1cpm = (getAdUnitForName("VIDEO_1")?.revenue ?: 0.0) * 1000 * inclusionMultiplier
                if (vi1cpm > maxCpm) {
                    maxCpm = vi1cpm
                }

                val vi2cpm = (getAdUnitForName("VIDEO_2")?.revenue ?: 0.0) * 1000 * inclusionMultiplier
                if (vi2cpm > maxCpm) {
                    maxCpm = vi2cpm
                }
            }
            if (itCachingV3Feature.isRewardedVideoBackfillInclusionEnabled) {
                // RV_BACKFILL is compared at its raw CPM, with no inclusion multiplier.
                val vicpm = (getAdUnitForName("RV_BACKFILL")?.revenue ?: 0.0) * 1000
                if (vicpm > maxCpm) {
                    maxCpm = vicpm
                }
            }
        }

        return maxCpm
    }

    override fun getInterstitialAdTypeNames(): List<String> {
        // Plain interstitial names, with none of the rewarded or backfill additions that
        // getInterstitialPlacementNames can make.
        return interstitialController.getInterstitialPlacementNames()
    }

    override fun getInterstitialPlacementNames(): List<String> {
        // A copy is made so that rewarded names can be added without touching the controller's own
        // list.
        val placementNameList = interstitialController.getInterstitialPlacementNames().toMutableList()

        val itCachingV3Feature = maxFeatureController.itCachingV3Feature
        if (itCachingV3Feature != null && itCachingV3Feature.isFeatureEnabled) {
            if (itCachingV3Feature.isRewardedVideoInclusionEnabled) {
                // With the min-floor switch on and no interstitial loaded, each rewarded unit
                // joins only if its weighted CPM reaches the bucket floor. With no bucket data the
                // floor is 0.0, so both join.
                if (itCachingV3Feature.minFloorSwitchForRv && interstitialController.getLoadedAdUnitCount() == 0) {
                    val itCachingV3BucketData = itCachingV3Feature.adLoadedBucketData
                    val cpmFloor = itCachingV3BucketData?.cpmFloor?.toDouble() ?: 0.0

                    val vi1cpm = (getAdUnitForName("VIDEO_1")?.revenue ?: 0.0) * 1000 * itCachingV3Feature.rewardedVideoInclusionMultipliers
                    // Example: floor 3.0 and multiplier 0.8. VIDEO_1 at revenue 0.004 weighs 3.2
                    // and is added; VIDEO_2 at 0.002 weighs 1.6 and is left out.
                    if (vi1cpm >= cpmFloor) {
                        placementNameList.add("VIDEO_1")
                    }

                    val vi2cpm = (getAdUnitForName("VIDEO_2")?.revenue ?: 0.0) * 1000 * itCachingV3Feature.rewardedVideoInclusionMultipliers
                    if (vi2cpm >= cpmFloor) {
                        placementNameList.add("VIDEO_2")
                    }
                } else {
                    // Outside the floor case, both rewarded names are added unconditionally.
                    placementNameList.addAll(listOf("VIDEO_1", "VIDEO_2"))
                }
            }
            if (itCachingV3Feature.isRewardedVideoBackfillInclusionEnabled) {
                // RV_BACKFILL is added whenever backfill inclusion is on, regardless of any floor.
                placementNameList.add("RV_BACKFILL")
            }

            // Highest weighted revenue first; rewarded video revenue is scaled by the inclusion multiplier
            placementNameList.sortWith { first, second ->
                val firstCpm = (getAdUnitForName(first)?.revenue ?: 0.0) *
                    (if (first == "VIDEO_1" || first == "VIDEO_2") itCachingV3Feature.rewardedVideoInclusionMultipliers else 1.0)
                // The comparator weights raw revenue with the same multiplier as the floor check.
                // RV_BACKFILL keeps weight 1.0 here, unlike in the app open ordering. Without the
                // feature, the list keeps the controller's order.
                val secondCpm = (getAdUnitForName(second)?.revenue ?: 0.0) *
                    (if (second == "VIDEO_1" || second == "VIDEO_2") itCachingV3Feature.rewardedVideoInclusionMultipliers else 1.0)
                secondCpm.compareTo(firstCpm)
            }
        }

        for (placementName in placementNameList) {
            val adUnit = getAdUnitForName(placementName) ?: continue
            Logger.d("Mediation: Max:",
                "MaxController: getInterstitialPlacementNames -> ${adUnit.name} : ${adUnit.revenue}")
        }

        return placementNameList
    }

    val maxFeatureControllerInstance: MaxFeatureController
        get() = maxFeatureController

    override fun getMidPuzzlePlacementNames(): List<String> {
        // Starts from the full interstitial placement list, including any rewarded names that IT
        // caching v3 added.
        val midPuzzlePlacementNames = getInterstitialPlacementNames().toMutableList()

        val forceCloseFeature = AdmonMediation.instance.featureController.forceCloseFeature
        // Unless force close allows rewarded ads as mid-puzzle ads, every occurrence of both video
        // names and the post-bid rewarded unit is removed.
        if (forceCloseFeature == null || !forceCloseFeature.rvShownAsMidPuzzleFlag) {
            val placementNamesToRemove = listOf(
                "VIDEO_1",
                "VIDEO_2",
                PostBidConstants.INSTANCE.getPB_REWARDED_AD_UNIT_NAME()
            )
            midPuzzlePlacementNames.removeAll(placementNamesToRemove)
        }

        return midPuzzlePlacementNames
    }

    override fun getRewardedVideoAdTypeNames(): List<String> {
        // The two native rewarded names, always in this order.
        return listOf("VIDEO_1", "VIDEO_2")
    }

    override fun getRewardedVideoPlacementNames(): List<String> {
        // Default priority is VIDEO_1, then VIDEO_2, then RV_BACKFILL. Names without a configured
        // unit are skipped by callers.
        val placementNameList = mutableListOf("VIDEO_1", "VIDEO_2", "RV_BACKFILL")
        val rvCachingFeature = AdmonMediation.instance.featureController.rvCachingFeature
        if (rvCachingFeature != null && rvCachingFeature.isFeatureEnabled) {
            // With rewarded caching enabled, interstitial names eligible for rewarded slots join,
            // and the whole list is sorted by raw revenue, highest first, with no multiplier.
            // Missing units count as 0.0.
            placementNameList.addAll(interstitialController.getRewardedVideoPlacementNames().filterNotNull())
            if (placementNameList.size > 1) {
                placementNameList.sortWith(compareByDescending { getAdUnitForName(it)?.revenue ?: 0.0 })
            }
        }

        for (placementName in placementNameList) {
            val adUnit = getAdUnitForName(placementName) ?: continue
            Logger.d("Mediation: Max:", "MaxController: getRewardedVideoPlacementNames -> ${adUnit.name} : ${adUnit.revenue}")
        }

        return placementNameList
    }

    override fun grantConsent() {
        Logger.d("Mediation: Max:", "MaxController: grantConsent")

        // The requested value is tracked before the platform call, and the value the platform then
        // reports is tracked after it, so the two events show any mismatch.
        AdmonMediation.instance.mediation.trackConsent("max_mediation", "true", "", "", "", "")
        maxPlatform.grantConsent()
        AdmonMediation.instance.mediation.trackConsentSdk("max_mediation", maxPlatform.hasUserConsent().toString(), "", "", "", "")
    }

    override fun hideBanner(): Boolean {
        // The intent is cleared even before init, so onInitialized will not later show a banner
        // the game has hidden.
        shouldShowBanner = false

        if (!initSdkComplete) {
            return false
        }

        Logger.d("Mediation: Max:", "MaxController: hideBanner")
        return bannerController.hide()
    }

    override fun isInterstitialAdTypeAvailable(): Boolean {
        if (!initSdkComplete) {
            return false
        }

        Logger.d("Mediation: Max:", "MaxController: isInterstitialAdTypeAvailable")
        // True if any plain interstitial unit is ready. Rewarded additions are not considered.
        val adTypeNames = getInterstitialAdTypeNames()
        for (placementName in adTypeNames) {
            if (interstitialController.isAvailable(placementName)) {
                return true
            }
        }
        return false
    }

    override fun isInterstitialPlacementAvailable(): Boolean {
        if (!initSdkComplete) {
            return false
        }

        Logger.d("Mediation: Max:", "MaxController: isInterstitialPlacementAvailable")
        val placementNames = getInterstitialPlacementNames()
        // Follows the same ordered list that showInterstitialPlacement uses, so a true result
        // means that method has a candidate to try.
        for (placementName in placementNames) {
            val adUnit = getAdUnitForName(placementName) ?: continue

            when (adUnit.mediationAdType) {
                // Interstitial-type names are checked through the interstitial controller, and
                // rewarded-type names through the rewarded controller. App open or banner entries
                // are only logged.
                MediationConstants.AD_TYPE_INTERSTITIAL -> {
                    if (interstitialController.isAvailable(placementName)) {
                        return true
                    }
                }
                MediationConstants.AD_TYPE_REWARDED -> {
                    if (maxRewardedVideos.isAvailable(placementName)) {
                        return true
                    }
                }
                else -> {
                    Logger.e("Mediation: Max:", "isInterstitialPlacementAvailable placement not eligible")
                }
            }
        }
        return false
    }

    override fun isMidPuzzlePlacementAvailable(): Boolean {
        if (!initSdkComplete) {
            Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: SDK initialization not complete")
            return false
        }

        val midPuzzlePlacementNames = getMidPuzzlePlacementNames()
        Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: placement names to check: $midPuzzlePlacementNames")
        // Like the other availability checks, any entry of type 1 or 3 that is ready makes the
        // result true, so later entries are consulted when earlier ones are not ready.
        for (placementName in midPuzzlePlacementNames) {
            val adUnit = getAdUnitForName(placementName) ?: continue

            when (adUnit.mediationAdType) {
                MediationConstants.AD_TYPE_INTERSTITIAL -> {
                    Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: checking interstitial availability for: $placementName")
                    if (interstitialController.isAvailable(placementName)) {
                        return true
                    }
                }
                MediationConstants.AD_TYPE_REWARDED -> {
                    Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: checking rewarded video availability for: $placementName")
                    if (maxRewardedVideos.isAvailable(placementName)) {
                        return true
                    }
                }
                else -> {
                    Logger.e("Mediation: Max:", "MaxController: MidPuzzleAds: placement not eligible: $placementName")
                }
            }
        }

        Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: no eligible placements available")
        return false
    }

    override fun isPlacementPlaying(): Boolean {
        // Banners are not counted. Only full-screen interstitial, rewarded and app open
        // controllers report an ad in progress.
        return interstitialController.isPlacementPlaying() || maxRewardedVideos.isPlacementPlaying || maxAppOpen.isPlacementPlaying
    }

    override fun isRewardedVideoAdTypeAvailable(): Boolean {
        if (!initSdkComplete) {
            return false
        }

        Logger.d("Mediation: Max:", "MaxController: isRewardedVideoAdTypeAvailable")
        val adTypeNames = getRewardedVideoAdTypeNames()
        // True if either native rewarded unit is ready. Backfill and caching additions are
        // ignored.
        for (placementName in adTypeNames) {
            if (maxRewardedVideos.isAvailable(placementName)) {
                return true
            }
        }
        return false
    }

    override fun isRewardedVideoPlacementAvailable(): Boolean {
        if (!initSdkComplete) {
            return false
        }

        Logger.d("Mediation: Max:", "MaxController: isRewardedVideoPlacementAvailable")
        // Uses the same ordered list as showRewardedVideoPlacement, so interstitial-type units
        // added by rewarded caching can also satisfy it.
        val placementNames = getRewardedVideoPlacementNames()
        for (placementName in placementNames) {
            val adUnit = getAdUnitForName(placementName) ?: continue

            when (adUnit.mediationAdType) {
                MediationConstants.AD_TYPE_INTERSTITIAL -> {
                    if (interstitialController.isAvailable(placementName)) {
                        return true
                    }
                }
                MediationConstants.AD_TYPE_REWARDED -> {
                    if (maxRewardedVideos.isAvailable(placementName)) {
                        return true
                    }
                }
                else -> {
                    Logger.e("Mediation: Max:", "isRewardedVideoPlacementAvailable placement not eligible")
                }
            }
        }
        return false
    }

    fun isScreenTransitionAdsPlacementAvailable(): Boolean {
        if (!initSdkComplete) {
            return false
        }

        Logger.d("Mediation: Max:", "MaxController: isScreenTransitionAdsPlacementAvailable")
        // Availability is decided entirely by the screen transition handler in the feature
        // controller.
        return maxFeatureController.mediationStaHandler.isAnyAdAvailable
    }

    fun isSdkInitialized(): Boolean {
        return initSdkComplete
    }

    override fun mediationInitialize(hasConsent: Boolean) {
        // Later calls return early once initialisation has been started, so consent passed on a
        // second call is not applied here.
        if (initComplete) {
            return
        }

        Logger.d("Mediation: Max:", "MaxController: mediationInitialize: hasConsent - $hasConsent")
        // Consent and the user identifier are applied before platform initialise, so the SDK
        // starts with them. An empty id falls back to the sync id in updateUserIdentifier.
        updateConsent(hasConsent)
        updateUserIdentifier("")

        // The last field is the session number of the day. The event is sent before the platform
        // initialise call.
        AdmonMediation.instance.mediation.trackAd("", "init_start", "", "success", "", AdmonMediation.instance.applicationData.sessionNumOfTheDay.toString())

        val selectiveInit = maxFeatureController.selectiveInitFeature
        // Selective init limits the SDK to this session's ad unit ids. checkAndVerifyAdUnit
        // applies the same rule later.
        if (selectiveInit != null && selectiveInit.isFeatureEnabled) {
            val adUnitIdsToInit = selectiveInit.getSessionAdUnitIds()
            Logger.d("Mediation: Max:", "MaxController: mediationInitialize: SelectiveInit - $adUnitIdsToInit")
            maxPlatform.initialize(adUnitIdsToInit)
        } else {
            maxPlatform.initialize()
        }

        // Only marks that initialise was requested. initSdkComplete waits for the onInitialized
        // callback.
        initComplete = true

        selectiveInit?.let { selective ->
            selective.sendTracking()
        }
    }

    fun numberOfAppOpenAdUnitsLoaded(): Int {
        val adUnit = getAdUnitForName("APP_OPEN")
        // Only one app open name exists, so the result is always 0 or 1.
        return if (adUnit != null && adUnit.loaded) 1 else 0
    }

    fun onAdClicked(maxAd: MaxAdInfo) {
        // Resolving the unit first means clicks on unknown ids are logged and dropped before any
        // tracking.
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdClicked. AdUnitId - ${maxAd.adUnitId}")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad clicked - ${adUnit.name}")

        var adUnitId = adUnit.adUnitId
        var networkPlacement = maxAd.placement
        val waterfallName = maxAd.waterfallName
        var requestCount = adUnit.requestCount
        var gameViewCount = adUnit.gameViewRequestCount

        // Click params format is adUnitId@placement@waterfall@requestCount@gameViewRequestCount. A
        // null waterfall name is written as an empty field.
        var params = "${adUnitId}@${networkPlacement}@${waterfallName ?: ""}@${requestCount}@${gameViewCount}"

        AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "click", "", maxAd.networkName, params)

        // The mediation type picks the format whose properties hook runs. The unit's game
        // placement picks whose click logic runs. Example: a rewarded unit shown in placement 1
        // runs interstitial click logic, then rewarded click properties.
        val mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        val placement = adUnit.gamePlacement
        when (mediationAdType) {
            MediationConstants.AD_TYPE_APP_OPEN -> {
                when (placement) {
                    // App open units can serve interstitial, rewarded or screen transition slots.
                    // Any other placement uses app open's own logic.
                    MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> { interstitialController.onAdClickedLogic(maxAd) }
                    MediationConstants.AD_GAME_PLACEMENT_REWARDED -> { maxRewardedVideos.onAdClickedLogic(maxAd) }
                    MediationConstants.AD_GAME_PLACEMENT_SCREEN_TRANSITION -> { screenTransitionController.onAdClickedLogic(maxAd) }
                    else -> { maxAppOpen.onAdClickedLogic(maxAd) }
                }
                maxAppOpen.onAdClickedProperties(maxAd)
            }

            MediationConstants.AD_TYPE_BANNER -> {
                // Banners have no placement split, and their controller handles the whole click.
                bannerController.onAdClicked(maxAd)
            }
            MediationConstants.AD_TYPE_INTERSTITIAL -> {
                when (placement) {
                    // Interstitial units can fill every slot. Placement 1, and anything unlisted,
                    // falls to interstitial logic.
                    MediationConstants.AD_GAME_PLACEMENT_APP_OPEN -> { maxAppOpen.onAdClickedLogic(maxAd) }
                    MediationConstants.AD_GAME_PLACEMENT_REWARDED -> { maxRewardedVideos.onAdClickedLogic(maxAd) }
                    MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> { midPuzzleController.onAdClickedLogic(maxAd) }
                    MediationConstants.AD_GAME_PLACEMENT_SCREEN_TRANSITION -> { screenTransitionController.onAdClickedLogic(maxAd) }
                    else -> { interstitialController.onAdClickedLogic(maxAd) }
                }
                interstitialController.onAdClickedProperties(maxAd)
            }
            MediationConstants.AD_TYPE_REWARDED -> {
                when (placement) {
                    MediationConstants.AD_GAME_PLACEMENT_APP_OPEN -> { maxAppOpen.onAdClickedLogic(maxAd) }
                    MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> { interstitialController.onAdClickedLogic(maxAd) }
                    MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> { midPuzzleController.onAdClickedLogic(maxAd) }
                    else -> { maxRewardedVideos.onAdClickedLogic(maxAd) }
                }
                maxRewardedVideos.onAdClickedProperties(maxAd)
            }
        }

        // Runs for every resolved unit, even when its id matched no controller type. The second
        // argument is always 1 from this class.
        AdmonMediation.instance.featureController.onAdClicked(adUnit, 1)
    }

    fun onAdCollapsed(maxAd: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxController: Ad collapsed - ${maxAd.placement}")

        // Only banners react to collapse and expand. The other types fall through silently.
        val mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        when (mediationAdType) {
            MediationConstants.AD_TYPE_BANNER -> {
                bannerController.onAdCollapsed(maxAd)
            }
        }
    }

    fun onAdDisplayFailed(maxAd: MaxAdInfo, maxError: String) {
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdDisplayFailed. AdUnitId - ${maxAd.adUnitId}")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad view failed - ${adUnit.name}")
        // Ad timing string is time since load, since view and since the game's view request,
        // joined with "@".
        val adTimeString = "${adUnit.adTimeSinceLoad}@${adUnit.adTimeSinceView}@${adUnit.adTimeSinceGameViewRequest}"
        // Params put the network name first, then the trimmed error.
        val params = "${maxAd.networkName}@${MediationUtil.trimError(maxError)}"
        var adUnitId = adUnit.adUnitId
        var networkPlacement = maxAd.placement
        val waterfallName = maxAd.waterfallName
        var requestCount = adUnit.requestCount
        var gameViewRequestCount = adUnit.gameViewRequestCount
        val adTypeParams = "${adUnitId}@${networkPlacement}@${waterfallName ?: ""}@${requestCount}@${gameViewRequestCount}"

        AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "view_fail", adTimeString, params, adTypeParams)
        // The feature controller is told before the per-format dispatch below.
        AdmonMediation.instance.featureController.onAdDisplayFailed(adUnit)

        val mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        val placement = adUnit.gamePlacement
        when (mediationAdType) {
            // Dispatch mirrors onAdClicked: the placement chooses the logic owner, and the
            // mediation type chooses the properties hook.
            MediationConstants.AD_TYPE_APP_OPEN -> {
                when (placement) {
                    MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> { interstitialController.onAdDisplayFailedLogic(maxAd, maxError) }
                    MediationConstants.AD_GAME_PLACEMENT_REWARDED -> { maxRewardedVideos.onAdDisplayFailedLogic(maxAd, maxError) }
                    MediationConstants.AD_GAME_PLACEMENT_SCREEN_TRANSITION -> { screenTransitionController.onAdDisplayFailedLogic(maxAd, maxError) }
                    else -> { maxAppOpen.onAdDisplayFailedLogic(maxAd, maxError) }
                }
                maxAppOpen.onAdDisplayFailedProperties(maxAd)
            }

            MediationConstants.AD_TYPE_BANNER -> {
                bannerController.onAdDisplayFailed(maxAd, maxError)
            }
            MediationConstants.AD_TYPE_INTERSTITIAL -> {
                when (placement) {
                    MediationConstants.AD_GAME_PLACEMENT_APP_OPEN -> { maxAppOpen.onAdDisplayFailedLogic(maxAd, maxError) }
                    MediationConstants.AD_GAME_PLACEMENT_REWARDED -> { maxRewardedVideos.onAdDisplayFailedLogic(maxAd, maxError) }
                    MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> { midPuzzleController.onAdDisplayFailedLogic(maxAd, maxError) }
                    MediationConstants.AD_GAME_PLACEMENT_SCREEN_TRANSITION -> { screenTransitionController.onAdDisplayFailedLogic(maxAd, maxError) }
                    else -> { interstitialController.onAdDisplayFailedLogic(maxAd, maxError) }
                }
                interstitialController.onAdDisplayFailedProperties(maxAd)
            }
            MediationConstants.AD_TYPE_REWARDED -> {
                when (placement) {
                    MediationConstants.AD_GAME_PLACEMENT_APP_OPEN -> { maxAppOpen.onAdDisplayFailedLogic(maxAd, maxError) }
                    MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> { interstitialController.onAdDisplayFailedLogic(maxAd, maxError) }
                    MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> { midPuzzleController.onAdDisplayFailedLogic(maxAd, maxError) }
                    else -> { maxRewardedVideos.onAdDisplayFailedLogic(maxAd, maxError) }
                }
                maxRewardedVideos.onAdDisplayFailedProperties(maxAd)
            }
        }

        // Clears any screen transition weighting set by showAnyStaAvailable, so a later impression
        // of this unit is not scaled by it.
        adUnit.showMultiplier = 1.0
    }

    fun onAdDisplayed(maxAd: MaxAdInfo) {
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdDisplayed. AdUnitId - ${maxAd.adUnitId}")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad view - ${adUnit.name}")

        // Banner displays are not tracked as "view" events here.
        if (adUnit.mediationAdType != MediationConstants.AD_TYPE_BANNER) {
            var params = "${adUnit.adTimeSinceLoad}@${adUnit.adTimeSinceView}@${adUnit.adTimeSinceGameViewRequest}"
            // Revenue times 1000 records the CPM, for example 0.0042 becomes 4.2 in the event.
            var params2 = "${maxAd.networkName}@${maxAd.revenue * 1000}"
            var adUnitId = adUnit.adUnitId
            var networkPlacement = maxAd.placement
            val waterfallName = maxAd.waterfallName
            var requestCount = adUnit.requestCount
            var gameViewRequestCount = adUnit.gameViewRequestCount
            var params3 = "${adUnitId}@${networkPlacement}@${waterfallName ?: ""}@${requestCount}@${gameViewRequestCount}"
            AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "view", params, params2, params3)
        }

        // On iOS, game audio is paused while a full-screen ad plays. onAdHidden resumes it.
        if (MediationUtil.isIOS) {
            AdmonMediation.instance.audioMediation.onAppPause()
        }

        AdmonMediation.instance.featureController.onAdDisplayed(adUnit)

        val mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        val placement = adUnit.gamePlacement
        // Same placement-over-type dispatch as the click and display-failed handlers. Banners have
        // no display branch here.
        when (mediationAdType) {
            MediationConstants.AD_TYPE_APP_OPEN -> {
                when (placement) {
                    MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> { interstitialController.onAdDisplayedLogic(maxAd) }
                    MediationConstants.AD_GAME_PLACEMENT_REWARDED -> { maxRewardedVideos.onAdDisplayedLogic(maxAd) }
                    MediationConstants.AD_GAME_PLACEMENT_SCREEN_TRANSITION -> { screenTransitionController.onAdDisplayedLogic(maxAd) }
                    else -> { maxAppOpen.onAdDisplayedLogic(maxAd) }
                }
                maxAppOpen.onAdDisplayedProperties(maxAd)
            }

            MediationConstants.AD_TYPE_INTERSTITIAL -> {
                when (placement) {
                    MediationConstants.AD_GAME_PLACEMENT_REWARDED -> { maxRewardedVideos.onAdDisplayedLogic(maxAd) }
                    MediationConstants.AD_GAME_PLACEMENT_APP_OPEN -> { maxAppOpen.onAdDisplayedLogic(maxAd) }
                    MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> { midPuzzleController.onAdDisplayedLogic(maxAd) }
                    MediationConstants.AD_GAME_PLACEMENT_SCREEN_TRANSITION -> { screenTransitionController.onAdDisplayedLogic(maxAd) }
                    else -> { interstitialController.onAdDisplayedLogic(maxAd) }
                }
                interstitialController.onAdDisplayedProperties(maxAd)
            }
            MediationConstants.AD_TYPE_REWARDED -> {
                when (placement) {
                    MediationConstants.AD_GAME_PLACEMENT_APP_OPEN -> { maxAppOpen.onAdDisplayedLogic(maxAd) }
                    MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> { interstitialController.onAdDisplayedLogic(maxAd) }
                    MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> { midPuzzleController.onAdDisplayedLogic(maxAd) }
                    else -> { maxRewardedVideos.onAdDisplayedLogic(maxAd) }
                }
                maxRewardedVideos.onAdDisplayedProperties(maxAd)
            }
        }

        // Sound and memory tracking cover only interstitial and rewarded units. Sound tracking
        // labels the event by game placement, not by format.
        if (mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL || mediationAdType == MediationConstants.AD_TYPE_REWARDED) {
            val trackingAdType = MediationUtil.getTrackAdType(adUnit.gamePlacement)
            AdmonMediation.instance.featureController.soundTrackingFeature?.sendTracking(trackingAdType, "start")
            AdmonMediation.instance.featureController.memoryTrackingFeature?.sendTracking(adUnit, "view", getAdUnitCounts())
        }

        // For interstitial and rewarded slots, a new display marks the slot as shown but not
        // closed, and keeps this ad info for the Android resume path in onAppResume.
        if (adUnit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL) {
            interstitialShownReported = true
            interstitialCloseReported = false
            displayedMaxAdInfo = maxAd
        }

        if (adUnit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_REWARDED) {
            rewardedShownReported = true
            rewardedCloseReported = false
            displayedMaxAdInfo = maxAd
        }

        // Notify the screen transition ads feature of the display
        if (adUnit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_SCREEN_TRANSITION) {
            AdmonMediation.instance.featureController.screenTransitionAds.onAdDisplayed()
        }
    }

    fun onAdExpanded(maxAd: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxController: Ad expanded - ${maxAd.placement}")
        val mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        when (mediationAdType) {
            MediationConstants.AD_TYPE_BANNER -> {
                bannerController.onAdExpanded(maxAd)
            }
        }
    }

    /**
     * Suspends because an interstitial close can trigger checkAndReload, so the availability
     * notification and feature updates below run after it.
     */
    suspend fun onAdHidden(maxAdInfo: MaxAdInfo) {
        val adUnit = getAdUnitForAdUnitId(maxAdInfo.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdHidden. AdUnitId - ${maxAdInfo.adUnitId}")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad hidden - ${adUnit.name}")
        val fc = AdmonMediation.instance.featureController
        val forceClose = fc.forceCloseFeature
        // Hidden timing string is whether force close acted on the ad, then time since view, for
        // example "false@12".
        val adTimeString = "${forceClose?.didForceCloseAd() ?: false}@${adUnit.adTimeSinceView}"
        var adUnitId = adUnit.adUnitId
        var networkPlacement = maxAdInfo.placement
        val waterfallName = maxAdInfo.waterfallName
        var requestCount = adUnit.requestCount
        var gameViewRequestCount = adUnit.gameViewRequestCount
        var eventString = "${adUnitId}@${networkPlacement}@${waterfallName ?: ""}@${requestCount}@${gameViewRequestCount}"

        AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "close", adTimeString, maxAdInfo.networkName, eventString)

        // Pairs with the iOS audio pause in onAdDisplayed.
        if (MediationUtil.isIOS) {
            AdmonMediation.instance.audioMediation.onAppResume()
        }

        val mediationAdType = getMediationAdTypeForAdUnitId(maxAdInfo.adUnitId)
        // Closes the "start" sound tracking event sent on display with an "end" event.
        if (mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL || mediationAdType == MediationConstants.AD_TYPE_REWARDED) {
            val trackingAdType = MediationUtil.getTrackAdType(adUnit.gamePlacement)
            AdmonMediation.instance.featureController.soundTrackingFeature?.sendTracking(trackingAdType, "end")
            AdmonMediation.instance.featureController.memoryTrackingFeature?.sendTracking(adUnit, "close", getAdUnitCounts())
        }

        val placement = adUnit.gamePlacement
        when (mediationAdType) {
            MediationConstants.AD_TYPE_APP_OPEN -> {
                when (placement) {
                    // When a non-rewarded unit fills a rewarded slot, reward logic runs here
                    // together with hide logic. Both are guarded by the close flag so they run at
                    // most once per display.
                    MediationConstants.AD_GAME_PLACEMENT_REWARDED -> {
                        if (!rewardedCloseReported) {
                            maxRewardedVideos.onUserRewardedLogic(maxAdInfo)
                            maxRewardedVideos.onAdHiddenLogic(maxAdInfo)
                            rewardedCloseReported = true
                        }
                        // Time since the last ad of the slot is reset on every close of that slot,
                        // including the case where onAppResume already ran the hide logic.
                        updateTimeSinceLastRV(0L)
                    }
                    MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> {
                        if (!interstitialCloseReported) {
                            interstitialController.onAdHiddenLogic(maxAdInfo)
                            interstitialCloseReported = true
                        }
                        updateTimeSinceLastIT(0L)
                    }
                    MediationConstants.AD_GAME_PLACEMENT_SCREEN_TRANSITION -> {
                        screenTransitionController.onAdHiddenLogic(maxAdInfo)
                        maxFeatureController.mediationStaHandler.onAdHidden()
                        updateTimeSinceLastSTA(0L)
                    }
                    else -> {
                        maxAppOpen.onAdHiddenLogic(maxAdInfo)
                        // Only a true app open placement resets the app open timer. Other
                        // placements in this branch reset no timer.
                        if (placement == MediationConstants.AD_GAME_PLACEMENT_APP_OPEN) {
                            updateTimeSinceLastAO(0L)
                        }
                    }
                }
                maxAppOpen.onAdHiddenProperties(maxAdInfo)
            }

            MediationConstants.AD_TYPE_INTERSTITIAL -> {
                when (placement) {
                    // Same reward-plus-hide handling as for an app open unit in a rewarded slot.
                    MediationConstants.AD_GAME_PLACEMENT_REWARDED -> {
                        if (!rewardedCloseReported) {
                            maxRewardedVideos.onUserRewardedLogic(maxAdInfo)
                            maxRewardedVideos.onAdHiddenLogic(maxAdInfo)
                            rewardedCloseReported = true
                        }
                        updateTimeSinceLastRV(0L)
                    }
                    MediationConstants.AD_GAME_PLACEMENT_APP_OPEN -> {
                        maxAppOpen.onAdHiddenLogic(maxAdInfo)
                        updateTimeSinceLastAO(0L)
                    }
                    MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> {
                        midPuzzleController.onAdHiddenLogic(maxAdInfo)
                        updateTimeSinceLastMP(0L)
                    }
                    MediationConstants.AD_GAME_PLACEMENT_SCREEN_TRANSITION -> {
                        screenTransitionController.onAdHiddenLogic(maxAdInfo)
                        maxFeatureController.mediationStaHandler.onAdHidden()
                        updateTimeSinceLastSTA(0L)
                    }
                    else -> {
                        if (!interstitialCloseReported) {
                            interstitialController.onAdHiddenLogic(maxAdInfo)
                            interstitialCloseReported = true
                        }
                        // Unlisted placements still run guarded interstitial hide logic, but only
                        // placement 1 resets the interstitial timer.
                        if (placement == MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL) {
                            updateTimeSinceLastIT(0L)
                        }
                    }
                }
                interstitialController.onAdHiddenProperties(maxAdInfo)
            }
            MediationConstants.AD_TYPE_REWARDED -> {
                when (placement) {
                    MediationConstants.AD_GAME_PLACEMENT_APP_OPEN -> {
                        maxAppOpen.onAdHiddenLogic(maxAdInfo)
                        updateTimeSinceLastAO(0L)
                    }
                    MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL -> {
                        if (!interstitialCloseReported) {
                            interstitialController.onAdHiddenLogic(maxAdInfo)
                            interstitialCloseReported = true
                        }
                        updateTimeSinceLastIT(0L)
                    }
                    MediationConstants.AD_GAME_PLACEMENT_MID_PUZZLE -> {
                        midPuzzleController.onAdHiddenLogic(maxAdInfo)
                        updateTimeSinceLastMP(0L)
                    }
                    else -> {
                        // Native rewarded units get their reward through onUserRewarded, so only
                        // hide logic runs here.
                        if (!rewardedCloseReported) {
                            maxRewardedVideos.onAdHiddenLogic(maxAdInfo)
                            rewardedCloseReported = true
                        }
                        if (placement == MediationConstants.AD_GAME_PLACEMENT_REWARDED) {
                            updateTimeSinceLastRV(0L)
                        }
                    }
                }
                maxRewardedVideos.onAdHiddenProperties(maxAdInfo)
            }
        }

        // The ad is gone, so the resume path must no longer act on it.
        displayedMaxAdInfo = null

        // Only interstitial closes can trigger replacement of low-CPM cached units.
        if (placement == MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL) {
            checkAndReload()
        }

        // Notify listeners of the updated ad availability
        if (placement == MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL || placement == MediationConstants.AD_GAME_PLACEMENT_REWARDED) {
            AdmonMediation.instance.mediation.isInterstitialAvailable { isInterstitialAvailable ->
                AdmonMediation.instance.mediation.isRewardedVideoAvailable { isRewardedVideoAvailable ->
                    AdmonMediation.instance.mediationListeners?.onAdAvailabilityChanged(isInterstitialAvailable, isRewardedVideoAvailable)
                }
            }
        }

        AdmonMediation.instance.featureController.onAdHidden()
        // Resets the screen transition weighting after the impression has ended.
        adUnit.showMultiplier = 1.0
    }

    fun onAdLoadFailed(adUnitId: String, maxError: String, creativeId: String?) {
        val adUnit = getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdLoadFailed. AdUnitId - $adUnitId")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad load failed - ${adUnit.name} Error - $maxError")

        // Load-fail timing string is time since request, then time since load.
        var adTimeSinceRequestString = "${adUnit.adTimeSinceRequest}@${adUnit.adTimeSinceLoad}"
        var params = MediationUtil.trimError(maxError)
        // The placement field is left empty, which gives "@@". A null creative id becomes an empty
        // field.
        var eventString = "${adUnit.adUnitId}@@${creativeId ?: ""}@${adUnit.requestCount}"
        AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "load_fail", adTimeSinceRequestString, params, eventString)

        // The external adapter flow records a failed request for this unit.
        ExternalCustomAdapterController.instance.fireRequestTrackingForExternalFlowLogic(adUnit.mediationAdType, adUnit.adUnitId, false)

        val mediationAdType = getMediationAdTypeForAdUnitId(adUnitId)
        when (mediationAdType) {
            MediationConstants.AD_TYPE_APP_OPEN -> maxAppOpen.onAdLoadFailed(adUnitId, maxError, creativeId)
            // Banners are the only format that receives no creative id.
            MediationConstants.AD_TYPE_BANNER -> bannerController.onAdLoadFailed(adUnitId, maxError)
            MediationConstants.AD_TYPE_INTERSTITIAL -> interstitialController.onAdLoadFailed(adUnitId, maxError, creativeId)
            MediationConstants.AD_TYPE_REWARDED -> maxRewardedVideos.onAdLoadFailed(adUnitId, maxError, creativeId)
        }

        // The feature controller is notified by unit name after the format controller.
        AdmonMediation.instance.featureController.onAdLoadFailed(adUnit.name)
    }

    fun onAdLoaded(maxAd: MaxAdInfo) {
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present in onAdLoaded. AdUnitId - ${maxAd.adUnitId}")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad loaded - ${adUnit.name}")

        // While automation runs, the real revenue is discarded, so later CPM comparisons see 0.0
        // unless automation supplies a value.
        if (AdmonMediation.instance.isAutomationRunning()) {
            adUnit.revenue = 0.0
            if (AutomationData.getInstance().getShouldDelayBanner(adUnit)) {
                val delayTime = AutomationData.getInstance().getDelayTimeForBanner(adUnit)
                // A positive delay in seconds reschedules the whole callback in milliseconds and
                // returns now, so nothing is tracked twice. The rescheduled call runs the same
                // checks again.
                if (delayTime > 0) {
                    Logger.e("Automation:", "LoadAfter: scheduling load call after $delayTime secs adunit name = ${adUnit.name}")
                    ExecutorUtil.scheduleTask({ onAdLoaded(maxAd) }, delayTime * 1000)
                    return
                }
            }
        }

        if (adUnit.mediationAdType != MediationConstants.AD_TYPE_BANNER) {
            var adTimeSinceRequestString = "${adUnit.adTimeSinceRequest}@${adUnit.adTimeSinceLoad}"
            // CPM is written with six decimals: revenue 0.0042 becomes "4.200000".
            var creativeText = "${maxAd.networkName}@${MediationUtil.formatStringDouble(maxAd.revenue * 1000, "%.6f")}"
            var adUnitId = adUnit.adUnitId
            var placementText = maxAd.networkPlacement
            val waterfallName = maxAd.waterfallName
            var requestCount = adUnit.requestCount
            var params = "${adUnitId}@${placementText}@${waterfallName ?: ""}@${requestCount}"
            AdmonMediation.instance.mediation.
                trackAdWithAdUnit(adUnit, "load", adTimeSinceRequestString, creativeText, params)
        }

        // Every successful load counts toward the custom adapter's per-unit load count, and the
        // external flow records a successful request.
        CustomAdapterController.instance.incrementLoadCountForAdUnit(adUnit.adUnitId)
        ExternalCustomAdapterController.instance.fireRequestTrackingForExternalFlowLogic(adUnit.mediationAdType, adUnit.adUnitId, true)

        val mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        // The format controller updates its own loaded state before memory tracking and feature
        // notification read it.
        when (mediationAdType) {
            MediationConstants.AD_TYPE_APP_OPEN -> maxAppOpen.onAdLoaded(maxAd)
            MediationConstants.AD_TYPE_BANNER -> bannerController.onAdLoaded(maxAd)
            MediationConstants.AD_TYPE_INTERSTITIAL -> interstitialController.onAdLoaded(maxAd)
            MediationConstants.AD_TYPE_REWARDED -> maxRewardedVideos.onAdLoaded(maxAd)
        }

        if (mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL || mediationAdType == MediationConstants.AD_TYPE_REWARDED) {
            AdmonMediation.instance.featureController.memoryTrackingFeature?.sendTracking(adUnit, "load", getAdUnitCounts())
        }

        // Automation can override the loaded network name. This happens after the controller has
        // handled the load.
        if (AdmonMediation.instance.isAutomationRunning()) {
            if (AutomationData.getInstance().getNetworkName(adUnit).isNotEmpty()) {
                adUnit.loadedNetwork = AutomationData.getInstance().getNetworkName(adUnit)
            }
        }

        AdmonMediation.instance.featureController.onAdLoaded(adUnit.name)
    }

    fun onAdRequestStarted(adUnitId: String) {
        val adUnit = getAdUnitForAdUnitId(adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onAdRequestStarted. AdUnitId - $adUnitId")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad request started - ${adUnit.name} - ${adUnit.requestCount}")

        // The request-start event string fills only the id and request count, with placement and
        // waterfall left empty: "id@@@count".
        if (adUnit.mediationAdType != MediationConstants.AD_TYPE_BANNER) {
            var eventString = "${adUnit.adUnitId}@@@${adUnit.requestCount}"
            AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "request_start", "success", "", eventString)
        }

        AdmonMediation.instance.featureController.onAdRequest(adUnit.name)
    }

    // Suspends until the feature controller has processed the impression, so the steps after it run afterwards.
    suspend fun onAdRevenuePaid(maxAd: MaxAdInfo) {
        // Runs when the SDK reports impression-level revenue. It feeds ILRD tracking, CPM
        // tracking, feature controllers and the game's listener.
        Logger.d("Mediation: Max:", "MaxController: ILRD: Ad Revenue Paid - ${maxAd.placement}")

        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "AdUnit is null in onAdRevenuePaid")
            return
        }

        var revenue = maxAd.revenue
        if (AdmonMediation.instance.isAutomationRunning()) {
            // Automation can replace the revenue with a configured CPM string, divided by 1000 to
            // give per-impression revenue. Either value is recorded as a historical CPM.
            if (AutomationData.getInstance().getAdUnitCpm(adUnit).isNotEmpty()) {
                revenue = AutomationData.getInstance().getAdUnitCpm(adUnit).toDouble() / 1000
                maxAd.revenue = revenue
            }
            AutomationData.getInstance().onAdLoadedForHistoricalCpm(adUnit, revenue * 1000)
        }

        var mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        var gamePlacement = MediationUtil.getTrackAdType(adUnit.gamePlacement)

        var networkShown = ""
        // For custom adapter impressions, the ad info's revenue is replaced with the external CPM,
        // and the actually shown network is read and then reset so the next impression starts
        // clean.
        if (maxAd.networkName.lowercase().contains("psmaxcustomadapter")) {
            val networkNameLower = maxAd.networkName.lowercase()
            maxAd.revenue = getActualRevenueForCustomAdapter(mediationAdType, networkNameLower, maxAd.revenue)
            revenue = maxAd.revenue
            networkShown = ExternalCustomAdapterController.instance.getNetworkShown(mediationAdType)
            ExternalCustomAdapterController.instance.resetNetworkShown(mediationAdType)
        }
        ExternalCustomAdapterController.instance.handleAdShownEvent(adUnit.name, maxAd.networkName)

        // When a shown network is known, it is appended after "@" to the SDK network name.
        val networkName = if (networkShown.isEmpty()) maxAd.networkName else maxAd.networkName + "@" + networkShown
        val updatedRevenuePrecision = maxAd.encryptedCpm ?: ""
        // Params are network, screen and chaining suffix joined by dots. Example: network NetA on
        // screen level, from a rewarded unit in placement 1, gives "NetA.level.inter".
        val params = networkName + "." + AdmonMediation.instance.applicationData.screen + getChainingParameter(adUnit)
        // The encrypted CPM is preferred when it is present and non-empty. Otherwise the plain
        // revenue is sent as a string.
        val revenueToSend = if (updatedRevenuePrecision.isEmpty()) "" + maxAd.revenue else updatedRevenuePrecision

        AdmonMediation.instance.mediation.trackILRD(maxAd.networkPlacement, maxAd.placement, maxAd.adUnitId, params, maxAd.adReviewCreativeId ?: "", revenueToSend)

        // The view CPM snapshot covers full-screen formats only.
        if (mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL || mediationAdType == MediationConstants.AD_TYPE_REWARDED || mediationAdType == MediationConstants.AD_TYPE_APP_OPEN) {
            sendViewCpmTracking(adUnit, maxAd)
        }

        val fcItCachingV3 = maxFeatureController.itCachingV3Feature
        // The extra multiple-interstitials CPM event is sent only for interstitial placements
        // while IT caching v3 is enabled.
        if (fcItCachingV3 != null && fcItCachingV3.isFeatureEnabled && adUnit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL) {
            sendItViewCpmTracking(adUnit, maxAd)
        }

        AdmonMediation.instance.featureController.onImpressionReceived(adUnit, revenue, 1, adUnit.showMultiplier)
        // The shared feature controller gets per-impression revenue and the show multiplier. The
        // SDK feature controller gets the mediation type and the CPM.
        maxFeatureController.onImpressionReceived(mediationAdType, revenue * 1000)

        // Schedule the banner no-ad tracking check after 30 seconds
        if (adUnit.mediationAdType == MediationConstants.AD_TYPE_BANNER) {
            // Thirty seconds after a banner impression, the banner controller checks whether no ad
            // is showing. A scheduling error is only logged.
            ExecutorUtil.scheduleTask({ bannerController.checkAndTrackNoAd(adUnit) }, 30000L) { error ->
                Logger.e("Mediation: Max:", "Could not schedule no ad tracking", error)
            }
        }

        if (mediationAdType == MediationConstants.AD_TYPE_BANNER) {
            bannerController.onAdRevenuePaid(maxAd)
        }

        // Records the tracking name of the placement and the time, as the last ad seen by the app.
        AdmonMediation.instance.applicationData.setLastAdViewName(gamePlacement)
        AdmonMediation.instance.applicationData.setLastAdViewTime()

        // The listener receives the SDK placement name when it is valid, otherwise the unit name,
        // and revenue formatted to twelve decimals.
        val adName = if (MediationUtil.isValidString(maxAd.placement)) maxAd.placement else adUnit.name
        val creative = maxAd.formatLabel ?: ""
        val listeners = AdmonMediation.instance.mediationListeners
        listeners?.onAdRevenuePaid(adName, maxAd.adUnitId, maxAd.networkName, maxAd.networkPlacement, MediationUtil.formatStringDouble(revenue, "%.12f"), creative, adUnit.mediationSource)
    }

    override fun onAppPause() {
        // Feature state pauses before the banner controller.
        maxFeatureController.appPause()
        bannerController.appPause()
    }

    override fun onAppResume() {
        maxFeatureController.appResume()
        // Resumes features first, then re-shows a wanted banner before the banner controller's own
        // resume.
        handleBannerShow()
        bannerController.appResume()

        // Try to show app open ads when the game and the feature allow it.
        val admonConfig = AdmonMediation.instance.admonConfig

        val appOpenFeature = maxFeatureController.surfacingAppOpenFeature
        // An app open ad is tried only when the game status allows it and the surfacing feature
        // says it is eligible and showable. A miss reports not_available through showAppOpen.
        if (admonConfig.getGameStatusToShowAppOpen() && appOpenFeature != null && appOpenFeature.isAppOpenAdsEligibleInTheSession && appOpenFeature.canShowAppOpen()) {
            showAppOpen()
        }

        // need to clear out the current screen on resume
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause = ""

        // On Android, if an interstitial or rewarded ad was shown but no close arrived before
        // resume, its hide logic runs here with the saved ad info. The interstitial is checked
        // first.
        if (MediationUtil.isAndroid()) {
            if (interstitialShownReported && !interstitialCloseReported) {
                if (displayedMaxAdInfo != null) {
                    interstitialController.onAdHiddenLogic(displayedMaxAdInfo!!)
                    interstitialCloseReported = true
                }
            } else if (rewardedShownReported && !rewardedCloseReported) {
                if (displayedMaxAdInfo != null) {
                    if (getMediationAdTypeForAdUnitId(displayedMaxAdInfo!!.adUnitId) in listOf(MediationConstants.AD_TYPE_INTERSTITIAL, MediationConstants.AD_TYPE_APP_OPEN)) {
                        maxRewardedVideos.onUserRewardedLogic(displayedMaxAdInfo!!)
                    }
                    maxRewardedVideos.onAdHiddenLogic(displayedMaxAdInfo!!)
                    rewardedCloseReported = true
                }
            }
        }

        if (isPlacementPlaying() && !interstitialController.isPlacementPlaying() && !maxRewardedVideos.isPlacementPlaying) {
            maxAppOpen.isPlacementPlaying
        }
    }

    /**
     * Tracks the creative for the unit using the ad info's review creative id, network name,
     * network placement and revenue.
     */
    fun onCreativeIdGenerated(creativeId: String, maxAd: MaxAdInfo) {
        val adUnit = getAdUnitForAdUnitId(maxAd.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onCreativeIdGenerated. AdUnitId - ${maxAd.adUnitId}")
            return
        }

        Logger.d("Mediation: Max:", "MaxController: onCreativeIdGenerated $creativeId")
        AdmonMediation.instance.mediation.trackCreativeWithAdUnit(adUnit, maxAd.adReviewCreativeId ?: "", maxAd.networkName, maxAd.networkPlacement, "", "${maxAd.revenue}")
    }

    fun onInitialized() {
        Logger.d("Mediation: Max:", "MaxController: Ad SDK initialization finished")

        // The init callback event reports whether any runtime download time was recorded, followed
        // by the time itself: 350 gives "true@350", and 0 gives "false@0".
        val sdkInitTime = AdmonMediation.instance.mediation.mediationData.runtimeDownloadTime
        val sessionNo = AdmonMediation.instance.applicationData.sessionNumOfTheDay.toString()
        var adType = ""
        var adUnit = "${sdkInitTime > 0L}@$sdkInitTime"
        AdmonMediation.instance.mediation.trackAd(adType, "init_callback", adUnit, "success", "", sessionNo)

        // Log consent and do-not-sell state
        adType = ""
        // Consent event: the platform's consent flag, then whether do-not-sell is off, each
        // followed by a fixed true.
        val networkName = "${maxPlatform.hasUserConsent()}@${true}"
        adUnit = "${!maxPlatform.isDoNotSell}@${true}"
        AdmonMediation.instance.mediation.trackAd(adType, "consent", networkName, adUnit, "", "")

        // Order matters: networks start first, controllers get ids, and only then are units
        // initialised. initSdkComplete follows, so no show call reaches an unconfigured
        // controller.
        checkAndInitNetworks()
        updateAdUnits()
        checkAndInitAdUnits()
        initSdkComplete = true

        // Shows a banner requested before init completed.
        handleBannerShow()
        val bannerVariant = AdmonMediation.instance.mediation.mediationConfig.bannerVariant
        val interstitialVariant = AdmonMediation.instance.mediation.mediationConfig.interstitialVariant
        val videoVariant = AdmonMediation.instance.mediation.mediationConfig.videoVariant

        // Custom adapter data is loaded with the game id, environment, first-session flag, the
        // three format variants and the current consent status.
        if (AdmonMediation.instance.admonConfig.featureCustomAdapterEnabled()) {
            AdmonMediation.instance.let {
                CustomAdapterController.instance.loadCustomAdapterData(it.admonConfig.gameId(), MediationUtil.envString, it.applicationData.getFirstSessionOfTheDay(), bannerVariant, interstitialVariant, videoVariant, it.mediation.getConsentStatus())
            }
        }
    }

    fun onPuzzleClear() {
        // Passes puzzle-clear progress to the SDK feature controller.
        maxFeatureController.onPuzzleClear()
    }

    fun onUserRewarded(maxAd: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxController: User rewarded - ${maxAd.placement}")
        val mediationAdType = getMediationAdTypeForAdUnitId(maxAd.adUnitId)
        // Only native rewarded units get reward logic from this callback. Other formats in
        // rewarded slots are rewarded in onAdHidden. The feature controller is always told.
        when (mediationAdType) {
            MediationConstants.AD_TYPE_REWARDED -> {
                maxRewardedVideos.onUserRewardedLogic(maxAd)
                maxRewardedVideos.onUserRewardedProperties(maxAd)
            }
        }
        AdmonMediation.instance.featureController.onUserRewarded()
    }

    override fun revokeConsent() {
        Logger.d("Mediation: Max:", "MaxController: revokeConsent")

        // Mirrors grantConsent: the requested value, the platform call, then the value the
        // platform reports.
        AdmonMediation.instance.mediation.trackConsent("max_mediation", "false", "", "", "", "")
        maxPlatform.revokeConsent()
        AdmonMediation.instance.mediation.trackConsentSdk("max_mediation", maxPlatform.hasUserConsent().toString(), "", "", "", "")
    }

    /**
     * Shows any of the ads with the ad unit names passed in the array.
     * @param adUnitNames Names of the ad units to check for ads to be shown
     * @return true if any ad is displayed otherwise false
     */
    fun showAnyStaAvailable(adUnitNames: Array<String>): Boolean {
        // Unlike the other show methods, a failed show moves on to the next name rather than
        // stopping.
        var showResult = false
        for (adUnitName in adUnitNames) {
            val adUnit = getAdUnitForName(adUnitName)
            if (adUnit == null) {
                continue
            }

            // Units that are not marked loaded are skipped before any availability check.
            if (!adUnit.loaded) {
                continue
            }

            val mediationAdType = adUnit.mediationAdType
            when (mediationAdType) {
                MediationConstants.AD_TYPE_APP_OPEN -> {
                    if (maxAppOpen.isAvailable(adUnitName)) {
                        // The unit is shown as interpreted type 7 so callbacks route it to screen
                        // transition logic, and the mark is reset on failure.
                        maxAppOpen.setInterpretedAdType(adUnitName, 7)
                        showResult = maxAppOpen.show(adUnitName)
                        if (!showResult) {
                            maxAppOpen.resetInterpretedAdType()
                        }
                        // The multiplier is set whenever the unit was available, even if the show
                        // failed. onAdHidden and onAdDisplayFailed reset it to 1.0.
                        adUnit.showMultiplier = maxFeatureController.mediationStaHandler.getCpmComparisonMultiplier(adUnit)
                    }
                }
                MediationConstants.AD_TYPE_INTERSTITIAL -> {
                    if (interstitialController.isAvailable(adUnitName)) {
                        interstitialController.setInterpretedAdType(adUnitName, 7)
                        showResult = interstitialController.show(adUnitName)
                        if (!showResult) {
                            interstitialController.resetInterpretedAdType()
                        }
                        adUnit.showMultiplier = maxFeatureController.mediationStaHandler.getCpmComparisonMultiplier(adUnit)
                    }
                }
            }

            if (showResult) {
                return true
            }
        }

        return false
    }

    override fun showBanner(): Boolean {
        // The intent is stored first. Before init, true is returned because onInitialized will
        // show the banner through handleBannerShow.
        shouldShowBanner = true

        if (!initSdkComplete) {
            return true
        }

        Logger.d("Mediation: Max:", "MaxController: showBanner")
        return bannerController.show()
    }

    override fun showInterstitialAdType(): Boolean {
        if (!initSdkComplete) {
            return false
        }

        Logger.d("Mediation: Max:", "MaxController: isInterstitialAdTypeAvailable")
        var interstitialShown = false
        val interstitialAdTypeNames = getInterstitialAdTypeNames()
        // The first available plain interstitial is tried once. The loop stops whether or not that
        // show succeeds.
        for (placementName in interstitialAdTypeNames) {
            if (interstitialController.isAvailable(placementName)) {
                interstitialController.setInterpretedAdType(placementName, 1)
                interstitialShown = interstitialController.show(placementName)
                if (!interstitialShown) {
                    interstitialController.resetInterpretedAdType()
                }
                break
            }
        }

        // Any miss is reported to the decision maker, which must be non-null.
        if (!interstitialShown) {
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("INTERSTITIAL", "Interstitial not available")
        }

        return interstitialShown
    }

    override fun showInterstitialPlacement(): Boolean {
        if (!initSdkComplete) {
            return false
        }

        Logger.d("Mediation: Max:", "MaxController: showInterstitialPlacement")
        var interstitialShown = false
        // Uses the possibly rewarded-inclusive, sorted list. A rewarded unit shown here is marked
        // as interpreted type 1, so its callbacks run interstitial logic.
        val placementNames = getInterstitialPlacementNames()
        for (placementName in placementNames) {
            val adUnit = getAdUnitForName(placementName) ?: continue

            when (adUnit.mediationAdType) {
                MediationConstants.AD_TYPE_INTERSTITIAL -> {
                    if (interstitialController.isAvailable(placementName)) {
                        interstitialController.setInterpretedAdType(placementName, 1)
                        interstitialShown = interstitialController.show(placementName)
                        if (!interstitialShown) {
                            interstitialController.resetInterpretedAdType()
                        }
                        break
                    }
                }
                MediationConstants.AD_TYPE_REWARDED -> {
                    if (maxRewardedVideos.isAvailable(placementName)) {
                        maxRewardedVideos.setInterpretedAdType(placementName, 1)
                        interstitialShown = maxRewardedVideos.show(placementName)
                        if (!interstitialShown) {
                            maxRewardedVideos.resetInterpretedAdType()
                        }
                        break
                    }
                }
                else -> {
                    Logger.e("Mediation: Max:", "showInterstitialPlacement placement not eligible")
                }
            }
        }

        if (!interstitialShown) {
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("INTERSTITIAL", "Interstitial not available")
        }

        return interstitialShown
    }

    override fun showMediationDebugger() {
        // Opens the platform's own mediation debugger.
        maxPlatform.showMediationDebugger()
    }

    override fun showMidPuzzlePlacement(): Boolean {
        if (!initSdkComplete) {
            Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: SDK initialization not complete")
            return false
        }

        var midPuzzleShown = false
        // Candidates come from the interstitial list with rewarded names removed unless force
        // close allows them. The chosen unit is marked type 5 so callbacks route it to the
        // mid-puzzle controller.
        val midPuzzlePlacementNames = getMidPuzzlePlacementNames()
        Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: available placement names: $midPuzzlePlacementNames")
        for (placementName in midPuzzlePlacementNames) {
            val adUnit = getAdUnitForName(placementName) ?: continue

            when (adUnit.mediationAdType) {
                MediationConstants.AD_TYPE_INTERSTITIAL -> {
                    if (interstitialController.isAvailable(placementName)) {
                        Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: interstitial available for: $placementName, attempting to show")
                        interstitialController.setInterpretedAdType(placementName, 5)
                        midPuzzleShown = interstitialController.show(placementName)
                        Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: interstitial show result: $midPuzzleShown")
                        if (!midPuzzleShown) {
                            interstitialController.resetInterpretedAdType()
                        }
                        break
                    }
                }
                MediationConstants.AD_TYPE_REWARDED -> {
                    if (maxRewardedVideos.isAvailable(placementName)) {
                        Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: rewarded video available for: $placementName, attempting to show")
                        maxRewardedVideos.setInterpretedAdType(placementName, 5)
                        midPuzzleShown = maxRewardedVideos.show(placementName)
                        Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: rewarded video show result: $midPuzzleShown")
                        if (!midPuzzleShown) {
                            maxRewardedVideos.resetInterpretedAdType()
                        }
                        break
                    }
                }
                else -> {
                    Logger.e("Mediation: Max:", "MaxController: MidPuzzleAds: placement not eligible: $placementName")
                }
            }
        }

        if (!midPuzzleShown) {
            Logger.d("Mediation: Max:", "MaxController: MidPuzzleAds: failed to show any mid puzzle ad, firing display failed callback")
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("MID_INTERSTITIAL", "MidPuzzleAd not available")
        }

        return midPuzzleShown
    }

    override fun showRewardedVideoAdType(): Boolean {
        if (!initSdkComplete) {
            return false
        }

        Logger.d("Mediation: Max:", "MaxController: showRewardedVideoAdType")
        var rewardedVideoShown = false
        val rewardedVideoAdTypeNames = getRewardedVideoAdTypeNames()
        // Tries only the native rewarded units, in VIDEO_1 then VIDEO_2 order, and stops after the
        // first available one.
        for (placementName in rewardedVideoAdTypeNames) {
            if (maxRewardedVideos.isAvailable(placementName)) {
                maxRewardedVideos.setInterpretedAdType(placementName, 3)
                rewardedVideoShown = maxRewardedVideos.show(placementName)
                if (!rewardedVideoShown) {
                    maxRewardedVideos.resetInterpretedAdType()
                }
                break
            }
        }

        if (!rewardedVideoShown) {
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("REWARDED", "Rewarded Video not available")
        }

        return rewardedVideoShown
    }

    override fun showRewardedVideoPlacement(): Boolean {
        if (!initSdkComplete) {
            return false
        }

        Logger.d("Mediation: Max:", "MaxController: showRewardedVideo")
        var rewardedVideoShown = false
        // Interstitial-type units from rewarded caching can fill this slot, marked as interpreted
        // type 3 so onAdHidden runs reward logic for them.
        val placementNames = getRewardedVideoPlacementNames()
        for (placementName in placementNames) {
            val adUnit = getAdUnitForName(placementName) ?: continue

            when (adUnit.mediationAdType) {
                MediationConstants.AD_TYPE_INTERSTITIAL -> {
                    if (interstitialController.isAvailable(placementName)) {
                        interstitialController.setInterpretedAdType(placementName, 3)
                        rewardedVideoShown = interstitialController.show(placementName)
                        if (!rewardedVideoShown) {
                            interstitialController.resetInterpretedAdType()
                        }
                        break
                    }
                }
                MediationConstants.AD_TYPE_REWARDED -> {
                    if (maxRewardedVideos.isAvailable(placementName)) {
                        maxRewardedVideos.setInterpretedAdType(placementName, 3)
                        rewardedVideoShown = maxRewardedVideos.show(placementName)
                        if (!rewardedVideoShown) {
                            maxRewardedVideos.resetInterpretedAdType()
                        }
                        break
                    }
                }
                else -> {
                    Logger.e("Mediation: Max:", "showRewardedVideo placement not eligible")
                }
            }
        }

        if (!rewardedVideoShown) {
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("REWARDED", "Rewarded Video not available")
        }

        return rewardedVideoShown
    }

    suspend fun showScreenTransitionAdsPlacement(): Boolean {
        if (!initSdkComplete) {
            return false
        }

        Logger.d("Mediation: Max:", "MaxController: showScreenTransitionAdsPlacement")
        // The screen transition handler chooses and shows the ad. It can call back into
        // showAnyStaAvailable.
        return maxFeatureController.mediationStaHandler.showAnyAdAvailable()
    }

    fun updateNameToAdUnitMap(adUnit: AdUnit) {
        // The cast must match the mediation type. A mismatched subclass throws ClassCastException,
        // which is logged, and the map is left unchanged. Other types are ignored.
        try {
            when (adUnit.mediationAdType) {
                MediationConstants.AD_TYPE_APP_OPEN -> maxAppOpen.updateNameToAdUnitMap(adUnit.name, adUnit as AdUnitAo)
                MediationConstants.AD_TYPE_BANNER -> bannerController.updateNameToAdUnitMap(adUnit.name, adUnit as AdUnitBanner)
                MediationConstants.AD_TYPE_INTERSTITIAL -> interstitialController.updateNameToAdUnitMap(adUnit.name, adUnit as AdUnitIt)
                MediationConstants.AD_TYPE_REWARDED -> maxRewardedVideos.updateNameToAdUnitMap(adUnit.name, adUnit as AdUnitRv)
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max:", "Could not update AdUnit map from MaxController")
        }
    }

    /**
     * onAdHidden passes 0L to restart the app open timer. The same holds for the interstitial,
     * mid-puzzle, rewarded and screen transition setters below.
     */
    fun updateTimeSinceLastAO(updateTime: Long) {
        AdmonMediation.instance.applicationData.setTimeSinceLastAO(updateTime)
    }

    fun updateTimeSinceLastIT(updateTime: Long) {
        AdmonMediation.instance.applicationData.setTimeSinceLastIT(updateTime)
    }

    fun updateTimeSinceLastMP(updateTime: Long) {
        AdmonMediation.instance.applicationData.setTimeSinceLastMP(updateTime)
    }

    fun updateTimeSinceLastRV(updateTime: Long) {
        AdmonMediation.instance.applicationData.setTimeSinceLastRV(updateTime)
    }

    fun updateTimeSinceLastSTA(updateTime: Long) {
        AdmonMediation.instance.applicationData.setTimeSinceLastSTA(updateTime)
    }

    private suspend fun checkAndReload() {
        Logger.d("Mediation: Max:", "MaxController: MaxMultipleInterstitials: checkAndReload")

        // Needs IT caching v3 enabled, a non-empty reload list and a non-zero reload budget.
        val itCachingV3Feature = maxFeatureController.itCachingV3Feature ?: return
        if (!itCachingV3Feature.isFeatureEnabled) {
            return
        }

        val adUnitsToCheckForReload = itCachingV3Feature.reloadAdUnits
        var adUnitCountForReload = itCachingV3Feature.reloadAdUnitCount
        if (adUnitCountForReload == 0 || adUnitsToCheckForReload.isEmpty()) {
            return
        }

        val itThreshold = itCachingV3Feature.getReloadCpmThresholdForIt()
        val rvThreshold = itCachingV3Feature.getReloadCpmThresholdForRv()

        // Names are sorted by ascending revenue, so the cheapest cached units use the reload
        // budget first.
        val adNameList = getNameToAdUnitMap().keys.toMutableList()
        adNameList.sortWith(compareBy({ getAdUnitForName(it)?.revenue ?: 0.0 }))
        for (adName in adNameList) {
            if (!adUnitsToCheckForReload.contains(adName)) {
                if (adUnitCountForReload <= 0) {
                    break
                }
                continue
            }

            val adUnitToCheckForReload = getAdUnitForName(adName)
            // Units that are not loaded are skipped without spending the budget.
            if (adUnitToCheckForReload == null || !adUnitToCheckForReload.loaded) {
                continue
            }

            val cpm: Double
            val threshold: Double
            // Any name containing "INTERSTITIAL", in any case, is compared against the
            // interstitial threshold. Example: budget 1, cpm 1.2 against threshold 2.0 reloads it,
            // spends the budget, and the loop stops.
            if (adName.contains("INTERSTITIAL", true)) {
                cpm = adUnitToCheckForReload.revenue * 1000
                threshold = itThreshold

                Logger.d("Mediation: Max:", "MaxController: MaxMultipleInterstitials: checkAndReload: name - $adName cpm - $cpm threshold - $threshold")
                val result: String
                if (cpm < threshold) {
                    interstitialController.reload(adUnitToCheckForReload.name)
                    result = "success"
                } else {
                    result = "fail"
                }
                // The budget is spent even when the unit was kept, so a unit above threshold still
                // counts.
                adUnitCountForReload -= 1

                val paramsToSend = cpm.toString() + "@" + threshold.toString()
                val adUnitText = adUnitToCheckForReload.adUnitId + "@${adUnitToCheckForReload.name}"
                // The event reports success if the unit was reloaded and fail if it was kept, with
                // "cpm@threshold" and "id@name".
                AdmonMediation.instance.mediation.trackAd("multiple_interstitials", "ad_destroy", result, "ad_shown", paramsToSend, adUnitText)
            } else if ((adName == "VIDEO_1" || adName == "VIDEO_2") &&
                itCachingV3Feature.isRewardedVideoInclusionEnabled) {
                cpm = adUnitToCheckForReload.revenue * 1000
                threshold = rvThreshold

                Logger.d("Mediation: Max:", "MaxController: MaxMultipleInterstitials: checkAndReload: name - $adName cpm - $cpm threshold - $threshold")
                val result: String
                if (cpm < threshold) {
                    maxRewardedVideos.reload(adUnitToCheckForReload.name)
                    result = "success"
                } else {
                    result = "fail"
                }
                adUnitCountForReload -= 1

                var paramsToSend = cpm.toString() + "@" + threshold.toString()
                var adUnitText = adUnitToCheckForReload.adUnitId + "@${adUnitToCheckForReload.name}"
                AdmonMediation.instance.mediation.trackAd("multiple_interstitials", "ad_destroy", result, "ad_shown", paramsToSend, adUnitText)
            }

            if (adUnitCountForReload <= 0) {
                break
            }
        }
    }

    /**
     * Builds three parallel strings of loaded units, names, networks and CPMs, in four
     * "@"-separated groups: interstitial placements, VIDEO_1/VIDEO_2, RV_BACKFILL, APP_OPEN.
     * Entries within a group are joined by "#".
     */
    private fun sendViewCpmTracking(adUnit: AdUnit, maxAdInfo: MaxAdInfo) {
        // Sending view_cpm tracking
        val itNames = StringBuilder()
        val networkNames = StringBuilder()
        val cpms = StringBuilder()
        for (itPlacementName in interstitialController.getInterstitialPlacementNames()) {
            val adUnitToGetNetworkName = getAdUnitForName(itPlacementName)
            if (adUnitToGetNetworkName == null || !adUnitToGetNetworkName.loaded) {
                continue
            }

            itNames.append(itPlacementName).append("#")
            networkNames.append(adUnitToGetNetworkName.loadedNetwork).append("#")
            cpms.append(adUnitToGetNetworkName.revenue * 1000).append("#")
        }
        // The trim is decided on the names builder but applied to all three. They append in
        // lockstep, so their entries stay aligned.
        if (itNames.isNotEmpty() && itNames[itNames.length - 1] == '#') {
            itNames.deleteCharAt(itNames.length - 1)
            networkNames.deleteCharAt(networkNames.length - 1)
            cpms.deleteCharAt(cpms.length - 1)
        }
        itNames.append("@")
        networkNames.append("@")
        cpms.append("@")

        // Example: only INTERSTITIAL and VIDEO_1 loaded gives the names string
        // "INTERSTITIAL@VIDEO_1@@".
        for (rvPlacementName in listOf("VIDEO_1", "VIDEO_2")) {
            val adUnitToGetNetworkName = getAdUnitForName(rvPlacementName)
            if (adUnitToGetNetworkName == null || !adUnitToGetNetworkName.loaded) {
                continue
            }

            itNames.append(rvPlacementName).append("#")
            networkNames.append(adUnitToGetNetworkName.loadedNetwork).append("#")
            cpms.append(adUnitToGetNetworkName.revenue * 1000).append("#")
        }
        if (itNames.isNotEmpty() && itNames[itNames.length - 1] == '#') {
            itNames.deleteCharAt(itNames.length - 1)
            networkNames.deleteCharAt(networkNames.length - 1)
            cpms.deleteCharAt(cpms.length - 1)
        }
        itNames.append("@")
        networkNames.append("@")
        cpms.append("@")

        // RV_BACKFILL
        var adUnitToGetNetworkName = getAdUnitForName("RV_BACKFILL")
        if (adUnitToGetNetworkName != null && adUnitToGetNetworkName.loaded) {
            itNames.append("RV_BACKFILL").append("#")
            networkNames.append(adUnitToGetNetworkName.loadedNetwork).append("#")
            cpms.append(adUnitToGetNetworkName.revenue * 1000).append("#")
        }
        if (itNames.isNotEmpty() && itNames[itNames.length - 1] == '#') {
            itNames.deleteCharAt(itNames.length - 1)
            networkNames.deleteCharAt(networkNames.length - 1)
            cpms.deleteCharAt(cpms.length - 1)
        }
        itNames.append("@")
        networkNames.append("@")
        cpms.append("@")

        // APP_OPEN
        adUnitToGetNetworkName = getAdUnitForName("APP_OPEN")
        // The final APP_OPEN group is not trimmed, so it keeps its trailing "#" when present.
        if (adUnitToGetNetworkName != null && adUnitToGetNetworkName.loaded) {
            itNames.append("APP_OPEN").append("#")
            networkNames.append(adUnitToGetNetworkName.loadedNetwork).append("#")
            cpms.append(adUnitToGetNetworkName.revenue * 1000).append("#")
        }

        var adUnitId = adUnit.adUnitId
        var networkPlacement = maxAdInfo.placement
        val waterfallName = maxAdInfo.waterfallName
        var retryCount = adUnit.retryCount
        var gameViewRequestCount = adUnit.gameViewRequestCount
        // This event string uses the unit's retry count where the other events use the request
        // count.
        var adUnitText = "$adUnitId@$networkPlacement@${waterfallName ?: ""}@${retryCount}@${gameViewRequestCount}"
        AdmonMediation.instance.mediation.
            trackAd(MediationUtil.getTrackAdType(adUnit.gamePlacement), "view_cpm", itNames.toString(), networkNames.toString(), cpms.toString(), adUnitText)
    }

    private fun sendItViewCpmTracking(adUnit: AdUnit, maxAdInfo: MaxAdInfo) {
        val loadedCount = interstitialController.getLoadedAdUnitCount()
        // If the shown interstitial is no longer marked loaded, it is added back so the count
        // includes it. Example: two loaded plus the shown one gives "3@<total>@".
        val count = if (!adUnit.loaded && adUnit.mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL) loadedCount + 1 else loadedCount
        var itCountParam = "$count@${interstitialController.getInterstitialPlacementNames().size}@"
        val revenueParam = "${maxAdInfo.revenue}"
        var adUnitParam = adUnit.adUnitId + "@${adUnit.name}"
        if (adUnit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_SCREEN_TRANSITION) { adUnitParam += "@screen_transition" }

        // Rewarded and backfill CPMs are formatted to six decimals, and a missing unit gives 0.0.
        var rvBackFillCpm = MediationUtil.formatStringDouble(getAdUnitForName("RV_BACKFILL")?.let { it.revenue * 1000 } ?: 0.0, "%.6f")
        var vi1Cpm = MediationUtil.formatStringDouble(getAdUnitForName("VIDEO_1")?.let { it.revenue * 1000 } ?: 0.0, "%.6f")
        var vi2Cpm = MediationUtil.formatStringDouble(getAdUnitForName("VIDEO_2")?.let { it.revenue * 1000 } ?: 0.0, "%.6f")

        val itCachingV3Feature = maxFeatureController.itCachingV3Feature
        val cpmParam: String
        if (itCachingV3Feature != null && itCachingV3Feature.isFeatureEnabled) {
            // With the feature on, the two inclusion flags follow the counts. Without it, the
            // count string ends at the trailing "@".
            itCountParam += "${itCachingV3Feature.isRewardedVideoBackfillInclusionEnabled}@"
            itCountParam += "${itCachingV3Feature.isRewardedVideoInclusionEnabled}"
            val rvCpmStringBuilder = StringBuilder()
            rvCpmStringBuilder.append("VI-").append(rvBackFillCpm).append("@")
            rvCpmStringBuilder.append("RV1-").append(vi1Cpm).append("@")
            rvCpmStringBuilder.append("RV2-").append(vi2Cpm)
            // The CPM param is the interstitial controller's CPM data followed by
            // "VI-…@RV1-…@RV2-…". It is empty without the feature.
            cpmParam = "${interstitialController.getCPMDataForAllAdUnits()}@${rvCpmStringBuilder}"
        } else {
            cpmParam = ""
        }

        AdmonMediation.instance.mediation.
            trackAd("multiple_interstitials", "view_cpm", itCountParam, cpmParam, revenueParam, adUnitParam)
    }

    override fun updateUserIdentifier(userId: String) {
        Logger.d("Mediation: Max:", "MaxController: updateUserIdentifier - $userId")
        // An invalid or empty id, as passed by mediationInitialize, is replaced by the configured
        // sync id.
        val userIdentifierToSend = if (!MediationUtil.isValidString(userId)) AdmonMediation.instance.admonConfig.syncId() else userId
        maxPlatform.updateUserIdentifier(userIdentifierToSend)
    }

    // endregion
}

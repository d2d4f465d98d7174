/*
 * Manages a pool of MAX interstitial ad units named interstitial_0, interstitial_1 and so on, plus
 * one RV_BACKFILL unit: it loads them, shows them, retries failed loads with backoff and reports
 * each step to the mediation tracker. No unit state lives in this class; all of it is held by the
 * MAX platform object reached through MaxController. Each method reads a unit by name or ad-unit
 * id, changes its fields and writes it back with updateNameToAdUnitMap. initialize creates ad
 * objects for interstitial_0 and RV_BACKFILL and starts two background chains: a staged
 * initializer that adds one further unit at a time, and a 30-second check that reloads stale
 * loaded ads. updateAdUnit supplies ad-unit ids from configuration, and the MAX callbacks move
 * each unit through request, loaded, shown and refill.
 */
package `in`.mellavo.admon.mediation.max.model.interstitial.multipleInterstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import java.util.HashMap

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Each MAX event is split into a Logic method, which updates app-wide state and the mediation
 * decision maker, and a Properties method, which updates the ad unit itself.
 */
class MaxMultipleInterstitials(maxController: MaxController) : AdModelInterface {
    private val _maxController : MaxController
    /**
     * Budget of extra units the staged initializer may still add this session. It stays 1 unless
     * multiple interstitials are enabled, in which case it becomes maxInterstitialAdUnits, and it
     * drops by one after each successful staged init.
     */
    private var totalAdUnitsAllowedInSession = 1
    /**
     * Consecutive staged-init attempts since the last success. It drives the 10 s, 20 s, 40 s
     * backoff in scheduleInterstitialAdUnitInitializer and is reset to 0 when a unit is
     * initialised.
     */
    private var initRetryCount = 0
    /**
     * Set when the staged initializer finds no more units to add or runs out of budget.
     */
    private var isInitializationCompleted = false

    init {
        _maxController = maxController
    }

    override fun initialize() {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: initialize")

        // The feature is read once here; a null feature leaves the session budget at 1.
        val multiIntItCachingV3Feature = _maxController.maxFeatureControllerInstance.itCachingV3Feature
        if (multiIntItCachingV3Feature?.isMultipleInterstitialsEnabled == true) {
            totalAdUnitsAllowedInSession = multiIntItCachingV3Feature.maxInterstitialAdUnits
        }

        val interstitialNameList = listOf(firstInterstitialName, "RV_BACKFILL")

        //create adUnit and initialize for first
        for(interstitialName in interstitialNameList) {
            // The backfill unit is skipped when the reduced rewarded-video feature is on. It is
            // also skipped when limited ad-type init is on and either phase 1 has strength 3 or
            // more, or the phase is 2 or later. show and isAvailable apply the same three checks,
            // so a skipped unit is never offered.
            val isRvBackfillPlacement = interstitialName == "RV_BACKFILL"
            if(isRvBackfillPlacement) {
                if(AdmonMediation.instance.featureController.reducedRewardedVideo?.isFeatureEnabled == true) {
                    continue
                }
                if(AdmonMediation.instance.featureController.limitedAdTypesInit?.isFeatureEnabled == true) {
                    // A missing phase1Strength counts as 0 and never reaches the threshold of 3; a
                    // missing phase counts as 0 in the check below, so neither branch skips.
                    if(AdmonMediation.instance.featureController.limitedAdTypesInit?.currentPhase == 1 && AdmonMediation.instance.featureController.limitedAdTypesInit?.phase1Strength ?: 0 >= 3) {
                        continue
                    }
                    if (AdmonMediation.instance.featureController.limitedAdTypesInit?.currentPhase ?: 0 >= 2) {
                        continue
                    }
                }
            }

            var adUnit = getAdUnitForName(interstitialName)

            // createInterstitialAdUnit returns null whenever its id is null, so on this path
            // adUnit stays null: a backfill without an id is left out, and an interstitial ends
            // initialization with an interstitial_init fail event. The unit must already have been
            // registered, normally by updateAdUnit.
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxMultipleInterstitials: adUnit not created till initialize")
                //adUnit not created yet
                //create ad unit without an adUnitId
                adUnit = createInterstitialAdUnit(interstitialName, null)

                if (adUnit == null) {
                    if (isRvBackfillPlacement) continue
                    Logger.w(
                        "Mediation: Max:",
                        "MaxMultipleInterstitials: Interstitial initialization skipped"
                    )

                    AdmonMediation.instance.mediation.trackAd(
                        "interstitial",
                        "interstitial_init",
                        "",
                        "fail",
                        "",
                        ""
                    )
                    // This return leaves the whole method, so the remaining names, the success
                    // event, the health check and the timeout reload are all skipped.
                    return
                }

                updateNameToAdUnitMap(adUnit.name, adUnit)
                updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
            }

            //set initialize value to true as adUnit is valid for further initialization
            isInitialized = true
            // isInitialized must already be true here, because initialiseAdUnit loads through
            // checkAndLoad, which refuses to run while it is false.
            initialiseAdUnit(adUnit.name, adUnit.adUnitId, true)

            // The backfill unit is left out of the multiple_interstitials init tracking that
            // follows.
            if(adUnit.name == "RV_BACKFILL") {
                continue
            }

            //track intial
            val adUnitInitCount = "${multiIntItCachingV3Feature?.maxInterstitialAdUnits ?: 0}@${numberOfAdUnitsInitialised}"

            val adUnitInitMetaData = "$initRetryCount@0@${(DeviceUtil.INSTANCE.getAvailableMemory())}"

            val adPayload = "${adUnit.adUnitId}@${adUnit.name}"

            // Fields are joined with @: the count reads as maxUnits@initialisedCount and the
            // metadata as retryCount@0@availableMemory, where 0 is the delay used for this first
            // unit.
            AdmonMediation.instance.mediation.trackAd("multiple_interstitials", "ad_unit_init", adUnitInitCount, "success", adUnitInitMetaData, adPayload)
        }

        //track sdk init

        AdmonMediation.instance.mediation.trackAd("interstitial", "interstitial_init", "", "success", "", "")

        MediationHealth.checkInitialization(
            "INTERSTITIAL"
        )

        // The stale-ad check is started only when initialize finishes without the early return.
        scheduleTimeoutReload()
    }

    override fun updateAdUnit(
        placementName: String,
        adUnitIds: List<String>
    ) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: updateAdUnit $adUnitIds")

        // The health check sees the raw input before validation, so rejected input is still
        // reported.
        MediationHealth.checkAdUnitsComputed(
            placementName,
            adUnitIds
        )

        if (!MediationUtil.isValidString(placementName) || !MediationUtil.isValidList(adUnitIds)) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: parameter name not valid for multiple interstitial in updateAdUnit"
            )
            return
        }

        // For INTERSTITIAL each id is mapped by position to a lowercase name; for example, ids [a,
        // b, c] become interstitial_0, interstitial_1 and interstitial_2.
        if(placementName == "INTERSTITIAL") {

            //for multiple interstitials
            val length = adUnitIds.size

            for(index in 0 until length) {
                val interstitialName = "${placementName.lowercase()}_$index"

                val adUnitId = adUnitIds[index]

                val adUnit = getAdUnitForName(interstitialName)

                // An existing unit takes the new id and loads at once, although checkAndLoad does
                // nothing before initialize has run. A missing unit is registered without an ad
                // object, which leaves it for the staged initializer to pick up as
                // adUnitWithNullAdObj.
                if (adUnit != null) {
                    adUnit.adUnitId = adUnitId

                    updateNameToAdUnitMap(interstitialName, adUnit)
                    updateAdUnitIdToNameMap(adUnitId, interstitialName)

                    //load
                    checkAndLoad(adUnit.adUnitId)
                } else {
                    //create ad unit and initialize
                    initialiseAdUnit(interstitialName, adUnitId, false)
                }
            }
        } else if (placementName == "RV_BACKFILL"){
            // RV_BACKFILL uses only the first id; any other placement name is ignored.
            initialiseAdUnit(placementName, adUnitIds[0], false)
        }
    }

    /**
     * Set to true by show and cleared by onAdHiddenProperties, onAdDisplayFailedProperties or a
     * refused show.
     */
    var isPlacementPlaying = false
        private set

    override fun show(placementName: String): Boolean {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: show: placementName - $placementName"
        )

        // show, load and isAvailable all return false until initialize has set the flag.
        if (!isInitialized) {
            return false
        }

        // These are the same backfill skip rules as in initialize.
        if(placementName == "RV_BACKFILL") {
            if(AdmonMediation.instance.featureController.reducedRewardedVideo?.isFeatureEnabled == true) {
                return false
            }
            if(AdmonMediation.instance.featureController.limitedAdTypesInit?.isFeatureEnabled == true) {
                if(AdmonMediation.instance.featureController.limitedAdTypesInit?.currentPhase == 1 && AdmonMediation.instance.featureController.limitedAdTypesInit?.phase1Strength ?: 0 >= 3) {
                    return false
                }
                if (AdmonMediation.instance.featureController.limitedAdTypesInit?.currentPhase ?: 0 >= 2) {
                    return false
                }
            }
        }

        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: adUnit not present for interstitial in show"
            )
            return false
        }

        // Availability needs both the unit's loaded flag and MAX's own readiness check.
        return if (isAvailable(placementName)) {

            // The payload id@@@requests@gameViewRequests keeps two empty fields between the id and
            // the counts.
            val adPayload = "${adUnit.adUnitId}@@@${adUnit.requestCount}@${adUnit.gameViewRequestCount}"
            AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "view_request", "", "", adPayload)

            //update placement playing
            isPlacementPlaying = true

            // The result of the MAX show call is returned as is; a refused show clears
            // isPlacementPlaying again, as no callback will.
            val shown = _maxController.maxPlatform.interstitialShow(adUnit)
            if (!shown) isPlacementPlaying = false
            shown
        } else {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: placement not ready for interstitial in show"
            )
            false
        }
    }

    /**
     * Throws away a unit's current ad object and requests a fresh one. The stale-ad check calls
     * this for ads kept too long.
     */
    override fun reload(placementName: String) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: reload - $placementName"
        )

        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: adUnit not present for interstitial in reload"
            )
            return
        }
        // A unit with a request in flight is left alone, so its pending load is not destroyed.
        if (adUnit.loadInProgress) {
            return
        }

        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: destroying adObj - ${adUnit.adUnitId}")
        _maxController.maxPlatform.interstitialDestroy(adUnit)
        // Revenue and loaded are cleared so the CPM summaries and isAvailable stop counting the
        // destroyed ad.
        adUnit.revenue = 0.0
        adUnit.loaded = false
        updateNameToAdUnitMap(adUnit.name, adUnit)

        //create interstitialAd
        createInterstitialAdObj(adUnit)
        //load
        load(placementName)
    }

    override fun hide(): Boolean {
        return false
    }

    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: load")

        if (!isInitialized) {
            return false
        }
        // A blank name falls back to interstitial_0.
        val placementName = if(MediationUtil.isValidString(placementName)){
            placementName
        }else{
            firstInterstitialName
        }
        val adUnit = getAdUnitForName(placementName) ?: return false
        // The request goes through checkAndLoad, which looks the unit up again by its ad-unit id.
        return checkAndLoad(adUnit.adUnitId)
    }

    override fun isAvailable(placementName: String): Boolean {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: isAvailable: placementName - $placementName"
        )

        if (!isInitialized) {
            return false
        }

        if(placementName == "RV_BACKFILL") {
            if(AdmonMediation.instance.featureController.reducedRewardedVideo?.isFeatureEnabled == true) {
                return false
            }
            if(AdmonMediation.instance.featureController.limitedAdTypesInit?.isFeatureEnabled == true) {
                if(AdmonMediation.instance.featureController.limitedAdTypesInit?.currentPhase == 1 && AdmonMediation.instance.featureController.limitedAdTypesInit?.phase1Strength ?: 0 >= 3) {
                    return false
                }
                if (AdmonMediation.instance.featureController.limitedAdTypesInit?.currentPhase ?: 0 >= 2) {
                    return false
                }
            }
        }

        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: adUnit not present for interstitial in isAvailable"
            )
            return false
        }
        return adUnit.loaded && _maxController.maxPlatform.interstitialIsReady(adUnit)
    }

    /**
     * These properties are views into the platform's interstitial maps, which are the only place
     * unit state is kept.
     */
    val nameToAdUnitMap: HashMap<String, AdUnitIt>
        get() = _maxController.maxPlatform.interstitialNameToAdUnitMap

    fun getNameForAdUnitId(adUnitId: String): String? {
        return _maxController.maxPlatform.getInterstitialNameForAdUnitId(adUnitId)
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.maxPlatform.getInterstitialAdUnitForAdUnitId(adUnitId)
    }

    fun getAdUnitForName(name: String): AdUnitIt? {
        return _maxController.maxPlatform.getInterstitialAdUnitForName(name)
    }

    /**
     * A registered unit whose ad object has not been created yet; the staged initializer uses it
     * to pick the next unit.
     */
    private val adUnitWithNullAdObj : AdUnitIt?
        get() = _maxController.maxPlatform.interstitialAdUnitWithNullAdObj

    val lastInitializedPlacementName : AdUnitIt?
        get() = _maxController.maxPlatform.interstitialAdUnitWithLastInitializedAdObj

    val initializedPlacementNames : List<String>
        get() = _maxController.maxPlatform.interstitialInitializedPlacementNames

    /**
     * Builds ITn-cpm pairs joined by @ for loaded non-backfill units, where n is the last
     * character of the unit name and cpm is revenue times 1000. For example, interstitial_0 at
     * 0.0025 and interstitial_2 at 0.001 give IT0-2.5@IT2-1.0 in map order. With no loaded unit
     * the result is an empty string.
     */
    fun getCPMDataForAllAdUnits(): String {
        //send Cpm data for all adUnits
        val sortedCpmDataMap = StringBuilder()

        for (adUnit in nameToAdUnitMap.values) {
            if(adUnit != null) {
                if(adUnit.loaded && adUnit.name != "RV_BACKFILL") {
                    sortedCpmDataMap.append("${"IT${adUnit.name.last()}"}-${adUnit.revenue * 1000}@")
                }
            }
        }

        // Drops the trailing @ left by the loop.
        return if(sortedCpmDataMap.isNotEmpty()) {
            sortedCpmDataMap.substring(0, sortedCpmDataMap.length - 1)
        }else {
            ""
        }
    }

    /**
     * Highest revenue times 1000 among loaded units other than RV_BACKFILL, or 0.0 when none is
     * loaded; for example, revenue 0.004 gives 4.0.
     */
    val maxLoadedCpmCount : Double
        get() {
            var maxLoadedCpm = 0.0

            //get max cpm count from adUnit map
            for (adUnit in nameToAdUnitMap.values) {
                if(adUnit != null) {
                    if(adUnit.loaded && adUnit.name != "RV_BACKFILL") {
                        maxLoadedCpm = max(maxLoadedCpm, (adUnit.revenue * 1000))
                    }
                }
            }

            return maxLoadedCpm
        }

    // Number of interstitial adUnits loaded
    val numberOfAdUnitsLoaded : Int
        get() {
            var loaded = 0
            for (adUnit in nameToAdUnitMap.values) {
                if(adUnit != null) {
                    // RV_BACKFILL is excluded here as in the CPM figures; tracking reports it
                    // separately through isAvailable.
                    if(adUnit.loaded && adUnit.name != "RV_BACKFILL") {
                        loaded++
                    }
                }
            }
            return loaded
        }

    // Number of interstitial adUnits created
    val numberOfAdUnitsInitialised : Int
        get() {
            return _maxController.maxPlatform.interstitialNumberOfAdUnitsInitialised
        }

    /**
     * Each method writes a changed unit back through this after editing its fields, which keeps
     * the platform maps current.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitIt?) {
        _maxController.maxPlatform.updateInterstitialNameToAdUnitMap(name, adUnit)
    }

    private fun updateAdUnitIdToNameMap(adUnitId : String, adUnitName: String) {
        _maxController.maxPlatform.updateInterstitialAdUnitIdToNameMap(adUnitId, adUnitName)
    }

    //interstitial call backs
    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: Interstitial view " + ad.placement
        )
        // The view flag and show time are recorded for the whole app, not per unit.
        AdmonMediation.instance.applicationData.setInterstitialView(true)
        AdmonMediation.instance.applicationData.setLastInterstitialShowTime()
        // singleMediationDecisionMaker is force-unwrapped here and in every Logic callback, so it
        // must be set before any MAX event arrives.
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayed("INTERSTITIAL")

        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause = "IT"
    }

    fun onAdDisplayedProperties(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: Interstitial view property " + ad.placement
        )

        // The unit is looked up by the MAX ad-unit id that the callback carries.
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?
        if (adUnit == null) {

            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: adUnit not present for interstitial in onAdDisplayed"
            )

            return
        }

        // A displayed ad is cleared from revenue and loaded so it is never offered again; the
        // refill is requested later in onAdHiddenProperties.
        adUnit.revenue = 0.0
        adUnit.incViewCount()
        adUnit.loaded = false
        adUnit.setViewTimeStamp()

        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: Interstitial hidden " + ad.placement
        )
        AdmonMediation.instance.applicationData.setLastInterstitialCloseTime()
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdHidden("INTERSTITIAL")
    }

    fun onAdHiddenProperties(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: Interstitial hidden property " + ad.placement
        )

        // Cleared first, so the playing state resets even when the unit lookup below fails.
        isPlacementPlaying = false

        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: adUnit not present for interstitial in onAdHiddenProperties"
            )
            return
        }

        //update interstitial reload type
        if (ad.placement == "INTERSTITIAL") {
            // Restores the gamePlacement implied by the placement. resetInterpretedAdType below
            // then does the same for every unit, undoing any setInterpretedAdType override.
            adUnit.gamePlacement = MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL
        } else if (ad.placement == "RV_BACKFILL") {
            adUnit.gamePlacement = MediationConstants.AD_GAME_PLACEMENT_REWARDED
        }

        resetInterpretedAdType()
        // Requests a refill for the placement right after the ad closes.
        load(adUnit.name)
    }

    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: Interstitial view failed " + ad.placement
        )

        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed(
            "INTERSTITIAL",
            error
        )
    }

    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: Interstitial view failed property " + ad.placement
        )

        // Cleared first, so the playing state resets even when the unit lookup below fails.
        isPlacementPlaying = false

        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleInterstitials: adUnit not present for interstitial in onAdDisplayedFailed"
            )
            return
        }

        // Revenue and loaded are cleared so the failed ad is not offered again before the load
        // below.
        adUnit.revenue = 0.0
        adUnit.loaded = false

        //update interstitial reload type
        if (ad.placement == "INTERSTITIAL") {
            adUnit.gamePlacement = MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL
        } else if (ad.placement == "RV_BACKFILL") {
            adUnit.gamePlacement = MediationConstants.AD_GAME_PLACEMENT_REWARDED
        }

        updateNameToAdUnitMap(adUnit.name, adUnit)

        resetInterpretedAdType()
        load(adUnit.name)
    }

    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: Interstitial clicked " + ad.placement
        )

        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdClicked("INTERSTITIAL")
    }

    fun onAdClickedProperties(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: Interstitial clicked property " + ad.placement
        )
    }

    /**
     * Records the failure and reports it. It then schedules a retry of checkAndLoad with a delay
     * chosen by the unit's role and retry count.
     */
    fun onAdLoadFailed(adUnitId: String, error: String) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: Interstitial load failed $adUnitId"
        )

        val adUnit = getAdUnitForAdUnitId(adUnitId) as AdUnitIt?
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdLoadFailed"
            )
            return
        }

        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: load fail placement name " + adUnit.name
        )

        // loadInProgress must be cleared here, or reload would keep skipping this unit.
        adUnit.loadInProgress = false
        adUnit.loaded = false

        updateNameToAdUnitMap(adUnit.name, adUnit)

        val bucketData = _maxController.maxFeatureControllerInstance.itCachingV3Feature?.adLoadedBucketData
        val bucket = bucketData?.bucket ?: -1

        // This status field reads as loaded@initialised@backfillAvailable@maxUnits and is shared
        // with onAdLoaded and checkAndLoad.
        val numberOfAdUnitsLoaded = "${numberOfAdUnitsLoaded}@${numberOfAdUnitsInitialised}@${isAvailable("RV_BACKFILL")}@${_maxController.maxFeatureControllerInstance.itCachingV3Feature?.maxInterstitialAdUnits ?: 0}"

        val loadMetaData = "${adUnit.adTimeSinceRequest}@${(MediationUtil.currentTimestamp - AdmonMediation.instance.applicationData.getLastInterstitialShowTime())}@${adUnit.retryCount}@${adUnit.requestCount}"

        // The ceiling is flagged as set unless it is 0.0 or 1000.0, and the floor unless it is
        // 0.0.
        val bucketInfo = "${adUnit.cpmCeil}@${(adUnit.cpmCeil != "0.0" && adUnit.cpmCeil != "1000.0")}@${adUnit.cpmFloor}@${(adUnit.cpmFloor != "0.0")}@${adUnit.requestBucket}@${bucket}@${adUnit.dynamicBidTrackingData}"

        val adPayload = "${adUnit.adUnitId}@${adUnit.name}@${highestAdjustedCpmKeyValue}"

        AdmonMediation.instance.mediation.trackAd("multiple_interstitials", "load_fail", numberOfAdUnitsLoaded, loadMetaData, bucketInfo, adPayload)

        // The count is raised before the delay is computed, so the delay below sees the new value.
        adUnit.incRetryCount()

        val reloadBucketData = _maxController.maxFeatureControllerInstance.itCachingV3Feature?.adLoadedBucketData
        val reloadCap = reloadBucketData?.reloadCap ?: 0

        // Backfill units (gamePlacement 3) wait 2^min(6, retryCount) seconds. For example,
        // retryCount 3 gives 8000 ms, and from 6 on the wait stays at 64000 ms.
        val retryTimeGap = if (adUnit.gamePlacement == MediationConstants.AD_GAME_PLACEMENT_REWARDED) {
            (2.0.pow(min(6.0, adUnit.retryCount.toDouble())).toLong() * 1000)
        } else if (adUnit.retryCount <= reloadCap) {
            // Within reloadCap the configured pair of initial and maximum seconds is used. With
            // [5, 60], retryCount 3 gives min(5*4, 60) = 20 s and retryCount 5 gives min(80, 60) =
            // 60 s. A first entry of -1, or fewer than two entries, retries at once.
            val retryTimeGapList = _maxController.maxFeatureControllerInstance.itCachingV3Feature?.retryTimeGap ?: emptyList()

            if(retryTimeGapList.size < 2 || retryTimeGapList[0] == -1) {
                0L
            }else {
                (min(
                    (retryTimeGapList[0] * 2.0.pow((adUnit.retryCount - 1).toDouble())).toInt(),
                    retryTimeGapList[1]
                )) * 1000L
            }
        } else {
            // Beyond reloadCap a separate counter n sets the wait to 2^min(6, n) seconds, so n = 2
            // gives 4000 ms. With no bucket data reloadCap is 0, so any retryCount above 0 lands
            // here.
            adUnit.incReloadBucketRetryCount()
            (2.0.pow(min(6.0, adUnit.reloadBucketRetryCount.toDouble())).toLong() * 1000)
        }

        // The retry goes through checkAndLoad by id, which makes no request if the unit has
        // meanwhile become loaded and ready.
        ExecutorUtil.scheduleTask({ checkAndLoad(adUnit.adUnitId) }, retryTimeGap, { e-> Logger.e("Mediation: Max:", "Could not schedule retrying load", e) })
    }

    /**
     * Clears the in-flight flag and both retry counters, and stores the ad's revenue, network and
     * creative only when MAX reports the object ready. The load is then reported to the tracker.
     */
    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial loaded " + ad.adUnitId)

        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdLoaded"
            )
            return
        }

        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: loaded placement name " + adUnit.name)

        adUnit.loadInProgress = false
        adUnit.resetRetryCount()
        adUnit.resetReloadBucketRetryCount()

        // If MAX does not report ready, the unit stays not loaded and keeps its old revenue, but
        // the load event is still tracked.
        if (_maxController.maxPlatform.interstitialIsReady(adUnit)) {
            adUnit.revenue = ad.revenue
            adUnit.loadedNetwork = ad.networkName
            adUnit.networkPlacement = ad.networkPlacement
            adUnit.creativeId = ad.adReviewCreativeId ?: ""
            adUnit.loaded = true
            adUnit.setLoadTimeStamp()
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)

        val bucketData = _maxController.maxFeatureControllerInstance.itCachingV3Feature?.adLoadedBucketData
        val bucket = bucketData?.bucket ?: -1

        val numberOfAdUnitsLoaded = "${numberOfAdUnitsLoaded}@${numberOfAdUnitsInitialised}@${isAvailable("RV_BACKFILL")}@${_maxController.maxFeatureControllerInstance.itCachingV3Feature?.maxInterstitialAdUnits ?: 0}"

        val loadMetaData = "${adUnit.adTimeSinceRequest}@${(MediationUtil.currentTimestamp - AdmonMediation.instance.applicationData.getLastInterstitialShowTime())}@${adUnit.retryCount}@${adUnit.requestCount}"

        // An empty ceiling is reported as 1000.0 and an empty floor as 0.0. Each flag is true only
        // for a non-empty, non-default value, and revenue 0.0025 shows as 2.5.
        val bucketInfo = "${adUnit.loadedNetwork}@${(adUnit.revenue * 1000)}@${adUnit.cpmCeil.ifEmpty { "1000.0" }}@${(adUnit.cpmCeil != "" && adUnit.cpmCeil != "1000.0")}@${adUnit.cpmFloor.ifEmpty { "0.0" }}@${(adUnit.cpmFloor != "" && adUnit.cpmFloor != "0.0")}@${adUnit.requestBucket}@${bucket}@${adUnit.dynamicBidTrackingData}"

        val adPayload = "${adUnit.adUnitId}@${adUnit.name}@${highestAdjustedCpmKeyValue}"

        AdmonMediation.instance.mediation.trackAd("multiple_interstitials", "load", numberOfAdUnitsLoaded, loadMetaData, bucketInfo, adPayload)

        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdLoaded("INTERSTITIAL")
    }

    // resets the game placement of every adUnit to the one its name implies
    fun resetInterpretedAdType() {
        for (entry in nameToAdUnitMap) {
            val adUnit = entry.value
            if (adUnit != null) {
                // Names containing interstitial get 1 and RV_BACKFILL gets 3; any other name keeps
                // its value.
                if (adUnit.name.contains("INTERSTITIAL".lowercase())) {
                    adUnit.gamePlacement = MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL
                } else if (adUnit.name == "RV_BACKFILL") {
                    adUnit.gamePlacement = MediationConstants.AD_GAME_PLACEMENT_REWARDED
                }
                updateNameToAdUnitMap(adUnit.name, adUnit)
            }
        }
    }

    /**
     * Overrides a unit's role until the next resetInterpretedAdType. A value of 3 puts the unit on
     * the backfill retry schedule and exempts it from the stale-ad reload.
     */
    fun setInterpretedAdType(placementName: String, gamePlacement: Int) {
        val adUnit = getAdUnitForName(placementName) ?: return
        adUnit.gamePlacement = gamePlacement
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Always interstitial_0, the first pool unit and the fallback for a blank name or id.
     */
    val firstInterstitialName : String
        get() = "${"INTERSTITIAL".lowercase()}_0"

    /**
     * Starts a load for one unit and returns the result of the platform load. It returns true
     * without a request when the unit is already loaded and ready.
     */
    private fun checkAndLoad(adUnitId : String): Boolean {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: checkAndLoad: adUnitId - $adUnitId")
        if(!isInitialized) {
            return false
        }

        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Calling to load interstitial $adUnitId")

        //Get ad unit from adUnitId, or the first interstitial when none is given
        val adUnit =  if(!MediationUtil.isValidString(adUnitId)) {
            getAdUnitForName(firstInterstitialName)
        }else {
            getAdUnitForAdUnitId(adUnitId) as AdUnitIt?
        }

        if(adUnit == null) {
            Logger.e("Mediation: Max:", "MaxMultipleInterstitials: adUnit not present for multiple interstitial in load $adUnitId")
            return false
        }

        // A loaded flag alone is not enough; MAX must also report ready, otherwise a new request
        // is made.
        if(adUnit.loaded && isAvailable(adUnit.name)) {
            Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Interstitial load already in progress")
            return true
        }

        // Counters and loadInProgress are written back before the request, so reload and the stale
        // check see the unit as in flight.
        adUnit.incRequestCount()
        adUnit.setRequestTimeStamp()
        //start load
        adUnit.loadInProgress = true
        updateNameToAdUnitMap(adUnit.name, adUnit)


        // Missing bucket data gives bucket -1, an empty ceiling and floor, and reloadCap 0.
        val bucketData = _maxController.maxFeatureControllerInstance.itCachingV3Feature?.adLoadedBucketData
        val bucket = bucketData?.bucket ?: -1
        val cpmCeil = bucketData?.cpmCeil ?: ""
        val cpmFloor = bucketData?.cpmFloor ?: ""
        val reloadCap = bucketData?.reloadCap ?: 0
        val trackingData = bucketData?.trackingData ?: ""

        val numberOfAdUnitsLoaded = "${this.numberOfAdUnitsLoaded}@${numberOfAdUnitsInitialised}@${isAvailable("RV_BACKFILL")}@${_maxController.maxFeatureControllerInstance.itCachingV3Feature?.maxInterstitialAdUnits ?: 0}"

        var cpmCeilSet = false
        var cpmFloorSet = false
        var cpmFloorValueToSet = cpmFloor
        var dynamicBidTrackingData = trackingData

        //bidding price for ad load
        if (adUnit.name != "RV_BACKFILL" && _maxController.maxFeatureControllerInstance.itCachingV3Feature?.isDynamicBidsEnabled == true && bucketData != null) {
            // Dynamic bids apply only to non-backfill units, and only when the feature is on and
            // bucket data is present.
            Logger.d("Mediation: Max:","MaxMultipleInterstitials: Dynamic Bids: reloadCap - $reloadCap cpmCeilValueToSet - $cpmCeil cpmFloorValueToSet - $cpmFloorValueToSet retryCount - ${adUnit.retryCount}")
            if(MediationUtil.isValidString(cpmCeil.toString())) {
                cpmCeilSet = true
            }
            // The floor is applied only when floorSwitch is on, the floor value is valid, and
            // reloadCap is -1 (no cap) or retryCount is within the cap.
            if(_maxController.maxFeatureControllerInstance.itCachingV3Feature?.floorSwitch == true && (reloadCap == -1 || adUnit.retryCount <= reloadCap) && MediationUtil.isValidString(cpmFloor.toString())) {
                cpmFloorSet = true

                val localTimeModifier = getLocalTimeModifier()
                Logger.d("Mediation: Max:","MaxMultipleInterstitials: Dynamic Bids: Adjusting floor with local time multiplier - $localTimeModifier")
                // For example, floor 2.0 with a local-time modifier of 1.5 becomes 3.0, and the
                // tracking data gains @1.5.
                cpmFloorValueToSet = "${(cpmFloorValueToSet.toDouble() * localTimeModifier)}"
                dynamicBidTrackingData += "@$localTimeModifier"
            }
            // Only values that qualified are sent; any other is passed as an empty string.
            setDynamicBidForAdView(adUnit, if(cpmCeilSet){ cpmCeil.toString() } else { "" }, if(cpmFloorSet){ cpmFloorValueToSet } else { "" } , bucket, dynamicBidTrackingData)
        }

        // pcf_set reports the values stored on the unit, which setDynamicBidForAdView updates only
        // when MAX accepted them.
        if(cpmFloorSet || cpmCeilSet) {
            //track priced ad load event
            val loadedBucketDataForPricedRequest = "${adUnit.cpmCeil}@${adUnit.cpmFloor}@${adUnit.requestCount}"
            val adPayload = "${adUnit.adUnitId}@${adUnit.name}"
            AdmonMediation.instance.mediation.trackAd("multiple_interstitials", "pcf_set", numberOfAdUnitsLoaded.toString(), loadedBucketDataForPricedRequest, "", adPayload)
        }

        val adPayload = "${adUnit.retryCount}@${adUnit.requestCount}"

        // Records what was requested rather than what MAX accepted, as
        // bucket@ceil@ceilSet@floor@floorSet@trackingData.
        val prebidData = "${bucket}@${cpmCeil}@${cpmCeilSet}@${cpmFloorValueToSet}@${cpmFloorSet}@$dynamicBidTrackingData"

        val adUnitInfo = "${adUnit.adUnitId}@${adUnit.name}@${highestAdjustedCpmKeyValue}"

        AdmonMediation.instance.mediation.trackAd("multiple_interstitials", "request", numberOfAdUnitsLoaded.toString(), adPayload, prebidData, adUnitInfo)

        //Uid set
        AdmonMediation.instance.featureController.getUIDIntegration()?.setUidTokenToNetworks()

        //External Adapter process load event
        ExternalCustomAdapterController.instance.processLoadAdEvent(adUnit.adUnitId, MediationConstants.AD_TYPE_INTERSTITIAL)

        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: Request interstitial placement")
        // The UID tokens and the external-adapter load event are sent before this MAX load call,
        // and maxAmazon.isInterstitialEligible is passed with the request.
        val isLoadedCall = _maxController.maxPlatform.interstitialLoad(adUnit, _maxController.maxAmazon.isInterstitialEligible)

        // Reads retry once retryCount exceeds 1 and fresh otherwise, followed by the unit's
        // current ceiling and floor.
        val viewStatus = "${if(adUnit.retryCount > 1){ "retry" }else { "fresh" }}@${adUnit.cpmCeil}@${adUnit.cpmFloor}"
        val adUnitMetaData = "${adUnit.adUnitId}@@@${adUnit.requestCount}"
        AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "request", adUnit.adTimeSinceView.toString(), viewStatus, adUnitMetaData)

        return isLoadedCall
    }

    /**
     * Registers a unit under its name and id if it is absent. With createAdObj it also creates the
     * MAX ad object, loads it and, for non-backfill names, schedules the next staged-init step
     * after timeToInitialize seconds.
     */
    private fun initialiseAdUnit(name: String, adUnitId : String, createAdObj: Boolean) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: initialiseAdUnit: interstitialName - $name interstitialAdUnitId - $adUnitId adObj - $createAdObj"
        )

        //check if adUnit for name is present or not
        var adUnit = getAdUnitForName(name)

        if (adUnit == null) {
            //adUnit not created from initialize
            //create ad unit with adUnitId
            adUnit = createInterstitialAdUnit(name, adUnitId)

            // Null here means the name is neither an interstitial name nor RV_BACKFILL, or the id
            // is blank.
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxMultipleInterstitials: Interstitial could not assign ad unit Id")
                return
            }

            updateNameToAdUnitMap(name, adUnit)
            updateAdUnitIdToNameMap(adUnitId, name)
        }

        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: init logic: initialiseAdUnit: adUnit - ${adUnit.jSONObject} createAdObj - $createAdObj")

        // Without createAdObj the unit stays registered but has no ad object, which makes it a
        // candidate for adUnitWithNullAdObj.
        if (createAdObj) {
            //create adObj
            createInterstitialAdObj(adUnit)

            //load
            checkAndLoad(adUnitId)

            // RV_BACKFILL does not feed the staged initializer chain.
            if(name == "RV_BACKFILL") {
                return
            }

            Logger.d("Mediation: Max:", "MaxMultipleInterstitials: init logic: scheduleInterstitialAdUnitInitializer")
            // timeToInitialize 5 gives 5000 ms; a missing feature gives 0, so the next step runs
            // at once.
            val delayMillis =
                (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.timeToInitialize ?: 0) * 1000L
            ExecutorUtil.scheduleTask({ scheduleInterstitialAdUnitInitializer() }, delayMillis, { e-> Logger.e("Mediation: Max:", "Could not schedule scheduling initialization", e) })
        }
    }

    /**
     * Adds one more pool unit per call. Each success calls initialiseAdUnit, which schedules the
     * next call, so units come up one at a time until the budget runs out or no unit without an ad
     * object remains.
     */
    private fun scheduleInterstitialAdUnitInitializer() {
        //if multiple features not enabled return
        if(_maxController.maxFeatureControllerInstance.itCachingV3Feature?.isMultipleInterstitialsEnabled != true) {
            return
        }

        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: scheduleInterstitialAdUnitInitializer")

        val exponentialMultiplier = 2.0

        val multipleInterstitialRetryCap = 40L

        val multipleInterstitialRetryInitialGap = 10L


        // When initRetryCount is 0 there is no wait. After that the wait is min(40, 10 * 2^(n-1))
        // seconds, so n = 1, 2, 3 and 4 give 10, 20, 40 and 40 seconds.
        val retryTimeGap = if(initRetryCount == 0) {
            0L
        }else {
            (min(multipleInterstitialRetryCap.toDouble(),
                (multipleInterstitialRetryInitialGap * exponentialMultiplier.pow(
                    (initRetryCount - 1).toDouble()
                ))
            ) * 1000).toLong()
        }

        // Captured now, so the scheduled task initialises this exact unit.
        val adUnitWithNullAdObj = adUnitWithNullAdObj

        val adUnitInitCount = "${_maxController.maxFeatureControllerInstance.itCachingV3Feature?.maxInterstitialAdUnits ?: 0}@${numberOfAdUnitsInitialised}"

        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: init logic: maxInterstitialAdUnits: $totalAdUnitsAllowedInSession delayMillis: $retryTimeGap")
        // initRetryCount is raised before scheduling, so a low-memory retry gets a longer wait.
        if (totalAdUnitsAllowedInSession > 0 && adUnitWithNullAdObj != null) {
            initRetryCount += 1
            ExecutorUtil.scheduleTask({
                // Checked again because the budget may have run out between scheduling and
                // running.
                if (totalAdUnitsAllowedInSession <= 0) {
                    return@scheduleTask
                }

                //check if available memory allows ad unit to call
                val availableMemory = DeviceUtil.INSTANCE.getAvailableMemory()
                val memoryThreshold = _maxController.maxFeatureControllerInstance.itCachingV3Feature?.minMemoryAvailable ?: 0
                val adUnitInitMetaData = "${initRetryCount}@${retryTimeGap}@${availableMemory}"
                val adPayload = "${adUnitWithNullAdObj.adUnitId}@${adUnitWithNullAdObj.name}"

                Logger.d("Mediation: Max:", "MaxMultipleInterstitials: init logic: availableMemory: $availableMemory memoryThreshold: $memoryThreshold")
                // A threshold of -1 turns the check off. Otherwise, memory at or below the
                // threshold defers the unit, reports failed and reschedules with a longer backoff.
                if (memoryThreshold != -1L && availableMemory <= memoryThreshold) {
                    AdmonMediation.instance.mediation.trackAd("multiple_interstitials", "ad_unit_init", adUnitInitCount, "failed", adUnitInitMetaData, adPayload)
                    scheduleInterstitialAdUnitInitializer()
                    return@scheduleTask
                }

                Logger.d("Mediation: Max:", "MaxMultipleInterstitials: init logic" )
                // This call creates the ad object and schedules the next step itself.
                initialiseAdUnit(adUnitWithNullAdObj.name, adUnitWithNullAdObj.adUnitId, true)

                //track init
                val adUnitInitCount = "${_maxController.maxFeatureControllerInstance.itCachingV3Feature?.maxInterstitialAdUnits ?: 0}@${numberOfAdUnitsInitialised}"
                AdmonMediation.instance.mediation.trackAd("multiple_interstitials", "ad_unit_init", adUnitInitCount, "success", adUnitInitMetaData, adPayload)

                // A success spends one unit of budget and resets the backoff.
                totalAdUnitsAllowedInSession--
                initRetryCount = 0
            }, retryTimeGap, { e-> Logger.e("Mediation: Max:", "Could not schedule interstitial initialization", e) })
        }else {
            // No budget left, or no unit without an ad object, ends the chain.
            Logger.d("Mediation: Max:", "MaxMultipleInterstitials: init logic: init completed for all adUnits")
            isInitializationCompleted = true
            AdmonMediation.instance.mediation.trackAd("multiple_interstitials", "ad_unit_init", adUnitInitCount, "completed", "", "")
        }
    }

    /**
     * Returns null for a blank name, for a name that neither contains interstitial nor equals
     * RV_BACKFILL, and for a null or blank id. Otherwise interstitial names get gamePlacement 1
     * and type interstitial, and RV_BACKFILL gets 3 and w2e.
     */
    private fun createInterstitialAdUnit(name : String, adUnitId: String?): AdUnitIt? {
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: createInterstitialAdUnit: name - $name adUnitId - $adUnitId")

        var adUnit: AdUnitIt? = null
        if (!MediationUtil.isValidString(name) || (!name.contains("INTERSTITIAL".lowercase()) && !(name == "RV_BACKFILL"))) {
            return adUnit
        }

        val gamePlacement = if (name.contains("INTERSTITIAL".lowercase())) MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL else MediationConstants.AD_GAME_PLACEMENT_REWARDED

        val interpretedAdUnitType = if (name.contains("INTERSTITIAL".lowercase())) {"interstitial"} else "w2e"

        if (adUnitId == null || !MediationUtil.isValidString(adUnitId)) {
            return adUnit
        }

        adUnit = AdUnitIt(name, MediationConstants.AD_TYPE_INTERSTITIAL, gamePlacement, adUnitId, interpretedAdUnitType, 1)

        return adUnit
    }

    private fun createInterstitialAdObj(adUnit: AdUnitIt) {
        Logger.d(
            "Mediation: Max:",
            "MaxMultipleInterstitials: createInterstitialAdObj: adUnitId - " + adUnit.adUnitId
        )
        _maxController.maxPlatform.interstitialCreateAdObj(adUnit)
    }

    //private functions
    private val highestAdjustedCpmKeyValue : String
        get() {
            // Looks only at the controller's first interstitial placement name and reports
            // name-cpm to six decimals; for example, revenue 0.0025 gives name-2.500000. A missing
            // unit or zero revenue gives an empty string.
            val firstPlacementName = _maxController.interstitialPlacementNames[0]

            val highestCpmAdUnit = _maxController.getAdUnitForName(firstPlacementName)
            val revenue = (highestCpmAdUnit?.revenue?.times(1000)) ?: 0.0

            return if (revenue == 0.0) {
                ""
            } else {
                "${firstPlacementName}-${(MediationUtil.formatStringDouble(revenue, "%.6f"))}"
            }
        }

    /**
     * Returns the multiplier of the first entry whose half-open hour range contains the current
     * hour. For example, an entry for 18 to 23 with 1.2 applies at 20:00 but not at 23:00. No
     * match, an empty list or any exception gives 1.0.
     */
    private fun getLocalTimeModifier() : Double {
        try {
            val localTime = MediationUtil.currentHour

            // each entry maps an hour range to a floor multiplier
            val list = _maxController.maxFeatureControllerInstance.itCachingV3Feature?.localTimeFloorModifier ?: emptyList()

            for (i in list) {
                if (localTime >= i.first.first.toInt() &&  localTime < i.first.second.toInt()) {
                    Logger.d("Mediation: Max:","MaxMultipleInterstitials: getLocalTimeModifier range - ${i.first.first}-${i.first.second} value - ${i.second}")
                    return i.second.toDouble()
                }
            }
        } catch (e: Exception) {
            Logger.e("Mediation: Max:","MaxMultipleInterstitials: could not calculate local time floor modifier", e)
            return 1.0
        }

        return 1.0
    }

    private fun scheduleTimeoutReload() {
        // Runs checkTimeoutReload on the ExecutorUtil routine scheduler with a 30000 ms interval;
        // it is started once, from initialize.
        ExecutorUtil.scheduleRoutineTask({ checkTimeoutReload() }, 30000, { error-> Logger.e("Mediation: Max:", "Could not schedule timeout reload check after every 30 seconds" , error) })
    }

    /**
     * Reloads loaded units whose adTimeSinceLoad exceeds reloadNotShownCooldown and tracks each
     * one as ad_destroy. With no feature the cooldown is 0, so any positive age triggers a reload.
     */
    private suspend fun checkTimeoutReload(){
        Logger.d("Mediation: Max:", "MaxMultipleInterstitials: checkTimeoutReload")

        for (adUnit in nameToAdUnitMap) {
            // Units with gamePlacement 3 are exempt from this reload.
            if(adUnit.value != null && adUnit.value!!.loaded && adUnit.value!!.gamePlacement != MediationConstants.AD_GAME_PLACEMENT_REWARDED) {
                val timeSinceNotUsed = adUnit.value!!.adTimeSinceLoad

                Logger.d("Mediation: Max:", "MaxMultipleInterstitials: checkReloadTime: name - ${adUnit.value!!.name} time since not used - $timeSinceNotUsed")

                if (timeSinceNotUsed > (_maxController.maxFeatureControllerInstance.itCachingV3Feature?.reloadNotShownCooldown ?: 0)) {
                    Logger.d("Mediation: Max:", "MaxMultipleInterstitials: checkReloadTime: ${adUnit.value!!.name}")

                    val metaData = "${adUnit.value!!.revenue}@${_maxController.maxFeatureControllerInstance.itCachingV3Feature?.getReloadCpmThresholdForRv() ?: 0.0}"
                    val adUnitMetaData = "${adUnit.value!!.adUnitId}@${adUnit.value!!.name}"
                    AdmonMediation.instance.mediation.trackAd(
                        "multiple_interstitials",
                        "ad_destroy",
                        "success",
                        "ad_exceed_not_shown",
                        metaData,
                        adUnitMetaData
                    )

                    // reload does nothing for a unit with a load in flight; otherwise it destroys
                    // the ad and requests a new one.
                    reload(adUnit.value!!.name)
                }
            }
        }
    }

    /**
     * The floor is sent only when floorSwitch is on, and null otherwise. The unit records ceiling,
     * floor, bucket and tracking data only when MAX accepts them, and keeps its earlier values
     * otherwise.
     */
    private fun setDynamicBidForAdView(adUnit: AdUnitIt, cpmCeilValueToSet: String, cpmFloorValueToSet: String, bucket: Int, dynamicBidTrackingData: String) {
        if(_maxController.maxPlatform.interstitialSetDynamicBids(adUnit, cpmCeilValueToSet, if(_maxController.maxFeatureControllerInstance.itCachingV3Feature?.floorSwitch == true) { cpmFloorValueToSet } else { null } , true)) {
            adUnit.cpmCeil = cpmCeilValueToSet
            adUnit.cpmFloor = cpmFloorValueToSet
            adUnit.requestBucket = bucket
            adUnit.dynamicBidTrackingData = dynamicBidTrackingData
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
    }

    /**
     * Gate for show, load, isAvailable and checkAndLoad. It is set in initialize just before the
     * first unit loads and is never cleared in this class.
     */
    private var isInitialized = false
}

/*
 * Runs interstitial ads for two fixed placements through the platform held by a MaxController. It
 * creates ad units, loads and shows them, and reacts to SDK callbacks. All per-unit state lives in
 * the platform's name→AdUnitIt and adUnitId→name maps, so each change to an AdUnitIt is written
 * back through updateNameToAdUnitMap. updateAdUnit is expected to register a unit before
 * initialize creates its ad object and starts loading, and isAvailable and show refuse to work
 * until initialize has finished. Each SDK event has two handlers: a "Properties" half that changes
 * ad-unit fields and a "Logic" half that updates app data and the decision maker. The hidden,
 * display-failed and load-failed paths all call load again, the last one after an exponential
 * backoff.
 */
package `in`.mellavo.admon.mediation.max.model.interstitial.singleInterstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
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
import kotlin.math.pow

/**
 * Implements AdModelInterface for the interstitial format. It keeps only the initialized and
 * playing flags itself and sends all ad-unit storage to _maxController.maxPlatform.
 */
class MaxInterstitials(maxController: MaxController) : AdModelInterface {

    private val _maxController = maxController

    /**
     * Gates isAvailable and show. It is set only at the very end of initialize, so any early
     * return inside the placement loop leaves it false.
     */
    private var isInitialized = false
    /**
     * Both initialize and resetInterpretedAdType walk this list. createInterstitialAdUnit accepts
     * only these two names.
     */
    private var placementNames: List<String> =
        listOf("INTERSTITIAL", "RV_BACKFILL")
    /**
     * Set by show once the ad reports available. Cleared by onAdHiddenProperties and
     * onAdDisplayFailedProperties.
     */
    var isPlacementPlaying = false //Placement playing
        private set

    override fun initialize() {
        // The health check records the enabled flag before the disabled early return, so it runs
        // even when interstitial mediation is off.
        MediationHealth.checkIntegration(
            "INTERSTITIAL",
            AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()
        )

        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) {
            return
        }

        Logger.d("Mediation: Max:", "MaxInterstitials: initialize")

        // RV_BACKFILL is skipped while reduced rewarded video is on. isAvailable and show apply
        // the same check, so that placement stays unavailable and unloaded.
        for (placementName in placementNames) {
            if (AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled()
                && placementName == "RV_BACKFILL"
            ) { //For reduce rewarded video config
                continue
            }

            // The unit is normally registered earlier by updateAdUnit, which also fills the
            // adUnitId lookup used by the callbacks.
            var adUnit = getAdUnitForName(placementName)

            if (adUnit == null) {
                //Ad unit object not present
                Logger.w(
                    "Mediation: Max:",
                    "MaxInterstitials: adUnit not created till initialize"
                )

                // Here creation gets a null id, so whether a unit is made depends on
                // MediationUtil.isValidString. If it yields null, a backfill is left out; for the
                // interstitial the whole method returns after tracking a failure, and any
                // remaining placement is not processed.
                adUnit = createInterstitialAdUnit(placementName, null)

                if (adUnit == null) {
                    if (placementName == "RV_BACKFILL") continue
                    Logger.w(
                        "Mediation: Max:",
                        "MaxInterstitial: " + "Interstitial initialization skipped " + placementName
                    )

                    AdmonMediation.instance.mediation.trackAd(
                        "interstitial",
                        "interstitial_init",
                        "",
                        "fail",
                        "",
                        ""
                    )

                    return
                }

                // Registers the unit in both maps so callbacks, which arrive keyed by adUnitId,
                // can find it.
                updateNameToAdUnitMap(adUnit.name, adUnit)
                updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
            }

            // The platform ad object must exist before load asks the platform to request an ad for
            // this unit.
            createInterstitialAdObj(adUnit)
            load(placementName)
        }

        // Reached only when no placement made the loop return early.
        AdmonMediation.instance.mediation.trackAd("interstitial", "interstitial_init", "", "success", "", "")

        MediationHealth.checkInitialization("INTERSTITIAL")
        isInitialized = true
    }

    override fun isAvailable(placementName: String): Boolean {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: isAvailable: placement - $placementName"
        )

        if (!isInitialized) {
            return false
        }

        if (AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled()
            && placementName == "RV_BACKFILL"
        ) {
            //For reduce rewarded video config
            return false
        }

        //Internal ad unit
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            //Return if ad unit is null
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in isAvailable"
            )
            return false
        }

        // Two checks must agree: the local loaded flag, set in onAdLoaded and cleared on display
        // or failure, and the platform's own readiness check.
        return (adUnit.loaded && _maxController.maxPlatform.interstitialIsReady(adUnit))
    }

    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxInterstitials: load: placement - $placementName")

        //Internal ad unit
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            //Return if ad unit is null
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in load $placementName"
            )
            return false
        }

        // Stops overlapping requests. Scheduled retries and the reloads after hide or display
        // failure all come through here, so duplicate calls return true without a new request.
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial load already in progress")
            return true
        }

        if (adUnit.loaded) {
            Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial loaded already")
            return true
        }

        Logger.d("Mediation: Max:", "MaxInterstitials: Calling to load interstitial")
        // Request bookkeeping is recorded and written back to the name map before the platform
        // call.
        adUnit.incRequestCount()
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()

        updateNameToAdUnitMap(adUnit.name, adUnit)

        //Set UID to ad network
        AdmonMediation.instance.featureController.getUIDIntegration().setUidTokenToNetworks()

        // The platform is told whether the unit is eligible for Amazon interstitial handling. A
        // false result returns before any request tracking.
        var retStatus = _maxController.maxPlatform.interstitialLoad(
            adUnit,
            _maxController.maxAmazon.isInterstitialEligible
        )

        if (!retStatus) {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
            return false
        }

        val additionalData = (if (adUnit.retryCount > 1) "retry" else "fresh") +
                "@" + adUnit.cpmCeil +
                "@" + adUnit.cpmFloor

        // Example: adUnitId "abc" with requestCount 3 gives "abc@@@3".
        val data = adUnit.adUnitId + "@@@" + adUnit.requestCount

        AdmonMediation.instance.mediation.trackAdWithAdUnit(
            adUnit,
            "request",
            "" + adUnit.adTimeSinceView,
            additionalData,
            data
        )

        return true
    }

    /**
     * Hiding is not supported for interstitials, and reload does nothing; both just satisfy
     * AdModelInterface.
     */
    override fun hide(): Boolean {
        return false
    }

    override fun reload(placementName: String) {}

    override fun show(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxInterstitials: show: placement - $placementName")

        if (!isInitialized) {
            return false
        }

        if (AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled()
            && placementName == "RV_BACKFILL"
        ) { //For reduce rewarded video config
            return false
        }

        //Internal ad unit
        val adUnit = getAdUnitForName(placementName)
        // The lookup here only serves the tracking calls. isAvailable below looks the unit up
        // again and repeats the initialization and RV_BACKFILL checks.
        if (adUnit == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in show"
            )
            return false
        }

        if (isAvailable(placementName)) {
            // The flag is raised before the platform call, so it is already true when the show
            // attempt starts.
            isPlacementPlaying = true

            return if (_maxController.maxPlatform.interstitialShow(adUnit)) {
                // Example: id "abc", requestCount 3 and gameViewRequestCount 2 give "abc@@@3@2".
                val data = adUnit.adUnitId + "@@@" + adUnit.requestCount + "@" + adUnit.gameViewRequestCount

                AdmonMediation.instance.mediation.trackAdWithAdUnit(
                    adUnit,
                    "view_request",
                    "",
                    "",
                    data
                )

                true
            } else {
                isPlacementPlaying = false
                AdmonMediation.instance.mediation.trackAdWithAdUnit(
                    adUnit,
                    "request_fail",
                    "",
                    "",
                    ""
                )
                false
            }
        } else {
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: ad is not ready to show $placementName"
            )

            // The online state is sent as the text "true" or "false" so not-ready views can be
            // split by connectivity.
            AdmonMediation.instance.mediation.trackAdWithAdUnit(
                adUnit,
                "view_error",
                "",
                "" + DeviceUtil.INSTANCE.isOnline(),
                adUnit.adUnitId
            )

            return false
        }
    }

    /**
     * Only the first id is used. An empty list yields "", which goes to the health check and then
     * to createInterstitialAdUnit, where validity is decided. A successful call replaces both map
     * entries for the placement.
     */
    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) {
            return
        }

        var adUnitId = ""

        if (adUnitIds.isNotEmpty()) {
            adUnitId = adUnitIds[0]
        }
        MediationHealth.checkAdUnitsComputed(placementName, adUnitId)

        Logger.d("Mediation: Max:", "MaxInterstitials: updateAdUnit $adUnitId")

        val adUnit = createInterstitialAdUnit(placementName, adUnitId)
        if (adUnit == null) {
            Logger.w(
                "Mediation: Max:",
                "MaxInterstitial: Interstitial could not assign ad unit Id"
            )

            return
        }

        //AdUnitObj + adUnitId created
        updateNameToAdUnitMap(adUnit.name, adUnit)
        updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
    }

    private fun createInterstitialAdUnit(placement: String, adUnitId: String?): AdUnitIt? {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: createInterstitialAdUnit: name - $placement adUnitId - $adUnitId"
        )

        // Returns null for an invalid or unknown placement, or an invalid id. In either case the
        // caller logs the problem and leaves the maps unchanged.
        if (!MediationUtil.isValidString(placement)) {
            return null
        }

        val isRewardedInterstitial =
            placement == "INTERSTITIAL" || placement == "RV_BACKFILL"

        if (!isRewardedInterstitial) {
            //Placement is not empty but also not matching defined placement constants
            return null
        }

        // The default gamePlacement is 1 for INTERSTITIAL and 3 for RV_BACKFILL. The same values
        // are restored after hide and display failure, and by resetInterpretedAdType.
        val gamePlacement =
            if (placement == "INTERSTITIAL") MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL else MediationConstants.AD_GAME_PLACEMENT_REWARDED

        val type =
            if (placement == "INTERSTITIAL") "interstitial" else "w2e"

        // The id is checked only after the placement, and the non-null assertion below relies on
        // isValidString returning false for null.
        if (!MediationUtil.isValidString(adUnitId)) {
            return null
        }

        return AdUnitIt(
            placement,
            1,
            gamePlacement,
            adUnitId!!,
            type,
            1
        )
    }

    //MaxInterstitial Fetch AdUnit Functions
    val nameToAdUnitMap: HashMap<String, AdUnitIt>
        get() = _maxController.maxPlatform.interstitialNameToAdUnitMap

    /**
     * These lookup and update helpers forward to the platform maps. This class keeps no copy of
     * its own, so every mutated AdUnitIt has to be written back through updateNameToAdUnitMap.
     */
    fun getAdUnitForName(name: String): AdUnitIt? {
        return _maxController.maxPlatform.getInterstitialAdUnitForName(name)
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.maxPlatform.getInterstitialAdUnitForAdUnitId(adUnitId)
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return _maxController.maxPlatform.getInterstitialNameForAdUnitId(adUnitId)
    }

    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitIt?) {
        _maxController.maxPlatform.updateInterstitialNameToAdUnitMap(name, adUnit)
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String?, name: String) {
        _maxController.maxPlatform.updateInterstitialAdUnitIdToNameMap(adUnitId, name)
    }

    private fun createInterstitialAdObj(adUnit: AdUnitIt?) {
        Logger.d("Mediation: Max:", "MaxInterstitials: createInterstitialAdObj: adUnit - $adUnit")

        if (adUnit == null) {
            return
        }

        _maxController.maxPlatform.interstitialCreateAdObj(adUnit)
    }

    //Max Mediation AdInfo
    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial loaded " + ad.adUnitId
        )

        // The platform returns the base AdUnit type. It is cast back to AdUnitIt to reach the
        // interstitial fields changed below.
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?
        if (adUnit == null) {
            //Return if ad unit is null
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdLoaded"
            )
            return
        }

        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: loaded placement name " + adUnit.name
        )

        // Loading counts as finished whatever the readiness result. Resetting the retry counter
        // makes the next failure start its backoff at 2 seconds again.
        adUnit.loadInProgress = false
        adUnit.resetRetryCount()

        // Revenue, network details and loaded are recorded only when the platform confirms
        // readiness. Otherwise isAvailable stays false, and this path starts no reload.
        if (_maxController.maxPlatform.interstitialIsReady(adUnit)) {
            //Interstitial is loaded
            adUnit.revenue = ad.revenue
            adUnit.loadedNetwork = ad.networkName
            adUnit.networkPlacement = ad.networkPlacement
            adUnit.creativeId = ad.adReviewCreativeId ?: ""
            adUnit.loaded = true
            adUnit.setLoadTimeStamp()
        }

        updateNameToAdUnitMap(adUnit.name, adUnit)
        // The decision maker is told in every case. The non-null assertion throws if it has not
        // been set up.
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdLoaded("INTERSTITIAL")
    }

    fun onAdDisplayedProperties(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial view property " + ad.placement
        )

        var adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?

        if (adUnit == null) {
            //Return if ad unit is null
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdDisplayed"
            )
            return
        }
        // Clearing loaded makes isAvailable return false, and lets the load started from
        // onAdHiddenProperties send a fresh request.
        adUnit.revenue = 0.0 //Set zero since ad is already displayed and not loaded

        adUnit.incViewCount()
        adUnit.loaded = false
        adUnit.setViewTimeStamp()

        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Holds only app-level effects: the view flag, the last show time, the decision maker and the
     * screen-after-pause marker. Ad-unit fields are handled in onAdDisplayedProperties.
     */
    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial view " + ad.placement)

        //Ad displayed
        AdmonMediation.instance.applicationData.setInterstitialView(true)

        //Interstitial shown
        AdmonMediation.instance.applicationData.setLastInterstitialShowTime()
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayed("INTERSTITIAL")
        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause = "IT"
    }

    fun onAdHiddenProperties(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial hidden property " + ad.placement
        )

        // Cleared before the lookup, so the playing flag resets even when the unit cannot be
        // found.
        isPlacementPlaying = false

        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?
        if (adUnit == null) {
            //Return if ad unit is null
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdHiddenProperties " + ad.placement
            )
            return
        }

        // The SDK-reported placement is preferred. An invalid one, for example an empty string,
        // falls back to the unit's own name.
        val placementName =
            if (MediationUtil.isValidString(ad.placement)) ad.placement else adUnit.name

        // Restores the default gamePlacement, undoing any override made through
        // setInterpretedAdType for the ad that was just shown.
        if (placementName == "INTERSTITIAL") {
            adUnit.gamePlacement = MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL
        } else if (placementName == "RV_BACKFILL") {
            adUnit.gamePlacement = MediationConstants.AD_GAME_PLACEMENT_REWARDED
        }

        // Resets every placement and writes the units back, then starts the next load. That load
        // proceeds because loaded was cleared on display.
        resetInterpretedAdType()
        load(placementName)
    }

    fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial hidden " + ad.placement)

        // Records the close time before the decision maker is told the ad was hidden.
        AdmonMediation.instance.applicationData.setLastInterstitialCloseTime()
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdHidden("INTERSTITIAL")
    }

    fun onAdClickedProperties(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial clicked property " + ad.placement
        )
    }

    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial clicked " + ad.placement)

        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdClicked("INTERSTITIAL")
    }

    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        Logger.d(
            "Mediation: Max:",
            "MaxInterstitials: Interstitial view failed property " + ad.placement
        )

        // Mirrors onAdHiddenProperties, but also clears loaded and revenue itself, since no
        // display callback cleared them for this ad.
        isPlacementPlaying = false

        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitIt?
        if (adUnit == null) {
            //Return if ad unit is null
            Logger.e(
                "Mediation: Max:",
                "MaxInterstitial: adUnit not present for interstitial in onAdDisplayedFailed"
            )
            return
        }
        adUnit.revenue = 0.0 //Set zero since ad is not loaded
        adUnit.loaded = false

        val placementName =
            if (MediationUtil.isValidString(ad.placement)) ad.placement else adUnit.name

        if (placementName == "INTERSTITIAL") {
            adUnit.gamePlacement = MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL
        } else if (placementName == "RV_BACKFILL") {
            adUnit.gamePlacement = MediationConstants.AD_GAME_PLACEMENT_REWARDED
        }

        updateNameToAdUnitMap(adUnit.name, adUnit)

        resetInterpretedAdType()
        // Requests a replacement right away. load returns early only if a request is already in
        // progress.
        load(placementName)
    }

    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial view failed " + ad.placement)

        // The error text passes straight to the decision maker with the fixed INTERSTITIAL type,
        // whatever the actual placement.
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("INTERSTITIAL", error)
    }

    //MaxInterstitialFailed
    fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
        Logger.d("Mediation: Max:", "MaxInterstitials: Interstitial load failed $adUnitId")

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
            "MaxInterstitials: load fail placement name " + adUnit.name
        )

        // The retry count rises before the delay is computed, so the first failure waits 2
        // seconds, not 1.
        adUnit.incRetryCount()
        adUnit.loadInProgress = false
        adUnit.loaded = false

        updateNameToAdUnitMap(adUnit.name, adUnit)

        //Schedule 1000 * 64 (64 sec max retry delay) (2^6)
        val scheduleTime = Math.min(6, adUnit.retryCount).toDouble()
        val delay = (1000.0 * 2.0.pow(scheduleTime)).toLong()

        //Schedule retry load after the backoff delay
        ExecutorUtil.scheduleTask({
            val additionalData: String =
                adUnit.adUnitId + "@" + (waterfallName ?: "")

            AdmonMediation.instance.mediation.trackAdWithAdUnit(
                adUnit,
                "retry",
                "" + adUnit.retryCount,
                "",
                additionalData
            )

            load(adUnit.name)
        }, delay, { exception -> Logger.e("Mediation: Max:", "Could not schedule retrying load", exception) })
    }

    /**
     * Restores the default gamePlacement for each placement. The loop returns at the first
     * placement with no unit, so a missing INTERSTITIAL unit also leaves RV_BACKFILL unreset.
     */
    fun resetInterpretedAdType() {
        for (placementName in placementNames) {
            val adUnit = getAdUnitForName(placementName) ?: return

            if (placementName == "INTERSTITIAL") {
                adUnit.gamePlacement = MediationConstants.AD_GAME_PLACEMENT_INTERSTITIAL
            } else if (placementName == "RV_BACKFILL") {
                adUnit.gamePlacement = MediationConstants.AD_GAME_PLACEMENT_REWARDED
            }

            updateNameToAdUnitMap(adUnit.name, adUnit)
        }
    }

    /**
     * Overrides the placement's gamePlacement until the next hide, display failure or
     * resetInterpretedAdType call. If the name has no unit, nothing happens.
     */
    fun setInterpretedAdType(placementName: String, gamePlacement: Int) {
        val adUnit = getAdUnitForName(placementName)

        if (adUnit == null) //Return
            return

        adUnit.gamePlacement = gamePlacement
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }
}

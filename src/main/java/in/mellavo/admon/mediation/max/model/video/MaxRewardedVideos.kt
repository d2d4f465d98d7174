/*
 * Runs two rewarded-video placements, VIDEO_1 and VIDEO_2, on top of the MAX platform held by the
 * controller: it builds ad units from configured ids, registers them in the platform's name and id
 * maps, loads and shows them, and reacts to the platform's lifecycle callbacks. All per-unit state
 * (loaded, loadInProgress, revenue, counters, timestamps) lives in AdUnitRv objects that are
 * written back with updateNameToAdUnitMap after each change. updateAdUnit is meant to fill the
 * maps before initialize, which then creates ad objects and starts loads; isAvailable and show
 * refuse until initialize has finished. Each callback is split into a Properties half that updates
 * unit state and a Logic half that tracks events and informs the decision maker. Failed loads
 * retry with exponential backoff.
 */
package `in`.mellavo.admon.mediation.max.model.video

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.min

class MaxRewardedVideos(private val _maxController: MaxController) : AdModelInterface {
    /**
     * Set true in show just before videoShow is called, and cleared by onAdHiddenProperties,
     * onAdDisplayFailedProperties or a refused videoShow.
     */
    var isPlacementPlaying = false
        private set
    /**
     * Iteration order here is the order initialize creates and loads units; VIDEO_2 is skipped
     * everywhere while reducedRewardedVideo is enabled.
     */
    private val placementNames: List<String> = listOf("VIDEO_1", "VIDEO_2")
    /**
     * Set only at the end of initialize, even if every placement was skipped; it gates isAvailable
     * and show but not load or reload.
     */
    private var isInitialized = false
    /**
     * Shared by both placements: onUserRewardedLogic sets it and onAdHiddenLogic reads it,
     * resetting it once a grant is tracked.
     */
    private var videoSeenCompletely = false
    
    /**
     * The platform ad object has to exist before videoLoad can run, so initialize and reload both
     * call this before load; a null unit is ignored.
     */
    private fun createRewardedVideoAdObj(adUnit: AdUnitRv?) {
       Logger.d("Mediation: Max:", "MaxRewardedVideos: createRewardedVideoAdObj: adUnit - $adUnit")
        adUnit ?: return
        _maxController.maxPlatform.videoCreateAdObj(adUnit)
    }

    /**
     * Returns null unless the name is one of the two placements and the id passes isValidString;
     * the !! on the id relies on that check having rejected null. The other constructor arguments
     * are fixed for every rewarded unit.
     */
    private fun createRewardedVideoAdUnit(name: String, adUnitId: String?): AdUnitRv? {
       Logger.d("Mediation: Max:", "MaxRewardedVideos: createRewardedVideoAdUnit: name - $name adUnitId - $adUnitId")
        if (!MediationUtil.isValidString(name)) return null
        if (!(name == "VIDEO_1" || name == "VIDEO_2")) return null
        if (!MediationUtil.isValidString(adUnitId)) return null
        return AdUnitRv(name,
            3,
            3, adUnitId!!,
            "w2e", 1)
    }

    private fun getAdUnitForName(placementName: String): AdUnitRv? {
        return _maxController.maxPlatform.getVideoAdUnitForName(placementName)
    }

    /**
     * Returns the base AdUnit type, so the callbacks below cast the result to AdUnitRv?.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.maxPlatform.getVideoAdUnitForAdUnitId(adUnitId)
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return _maxController.maxPlatform.getVideoNameForAdUnitId(adUnitId)
    }

    /**
     * Read from the platform on every access, so it reflects units registered by updateAdUnit or
     * initialize.
     */
    val nameToAdUnitMap: HashMap<String, AdUnitRv>
        get() = _maxController.maxPlatform.videoNameToAdUnitMap


    private fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        _maxController.maxPlatform.updateVideoAdUnitIdToNameMap(adUnitId, name)
    }

    /**
     * Called after every state change on a unit so the platform's map holds the updated object.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitRv?) {
        _maxController.maxPlatform.updateVideoNameToAdUnitMap(name, adUnit)
    }

    /**
     * The integration health check runs before the enable flag is tested, so it is recorded even
     * when rewarded video is disabled.
     */
    override fun initialize() {
        MediationHealth.checkIntegration("REWARDED",
            AdmonMediation.instance.admonConfig.mediationRewardedVideoEnabled())
        if (!AdmonMediation.instance.admonConfig.mediationRewardedVideoEnabled()) return

        Logger.d("Mediation: Max:", "MaxRewardedVideos: initialize")
        for (name in placementNames) {
            //Create & Add a default ad unit
            if (AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled && name == "VIDEO_2") continue
            // Normally the unit was already registered by updateAdUnit with a real id.
            var adUnit = getAdUnitForName(name)
            if (adUnit == null) {
                Logger.w("Mediation: Max:", "MaxRewardedVideos: adUnit not created till initialize")
                // With no id this fallback yields no unit, so the placement is tracked as a failed
                // init and skipped.
                adUnit = createRewardedVideoAdUnit(name, null)
                if (adUnit == null) {
                    Logger.w("Mediation: Max:",
                        "MaxRewardedVideos: Rewarded video initialization skipped $name")
                    AdmonMediation.instance.mediation.trackAd("w2e",
                        "w2e_init", "",
                        "fail", "", "")
                    continue
                }
                // Registered in both maps so that name lookups and the id-based callbacks can find
                // it.
                updateNameToAdUnitMap(adUnit.name, adUnit)
                updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
            }
            createRewardedVideoAdObj(adUnit)
            load(adUnit.name)
        }

        // Success is tracked once after the loop, even if one placement was skipped above.
        AdmonMediation.instance.mediation.trackAd("w2e",
            "w2e_init", "",
            "success", "", "")
        MediationHealth.checkInitialization("REWARDED")

        isInitialized = true
    }

    /**
     * Requires both the unit's own loaded flag and the platform's readiness check; VIDEO_2 is
     * always unavailable while reducedRewardedVideo is on.
     */
    override fun isAvailable(placementName: String): Boolean {
       Logger.d("Mediation: Max:", "MaxRewardedVideos: isAvailable: placement - $placementName")
        if (!isInitialized) return false
        if (AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled && placementName == "VIDEO_2") return false
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in isAvailable")
            return false
        }
        return adUnit.loaded && _maxController.maxPlatform.videoIsReady(adUnit)
    }

    /**
     * Skipped while a request is in flight so it is not destroyed mid-load; otherwise a loaded ad
     * is discarded and requested anew. Clearing loaded is what keeps load from returning early.
     */
    override fun reload(placementName: String) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: reload - $placementName")
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in reload")
            return
        }
        if (adUnit.loadInProgress) {
            return
        }

        _maxController.maxPlatform.videoDestroy(adUnit)

        adUnit.revenue = 0.0
        adUnit.loaded = false

        updateNameToAdUnitMap(adUnit.name, adUnit)
        createRewardedVideoAdObj(adUnit)
        load(placementName)
    }

    /**
     * Returns true without a new request when one is already running or an ad is loaded, so
     * repeated calls from callbacks and retries do not stack requests.
     */
    override fun load(placementName: String): Boolean {
       Logger.d("Mediation: Max:", "MaxRewardedVideos: load: placement - $placementName")
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in load $placementName")
            return false
        }
        if (adUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video load already in progress")
            return true
        }
        if (adUnit.loaded) {
            Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video loaded already")
            return true
        }

        Logger.d("Mediation: Max:", "MaxRewardedVideos: Calling to load rewarded video")
        // loadInProgress is set before videoLoad; onAdLoaded, onAdLoadFailed or a refused request
        // clears it.
        adUnit.incRequestCount()
        adUnit.loadInProgress = true
        adUnit.setRequestTimeStamp()
        updateNameToAdUnitMap(adUnit.name, adUnit)

        // UID tokens are pushed to the networks before each request.
        AdmonMediation.instance.featureController.getUIDIntegration().setUidTokenToNetworks()

        // Load a reward video ad
        val ret = _maxController.maxPlatform.videoLoad(adUnit, _maxController.maxAmazon.isRewardedVideoEligible)

        if (ret) {
            // Track the request
            val retryStatus = if (adUnit.retryCount > 1) "retry" else "fresh"
            val placement = "$retryStatus@${adUnit.cpmCeil}@${adUnit.cpmFloor}"
            val tagInfo = "${adUnit.adUnitId}@@@${adUnit.requestCount}"

            AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "request",
                adUnit.adTimeSinceView.toString(), placement, tagInfo)
        } else {
            adUnit.loadInProgress = false
            updateNameToAdUnitMap(adUnit.name, adUnit)
        }

        return ret
    }

    /**
     * Only logs; the reward state is handled in onUserRewardedLogic.
     */
    fun onUserRewardedProperties(ad: MaxAdInfo) {
       Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video rewarded property " + ad.placement)
    }

    /**
     * Looks the unit up through the controller rather than this class's map. If the unit is
     * missing it returns before setting videoSeenCompletely, so the hide that follows can grant
     * only on elapsed time.
     */
    fun onUserRewardedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video rewarded " + ad.placement)

        val adUnit = _maxController.getAdUnitForAdUnitId(ad.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onUserRewarded. AdUnitId - " + ad.adUnitId)
            return
        }

        Logger.d("Mediation: Max:", "MaxController: Ad video rewarded - " + adUnit.name)

        // Fields are joined with '@': ad unit id, ad placement, waterfall name (empty if null),
        // retry count and game view request count.
        val placement = "${adUnit.adUnitId}@${ad.placement}@${ad.waterfallName ?: ""}@${adUnit.retryCount}@${adUnit.gameViewRequestCount}"

        AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "grant_approved",
            "", ad.networkName, placement)

        videoSeenCompletely = true
    }

    fun onAdClickedProperties(ad: MaxAdInfo) {
       Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video clicked property " + ad.placement)
    }

    /**
     * Forwards the click to the decision maker; the !! throws if no decision maker has been set.
     */
    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video clicked " + ad.placement)
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.onAdClicked("REWARDED")

    }

    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video view " + ad.adUnitId)

        // With both rvCaching flags on, showing any placement other than VIDEO_1 reloads VIDEO_1.
        if (AdmonMediation.instance.featureController.rvCaching.isFeatureEnabled && AdmonMediation.instance.featureController.rvCaching.rvReloadSwitch) {
            if (ad.placement != "VIDEO_1") { reload("VIDEO_1") }
        }
        AdmonMediation.instance.applicationData.setRewardedVideoView(true)

        val mediationDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        mediationDecisionMaker.onAdDisplayed("REWARDED")

        val lis = AdmonMediation.instance.featureListeners
        // Listeners, when set, receive grantApprovedData as a string on every display.
        lis?.rvAfterRewardData(AdmonMediation.instance.featureController.grantApprovedData.toString())

        AdmonMediation.instance.mediation.mediationData.screenAfterAppPause = "RV"
    }

    /**
     * A displayed ad is used up, so loaded and revenue are cleared here, along with updating the
     * view count and view timestamp.
     */
    fun onAdDisplayedProperties(ad: MaxAdInfo) {
       Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video view property " + ad.adUnitId)
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitRv?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in onAdDisplayed")
            return
        }
        Logger.d("Mediation: Max:", "MaxRewardedVideos: view placement name " + adUnit.name)
        adUnit.revenue = 0.0
        adUnit.incViewCount()
        adUnit.loaded = false
        adUnit.setViewTimeStamp()

        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * timeElapsed is adTimeSinceView, the seconds since the view. For example 10 with the
     * video seen completely grants; 10 without it does not; 16 grants either way; 3 with it seen
     * completely grants only if mediationAdType is 1.
     */
    fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video hidden " + ad.placement)

        val adUnit = _maxController.getAdUnitForAdUnitId(ad.adUnitId)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in onAdHidden")
            return
        }
        val timeElapsed = adUnit.adTimeSinceView

        // grant if seen completely and viewed for at least 5 secs,
        // or viewed for more than 15 secs,
        // or seen completely with mediation ad type 1
        var grant = false
        if ((videoSeenCompletely && timeElapsed >= 5) || timeElapsed > 15) {
            grant = true
        } else if (videoSeenCompletely && adUnit.mediationAdType == MediationConstants.AD_TYPE_INTERSTITIAL) {
            grant = true
        }

        // Uses the same format as the grant_approved event.
        var placement = "${adUnit.adUnitId}@${ad.placement}@${ad.waterfallName ?: ""}@${adUnit.retryCount}@${adUnit.gameViewRequestCount}"
        if (grant) {
            AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit,
                "grant", "", ad.networkName, placement)
            videoSeenCompletely = false
        }

        // video_completed is tracked on every hide, granted or not, and uses requestCount where
        // the grant event uses retryCount.
        placement = "${adUnit.adUnitId}@${ad.placement}@${ad.waterfallName ?: ""}@${adUnit.requestCount}@${adUnit.gameViewRequestCount}"

        AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "video_completed",
            "", ad.networkName, placement)
        AdmonMediation.instance.applicationData.setLastRewardedVideoCloseTime()

        val mediationDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        // The decision maker is told whether the reward was granted.
        mediationDecisionMaker.onAdHidden("REWARDED", grant)
    }

    /**
     * Resets every unit's gamePlacement and then requests the next ad. It uses the placement
     * reported by the ad, or the unit's own name when that is not a valid string; load returns
     * false for names it cannot find.
     */
    fun onAdHiddenProperties(ad: MaxAdInfo) {
       Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video hidden property " + ad.placement)
        isPlacementPlaying = false
        resetInterpretedAdType()

        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitRv?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in onAdHiddenProperties " + ad.placement)
            return
        }
        val placement = ad.placement
        if (!MediationUtil.isValidString(placement)) {
            load(adUnit.name)
        } else {
            load(placement)
        }
    }

    /**
     * Only forwards the error; the state reset happens in onAdDisplayFailedProperties.
     */
    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video view failed " + ad.placement)

        val mediationDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        mediationDecisionMaker.onAdDisplayFailed("REWARDED", error)
    }

    /**
     * No display callback ran to clear loaded and revenue, so they are cleared here before a new
     * load is requested in the same way as after a hide.
     */
    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
       Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video view failed property " + ad.placement)
        isPlacementPlaying = false
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitRv?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in onAdDisplayedFailed")
            return
        }

        adUnit.revenue = 0.0
        adUnit.loaded = false

        updateNameToAdUnitMap(adUnit.name, adUnit)

        resetInterpretedAdType()

        val placement = ad.placement
        if (!MediationUtil.isValidString(placement)) {
            load(adUnit.name)
        } else {
            load(placement)
        }
    }

    /**
     * loadInProgress and the retry count are reset on every load callback. The ad's revenue,
     * network and creative are copied, and loaded is set, only if the platform confirms readiness.
     * Otherwise the unit stays unloaded and the next load call requests again. The decision maker
     * is notified either way.
     */
    fun onAdLoaded(ad: MaxAdInfo) {
       Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video loaded " + ad.adUnitId)
        val adUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitRv?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in onAdLoaded")
            return
        }

        Logger.d("Mediation: Max:", "MaxRewardedVideos: loaded placement name " + adUnit.name)

        adUnit.loadInProgress = false
        adUnit.resetRetryCount()

        if (_maxController.maxPlatform.videoIsReady(adUnit)) {
            adUnit.revenue = ad.revenue
            adUnit.loadedNetwork = ad.networkName
            adUnit.networkPlacement = ad.networkPlacement
            adUnit.creativeId = ad.adReviewCreativeId ?: ""

            adUnit.loaded = true
            adUnit.setLoadTimeStamp()
        }

        updateNameToAdUnitMap(adUnit.name, adUnit)

        val mediationDecisionMaker =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!
        mediationDecisionMaker.onAdLoaded("REWARDED")

    }

    /**
     * Backoff is 1000 * 2^min(6, retryCount) ms after the increment, for example 2000 ms at
     * retryCount 1, 8000 ms at 3, and a cap of 64000 ms from 6 on. If scheduling fails it is only
     * logged and no retry follows.
     */
    fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video load failed $adUnitId")
        val adUnit = getAdUnitForAdUnitId(adUnitId) as AdUnitRv?
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in onAdLoadFailed")
            return
        }

        Logger.d("Mediation: Max:", "MaxRewardedVideos: load fail placement name " + adUnit.name)

        adUnit.incRetryCount()

        adUnit.loadInProgress = false
        adUnit.loaded = false

        updateNameToAdUnitMap(adUnit.name, adUnit)

        val delayInMs = (1000 * Math.pow(2.0, min(6, adUnit.retryCount)
            .toDouble())).toLong()

        ExecutorUtil.scheduleTask({
            // A null waterfallName is sent as an empty string, as in the grant events.
            val placement = "${adUnit.adUnitId}@${waterfallName ?: ""}"
            AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "retry",
                "" + adUnit.retryCount, "", placement)

            load(adUnit.name)
        }, delayInMs) { exc -> Logger.e("Mediation: Max:", "Could not schedule retrying load", exc) }
    }

    /**
     * The first checks repeat inside isAvailable; this check runs first so that a missing unit is
     * logged before availability is tested.
     */
    override fun show(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: show: placement - $placementName")
        if (!isInitialized) return false
        if (AdmonMediation.instance.featureController.reducedRewardedVideo.isFeatureEnabled && placementName == "VIDEO_2") return false
        val adUnit = getAdUnitForName(placementName)
        if (adUnit == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in load $placementName")
            return false
        }

        if (isAvailable(placementName)) {
            isPlacementPlaying = true
            val ret = _maxController.maxPlatform.videoShow(adUnit)
            if (ret) {
                // view_request is tracked only when videoShow succeeds; otherwise request_fail is
                // tracked.
                val tagInfo = "${adUnit.adUnitId}@@@${adUnit.requestCount}@${adUnit.gameViewRequestCount}"
                AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "view_request", "", "", tagInfo)
            } else {
                isPlacementPlaying = false
                AdmonMediation.instance.mediation.trackAdWithAdUnit(adUnit, "request_fail", "", "", "")
            }

            return ret
        } else {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: ad is not ready to show $placementName")
            return false
        }
    }

    /**
     * Rewarded videos are never hidden on request; this always returns false.
     */
    override fun hide(): Boolean {
        return false
    }

    /**
     * Puts gamePlacement back to 3 on every registered unit, undoing any value set through
     * setInterpretedAdType.
     */
    fun resetInterpretedAdType() {
        for ((_, adUnit) in nameToAdUnitMap) {
            if (adUnit != null) {
                adUnit.gamePlacement = MediationConstants.AD_GAME_PLACEMENT_REWARDED
                updateNameToAdUnitMap(adUnit.name, adUnit)
            }
        }
    }

    /**
     * Unknown placement names are ignored.
     */
    fun setInterpretedAdType(placementName: String, interpretedAdType: Int) {
        val adUnit = getAdUnitForName(placementName) ?: return
        adUnit.gamePlacement = interpretedAdType
        updateNameToAdUnitMap(adUnit.name, adUnit)
    }

    /**
     * Does nothing when rewarded video is disabled in config.
     */
    override fun updateAdUnit(placementName: String, adUnitIds: List<String>) {
        if (!AdmonMediation.instance.admonConfig.mediationRewardedVideoEnabled()) return

        val extractedAdUnitId: String
        // VIDEO_1 takes the first id and VIDEO_2 the second; with ids ["a"], VIDEO_2 gets an empty
        // id, as does any other name.
        if (placementName == "VIDEO_1" &&  !adUnitIds.isEmpty()) {
            extractedAdUnitId = adUnitIds[0]
        } else if (placementName == "VIDEO_2" && adUnitIds.size >= 2) {
            extractedAdUnitId = adUnitIds[1]
        } else {
            extractedAdUnitId = ""
        }

        // The health check receives the extracted id even when it is empty.
        MediationHealth.checkAdUnitsComputed(placementName, extractedAdUnitId)

       Logger.d("Mediation: Max:", "MaxRewardedVideos: updateAdUnit $extractedAdUnitId")
        // A new unit object replaces whatever was registered under this name, so state held on an
        // earlier unit is not carried over.
        val adUnit: AdUnitRv? = createRewardedVideoAdUnit(placementName, extractedAdUnitId)
        if (adUnit == null) {
            Logger.w("Mediation: Max:", "MaxRewardedVideos: Rewarded video could not assign ad unit Id")
            return
        }
        updateNameToAdUnitMap(adUnit.name, adUnit)
        updateAdUnitIdToNameMap(adUnit.adUnitId, adUnit.name)
    }
}

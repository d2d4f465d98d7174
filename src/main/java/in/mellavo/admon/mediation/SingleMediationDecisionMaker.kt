/*
 * Turns ad lifecycle events into app-level listener callbacks and per-ad-unit bookkeeping. It uses
 * one MaxController for the main placements, and OdeeoAds or EvtaVioAds for audio units.
 * Callbacks keyed by a placement string, such as onAdClicked(String), look only at the placement
 * and call AdmonMediation.instance.mediationListeners. Callbacks keyed by source and name look the
 * AdUnit up by name, update its loaded, revenue, timestamp and count fields, and report to
 * unifiedTracking on a task started by ExecutorUtil.launchState. Ad units are searched by name
 * across the MAX controller and the two lazily created audio models, in that order, and a hidden
 * audio unit is re-requested at once through sendRequestForAdUnit.
 */
package `in`.mellavo.admon.mediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.adTypeModels.AudioAdRewardedModel
import `in`.mellavo.admon.multiMediation.adTypeModels.AudioAdSkippableModel
import `in`.mellavo.admon.multiMediation.audio.evtaVioAds.EvtaVioAds
import `in`.mellavo.admon.multiMediation.audio.odeeo.OdeeoAds
import `in`.mellavo.admon.multiMediation.placementController.audioController.AudioCachingController
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

/**
 * Implements MediationDecisionMaker by dispatching on integer mediation source codes and placement
 * strings; every MAX-backed call first checks maxMediationRunning, so with no controller it falls
 * back to false, an empty list or no action.
 */
class SingleMediationDecisionMaker : MediationDecisionMaker {
    /**
     * Created once in init; it would stay null only if maxMediationEnabled returned false, which
     * it never does.
     */
    var maxController: MaxController? = null

    /**
     * Single audio mediation ads
     */
    private var audioAdSkippableModel: AudioAdSkippableModel? = null
    /**
     * Created on the first call to getAudioAdRewardedModel and kept for the life of this object.
     */
    private var audioAdRewardedModel: AudioAdRewardedModel? = null
    /**
     * Built lazily with this object as its argument, so the controller holds a reference back to
     * this decision maker.
     */
    private var audioCachingController: AudioCachingController? = null

    /**
     * Because maxMediationEnabled always returns true, every instance starts with its own
     * MaxController.
     */
    init {
        if (maxMediationEnabled()) {
            maxController = MaxController()
        }
    }

    /**
     * Maps a placement string to the matching click listener; a string that matches no branch, or
     * a null mediationListeners, makes the call do nothing.
     */
    fun onAdClicked(adPlacement: String) {
        when (adPlacement) {
            "INTERSTITIAL" ->
                AdmonMediation.instance.mediationListeners?.onInterstitialAdClicked()

            "REWARDED" ->
                AdmonMediation.instance.mediationListeners?.onRewardedVideoAdClicked()

            "BANNER" ->
                AdmonMediation.instance.mediationListeners?.onBannerAdClicked()

            "MID_INTERSTITIAL" ->
                AdmonMediation.instance.mediationListeners?.onMidPuzzleAdClicked()

            "SCREEN_TRANSITION" ->
                AdmonMediation.instance.mediationListeners?.onScreenTransitionAdClicked()

            "APP_OPEN" ->
                AdmonMediation.instance.mediationListeners?.onAppOpenAdClicked()
        }
    }

    /**
     * Passes the error text unchanged to the listener for the same placement; unknown placements
     * are ignored.
     */
    fun onAdDisplayFailed(adPlacement: String, error: String) {
        when (adPlacement) {
            "INTERSTITIAL" ->
                AdmonMediation.instance.mediationListeners?.onInterstitialAdDisplayFailed(error)

            "REWARDED" ->
                AdmonMediation.instance.mediationListeners?.onRewardedVideoAdDisplayFailed(error)

            "BANNER" ->
                AdmonMediation.instance.mediationListeners?.onBannerAdDisplayFailed(error)

            "MID_INTERSTITIAL" ->
                AdmonMediation.instance.mediationListeners?.onMidPuzzleAdDisplayFailed(error)

            "SCREEN_TRANSITION" ->
                AdmonMediation.instance.mediationListeners?.onScreenTransitionAdDisplayFailed(error)

            "APP_OPEN" ->
                AdmonMediation.instance.mediationListeners?.onAppOpenAdDisplayFailed(error)
        }
    }

    /**
     * Unlike the click and display-failed paths there is no "BANNER" branch here, so a banner
     * display reaches no listener.
     */
    fun onAdDisplayed(adPlacement: String) {
        when (adPlacement) {
            "INTERSTITIAL" ->
                AdmonMediation.instance.mediationListeners?.onInterstitialAdDisplayed()

            "REWARDED" ->
                AdmonMediation.instance.mediationListeners?.onRewardedVideoAdDisplayed()

            "MID_INTERSTITIAL" ->
                AdmonMediation.instance.mediationListeners?.onMidPuzzleAdDisplayed()

            "SCREEN_TRANSITION" ->
                AdmonMediation.instance.mediationListeners?.onScreenTransitionAdDisplayed()

            "APP_OPEN" ->
                AdmonMediation.instance.mediationListeners?.onAppOpenAdDisplayed()
        }
    }

    /**
     * shouldUnmuteAudioDueToAdClose is forwarded only on the rewarded path; the other placements
     * ignore it.
     */
    fun onAdHidden(
        adPlacement: String,
        shouldUnmuteAudioDueToAdClose: Boolean = false
    ) {
        when (adPlacement) {
            "INTERSTITIAL" ->
                AdmonMediation.instance.mediationListeners?.onInterstitialAdHidden()

            "REWARDED" -> {
                // Asks the rewarded video feature controller for the reward status at close time
                // and hands that result to the listener together with the unmute flag.
                val rewardStatus =
                    AdmonMediation.instance.featureController.rewardedVideoFeatureController
                        .onRewardedVideoCompleted(false)
                AdmonMediation.instance.mediationListeners?.onRewardedVideoAdHidden(
                    shouldUnmuteAudioDueToAdClose,
                    rewardStatus
                )
            }

            "MID_INTERSTITIAL" ->
                AdmonMediation.instance.mediationListeners?.onMidPuzzleAdHidden()

            "SCREEN_TRANSITION" -> {
                val screenTransitionAds = AdmonMediation.instance.featureController.screenTransitionAds
                var creditedValue = 0
                // Credit is granted only when all three conditions hold; for example eligibility
                // true, reward flow on and rewardValue 5 credits 5, while rewardValue 0 or either
                // flag false credits 0.
                if (
                    screenTransitionAds.featureEligibility &&
                    screenTransitionAds.rewardFlowSwitch &&
                    screenTransitionAds.rewardValue > 0
                ) {
                    creditedValue = screenTransitionAds.rewardValue
                }
                AdmonMediation.instance.mediationListeners?.onScreenTransitionAdHidden(
                    creditedValue
                )
            }

            "APP_OPEN" ->
                AdmonMediation.instance.mediationListeners?.onAppOpenAdHidden()
        }
    }

    /**
     * A load of one type settles that type as available and asks the mediation about the other
     * type, so both flags are reported together; for example an interstitial load reports (true,
     * whatever isRewardedVideoAvailable yields to the callback).
     */
    fun onAdLoaded(adPlacement: String) {
        when (adPlacement) {
            "INTERSTITIAL" -> AdmonMediation.instance.mediation.isRewardedVideoAvailable { available ->
                AdmonMediation.instance.mediationListeners?.onAdAvailabilityChanged(
                    true,
                    available
                )
            }

            "REWARDED" -> AdmonMediation.instance.mediation.isInterstitialAvailable { available ->
                AdmonMediation.instance.mediationListeners?.onAdAvailabilityChanged(
                    available,
                    true
                )
            }

            "BANNER" ->
                AdmonMediation.instance.mediationListeners?.onBannerAdLoaded()
        }
    }

    /**
     * Always true, so MAX support is on in every instance.
     */
    private fun maxMediationEnabled(): Boolean {
        return true
    }

    /**
     * Guard used before every maxController access; the !! calls below rely on it having returned
     * true.
     */
    private fun maxMediationRunning(): Boolean {
        return maxMediationEnabled() && maxController != null
    }

    /**
     * Single audio mediation controller methods
     */

    override fun initMediation(mediationSource: Int): Boolean {
        // Only sources 2 and 7 have an audio SDK to start; any other code returns false without
        // initializing anything.
        return when (mediationSource) {
            2 -> OdeeoAds.initialize()

            7 -> EvtaVioAds.initialize()

            else -> false
        }
    }

    override fun getInitStatusOfSource(mediationSource: Int): Boolean {
        return when (mediationSource) {
            2 -> OdeeoAds.getIsSdkInitialized()

            7 -> EvtaVioAds.getIsSdkInitialized()

            // Source 1 counts as initialized only when the controller exists and reports its SDK
            // started; a null controller makes the safe call compare null with true, giving false.
            1 -> {
                if (maxMediationRunning() && maxController?.isSdkInitialized() == true) {
                    true
                } else {
                    false
                }
            }

            else -> false
        }
    }

    /**
     * Looks only in the MAX controller, so an audio ad unit id is not found here and gives null.
     */
    override fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        var au: AdUnit? = null
        if (maxMediationRunning()) {
            au = maxController!!.getAdUnitForAdUnitId(adUnitId)
        }

        return au
    }

    /**
     * Search order is MAX controller, then rewarded audio model, then skippable audio model, and
     * the first match wins, so a name held in more than one place resolves to the earliest.
     * Calling this creates the audio models if they do not exist yet.
     */
    override fun getAdUnitForAdUnitName(name: String): AdUnit? {
        var au: AdUnit? = null
        if (maxMediationRunning()) au = maxController!!.getAdUnitForName(name)
        if (au == null) au = getAudioAdRewardedModel().getAdUnitForName(name)
        if (au == null) au = getAudioAdSkippableModel().getAdUnitForName(name)

        return au
    }

    /**
     * Created on first use and reused afterwards; the !! holds because the field was just set when
     * it was null.
     */
    override fun getAudioAdSkippableModel(): AudioAdSkippableModel {
        if (audioAdSkippableModel == null) {
            audioAdSkippableModel = AudioAdSkippableModel()
        }
        return audioAdSkippableModel!!
    }

    override fun getAudioAdRewardedModel(): AudioAdRewardedModel {
        if (audioAdRewardedModel == null) {
            audioAdRewardedModel = AudioAdRewardedModel()
        }
        return audioAdRewardedModel!!
    }

    /**
     * Returns the cached controller, building it on the first call.
     */
    override fun getAudioCachingController(): AudioCachingController? {
        if (audioCachingController == null) {
            audioCachingController = AudioCachingController(this)
        }
        return audioCachingController
    }

    /**
     * Initialization runs through ExecutorUtil.launchState and the second lambda logs any error it
     * reports, so the caller neither waits for nor sees the result.
     */
    override fun initAudioCachingController() {
        ExecutorUtil.launchState(
            {
                getAudioCachingController()?.initialize()
            },
            { e -> Logger.e(TAG, "SingleMediationDecisionMaker: initAudioCachingController: launchState error", e) }
        )
    }

    /**
     * Only source 6 is served, by the audio caching controller; every other source returns false.
     */
    override suspend fun showAnyAdAvailable(mediationSource: Int) : Boolean{
        Logger.d(TAG, "SingleMediationDecisionMaker: showAnyAdAvailable: $mediationSource")

        return when (mediationSource) {
            // Source served by the audio caching controller
            6 -> {
                // The elvis operator turns a null controller result into false.
                getAudioCachingController()?.showAnyAdAvailable() ?: false;
            }
            else -> return false
        }
    }

    /**
     * Returns true at once for a unit already loaded, without sending a request; returns false
     * when the name is unknown or the source is neither 7 nor 2.
     */
    override suspend fun sendRequestForAdUnit(adUnitName: String, requestType: String): Boolean {
        Logger.d("Mediation:", "sending load call to adUnit $adUnitName")

        var adUnit = getAdUnitForAdUnitName(adUnitName)
        var success = false
        if(adUnit == null){
            return false
        }
        if (adUnit.loaded) {
            Logger.d("Mediation:", "$adUnitName adUnit already loaded, returning ")
            return true
        }
        // Only sources 7 and 2 send a request; other sources leave success false, so no tracking
        // or state change follows.
        when (adUnit.mediationSource) {

            7 -> {
                success = EvtaVioAds.requestAdUnit(adUnit)
            }

            2 -> {
                success = OdeeoAds.requestAdUnit(adUnit)
            }

            else -> {}
        }

        // Bookkeeping runs only after the source call reported success, so a failed request leaves
        // the unit's fields as they were.
        if (success) {
            adUnit.updateDataBeforeRequest(requestType)
            AdmonMediation.instance.featureController.unifiedTracking.requestTracking(
                adUnit,
                requestType
            )

            // The unit is marked not loaded with zero revenue until onAdLoaded fills these in from
            // the load callback.
            adUnit.loaded = false
            adUnit.revenue = 0.0
            // A retry leaves the earlier request timestamp in place; every other request type
            // stamps a new one.
            if (requestType != "retry_request") adUnit.setRequestTimeStamp()
        }
        return success;
    }

    /**
     * Pause and resume go only to the MAX controller; the audio sources are not notified here.
     */
    override fun onAppPause() {
        if (maxMediationRunning()) maxController!!.onAppPause()
    }

    override fun onAppResume() {
        if (maxMediationRunning()) maxController!!.onAppResume()
    }

    /**
     * Tracking is told of the initialization first, then both audio models are notified of the
     * source inside launchState.
     */
    override fun onMediationSdkInitialized(mediationSource: Int) {
        Logger.d(TAG, "SingleMediationDecisionMaker: onMediationSdkInitialized. mediationSource: $mediationSource")

        AdmonMediation.instance.featureController.unifiedTracking.initCallback();

        ExecutorUtil.launchState(
            {
                getAudioAdRewardedModel().onSdkInitialized(mediationSource);
                getAudioAdSkippableModel().onSdkInitialized(mediationSource);
            },
            { e ->  Logger.e(TAG, "SingleMediationDecisionMaker: onMediationSdkInitialized: launchState error", e)}
        )
    }

    /**
     * Each source-and-name callback below follows the same shape: log, look up the unit by name,
     * return from the lambda if it is unknown, then update state and tracking inside launchState.
     */
    override fun onAdLoaded(mediationSource: Int, adUnitName: String, revenue: Double) {
        ExecutorUtil.launchState(
            {
                Logger.d(
                    TAG,
                    "SingleMediationDecisionMaker: onAdLoaded. mediationSource: $mediationSource adUnitName: $adUnitName revenue: $revenue"
                )
                val adUnit = getAdUnitForAdUnitName(adUnitName)

                if (adUnit == null) return@launchState

                // Revenue and the loaded flag are set before loadTracking, so the tracker sees the
                // new state; the retry count is reset only after a successful load.
                adUnit.revenue = revenue
                adUnit.loadInProgress = false
                adUnit.loaded = true
                AdmonMediation.instance.featureController.unifiedTracking.loadTracking(adUnit)

                adUnit.setLoadTimeStamp()
                adUnit.resetRetryCount()
            },
            { e ->  Logger.e(TAG, "SingleMediationDecisionMaker: onAdLoaded: launchState error", e )}
        )
    }

    /**
     * Records the view with the revenue passed in, then stamps the view time and increments the
     * view count.
     */
    override fun onAdDisplayed(mediationSource: Int, adUnitName: String, revenue: Double) {
        ExecutorUtil.launchState(
            {
                Logger.d(
                    TAG,
                    "SingleMediationDecisionMaker: onAdDisplayed. mediationSource: $mediationSource adUnitName: $adUnitName revenue: $revenue"
                )
                val adUnit = getAdUnitForAdUnitName(adUnitName)
                if (adUnit == null) return@launchState

                AdmonMediation.instance.featureController.unifiedTracking.viewTracking(adUnit, revenue, -1L);

                adUnit.setViewTimeStamp()
                adUnit.incViewCount()
            },
            { e ->  Logger.e(TAG, "SingleMediationDecisionMaker: onAdDisplayed: launchState error", e )}
        )
    }

    /**
     * Stamps the click time before clickTracking runs, so the stamp is already on the unit when
     * tracking reads it.
     */
    override fun onAdClicked(mediationSource: Int, adUnitName: String) {
        ExecutorUtil.launchState(
            {
                Logger.d(TAG, "SingleMediationDecisionMaker: onAdClicked. mediationSource: $mediationSource adUnitName: $adUnitName")
                val adUnit = getAdUnitForAdUnitName(adUnitName)

                if (adUnit == null) return@launchState

                adUnit.setClickTimeStamp()
                AdmonMediation.instance.featureController.unifiedTracking.clickTracking(adUnit);
            },
            { e ->  Logger.e(TAG, "SingleMediationDecisionMaker: onAdClicked: launchState error", e )}
        )
    }

    /**
     * The close time is stamped and the force-close result is read before closeTracking, which
     * receives both.
     */
    override fun onAdHidden(mediationSource: Int, adUnitName: String) {
        ExecutorUtil.launchState(
            {
                Logger.d(TAG, "SingleMediationDecisionMaker: onAdHidden. mediationSource: $mediationSource adUnitName: $adUnitName")
                val adUnit = getAdUnitForAdUnitName(adUnitName)
                if (adUnit == null) return@launchState

                adUnit.setCloseTimeStamp()
                val isForceClose = AdmonMediation.instance.featureController.forceClose.didForceCloseAd();
                AdmonMediation.instance.featureController.unifiedTracking.closeTracking(adUnit, isForceClose);

                // Clears the game placement set by checkAndShowAd, then re-requests the same unit
                // with request type "view" so a fresh ad is loaded after each close.
                adUnit.resetGamePlacement();
                val audioCachingActualAdUnitName = adUnit.name
                sendRequestForAdUnit(audioCachingActualAdUnitName, "view");
            },
            { e -> Logger.e(TAG, "SingleMediationDecisionMaker: onAdHidden: launchState error", e)}
        )
    }

    /**
     * A failed load clears the in-progress and loaded flags and increments the request count; no
     * new request is sent from here.
     */
    override fun onAdLoadFailed(mediationSource: Int, adUnitName: String, error: String) {
        ExecutorUtil.launchState(
            {
                Logger.d(
                    TAG,
                    "SingleMediationDecisionMaker: onAdLoadFailed. mediationSource: $mediationSource adUnitName: $adUnitName error: $error"
                )
                val adUnit = getAdUnitForAdUnitName(adUnitName)
                if (adUnit == null) return@launchState

                AdmonMediation.instance.featureController.unifiedTracking.loadFail(adUnit, error);

                adUnit.loadInProgress = false
                adUnit.loaded = false
                adUnit.incRequestCount()
            },
            { e -> Logger.e(TAG, "SingleMediationDecisionMaker: onAdLoadFailed: launchState error", e) }
        )
    }

    /**
     * Only tracking is updated; the unit's loaded and revenue fields stay as they were.
     */
    override fun onAdDisplayFailed(mediationSource: Int, adUnitName: String, reason: String) {
        ExecutorUtil.launchState(
            {
                Logger.d(TAG, "SingleMediationDecisionMaker: onAdDisplayFailed. mediationSource: $mediationSource adUnitName: $adUnitName reason: $reason")
                val adUnit = getAdUnitForAdUnitName(adUnitName)
                if (adUnit == null) return@launchState

                AdmonMediation.instance.featureController.unifiedTracking.viewFailTracking(adUnit, reason);
            },
            { e ->  Logger.e(TAG, "SingleMediationDecisionMaker: onAdDisplayFailed: launchState error", e )}
        )
    }

    /**
     * The revenue-received timestamp is always recorded for a known unit, but the listener is
     * called only when isRevenueNonEncrypted is true.
     */
    override fun onRevenuePaid(
        mediationSource: Int,
        adUnitName: String,
        adRevenue: Double,
        isRevenueNonEncrypted: Boolean,
        revenueData: String,
        customAdapterNetwork: String,
        adLabel: String,
        networkName: String
    ) {
        ExecutorUtil.launchState(
            {
                Logger.d(
                    TAG,
                    "SingleMediationDecisionMaker: onRevenuePaid. mediationSource: $mediationSource adUnitName: $adUnitName adRevenue: $adRevenue"
                )
                val adUnit = getAdUnitForAdUnitName(adUnitName)
                if (adUnit == null) return@launchState

                adUnit.setRevenueReceivedTimeStamp()

                if (isRevenueNonEncrypted) {
                    // Name, id, network and placement come from the stored unit, and the revenue
                    // is passed as its Double string form, for example 0.0125 becomes "0.0125".
                    AdmonMediation.instance.mediationListeners?.onAdRevenuePaid(
                        adUnit.name,
                        adUnit.adUnitId,
                        adUnit.loadedNetwork,
                        adUnit.networkPlacement,
                        adRevenue.toString(),
                        adLabel,
                        mediationSource)
                }
            },
            { e ->  Logger.e(TAG, "SingleMediationDecisionMaker: onRevenuePaid: launchState error", e )}
        )
    }

    /**
     * Returns false for an unknown name or a source other than 7 or 2; otherwise returns the
     * result of that source's show call.
     */
    override fun checkAndShowAd(adUnitName: String, gamePlacement: Int): Boolean {
        Logger.d(TAG, "SingleMediationDecisionMaker: checkAndShowAd: $adUnitName gamePlacement: $gamePlacement")
        val adUnit = getAdUnitForAdUnitName(adUnitName)
        if (adUnit == null) return false

        // The placement is cleared and then set before the show call, so the unit carries the
        // requested game placement while the source shows it.
        adUnit.resetGamePlacement();
        adUnit.gamePlacement = gamePlacement;

        val success =
            when (adUnit.mediationSource) {
                7 -> {
                    EvtaVioAds.showAnyAdUnitAvailable(adUnit);
                }

                2 -> {
                    OdeeoAds.showAnyAdUnitAvailable(adUnit);
                }

                else -> false
            };

        // A shown ad uses up the cached unit, so revenue is zeroed and loaded is cleared until the
        // next load; the placement is set again after viewRequest.
        if (success) {
            AdmonMediation.instance.featureController.unifiedTracking.viewRequest(adUnit)
            adUnit.revenue = 0.0
            adUnit.loaded = false
            adUnit.gamePlacement = gamePlacement;
            return true;
        }

        // On failure the placement is cleared, so it does not stay attached to the unit.
        adUnit.resetGamePlacement();
        return false
    }

    /**
     * MAX mediation controller methods
     */

    suspend fun getInterstitialPlacementNames(): List<String> {
        // Returns a new list on each call; it is empty when the MAX controller is not running.
        val placements = ArrayList<String>()

        if (maxMediationRunning()) placements.addAll(
            maxController!!.getInterstitialPlacementNames())
        return placements
    }

    fun getMidPuzzleAdsPlacementNames(): List<String> {
        val placements = ArrayList<String>()

        if (maxMediationRunning()) {
            placements.addAll(maxController!!.getMidPuzzlePlacementNames())
        }

        return placements
    }

    /**
     * The element type allows null, matching the list the controller returns.
     */
    fun getRewardedVideoPlacementNames(): List<String?> {
        val placements = ArrayList<String?>()

        if (maxMediationRunning()) placements.addAll(maxController!!.getRewardedVideoPlacementNames())

        return placements
    }

    /**
     * Consent changes reach only the MAX controller.
     */
    fun grantConsent() {
        if (maxMediationRunning()) maxController!!.grantConsent()
    }

    /**
     * Banner show and hide report false when the controller is not running.
     */
    fun hideBanner(): Boolean {
        var succ = false

        if (maxMediationRunning()) succ = maxController!!.hideBanner()

        return succ
    }

    /**
     * isFirstLaunch is passed straight through to the controller's initialization.
     */
    fun initializeMediation(isFirstLaunch: Boolean) {
        if (maxMediationRunning()) maxController!!.mediationInitialize(isFirstLaunch)
    }

    suspend fun initializeMediationFeatures() {
        if (maxMediationRunning())  maxController!!.featureInitialize()
    }

    /**
     * Reports only the MAX controller's interstitial placement availability; audio units are not
     * considered.
     */
    fun isInterstitialAvailable(): Boolean {
        var succ = false

        if (maxMediationRunning()) succ = maxController!!.isInterstitialPlacementAvailable()
        if (succ) return true

        return succ
    }

    /**
     * Logs the result under a MAX tag before returning it; false when no controller is running.
     */
    fun isMidPuzzleAdAvailable(): Boolean {
        var succ = false

        if (maxMediationRunning()) succ = maxController!!.isMidPuzzlePlacementAvailable()

        Logger.d("Mediation: Max:", "MidPuzzle: isMidPuzzleAdAvailable returning: $succ")

        return succ
    }

    /**
     * False whenever the MAX controller is not running.
     */
    fun isPlacementPlaying(): Boolean {
        return (if (maxMediationRunning()) maxController!!.isPlacementPlaying() else false)
    }

    fun isRewardedVideoAvailable(): Boolean {
        var succ = false

        if (maxMediationRunning()) succ = maxController!!.isRewardedVideoPlacementAvailable()
        if (succ) return true

        return succ
    }

    /**
     * Returns the MAX controller's answer, or false when it is not running.
     */
    fun isScreenTransitionAdsAvailable(): Boolean {
        var maxScreenTransitionAvailable = false
        if (maxMediationRunning()) {
            maxScreenTransitionAvailable = maxController!!.isScreenTransitionAdsPlacementAvailable()
        }
        return maxScreenTransitionAvailable
    }

    /**
     * Collapse and expand events are reported only for banners; any other placement is ignored.
     */
    fun onAdCollapsed(adPlacement: String) {
        when (adPlacement) {
            "BANNER" ->
                AdmonMediation.instance.mediationListeners?.onBannerAdCollapsed()
        }
    }

    fun onAdExpanded(adPlacement: String) {
        when (adPlacement) {
            "BANNER" ->
                AdmonMediation.instance.mediationListeners?.onBannerAdExpanded()
        }
    }

    /**
     * Forwards the puzzle-clear event to the MAX controller only.
     */
    fun onPuzzleClear() {
        if (maxMediationRunning()) maxController!!.onPuzzleClear()
    }

    fun revokeConsent() {
        if (maxMediationRunning()) maxController!!.revokeConsent()
    }

    fun showBanner(): Boolean {
        var succ = false

        if (maxMediationRunning()) succ = maxController!!.showBanner()

        return succ
    }

    /**
     * Each show method returns the controller's result directly, or false when there is no
     * controller.
     */
    fun showInterstitial(): Boolean {
        var succ = false

        if (maxMediationRunning()) succ = maxController!!.showInterstitialPlacement()
        if (succ == true) return true

        return succ
    }

    fun showMediationDebugger() {
        if (maxMediationRunning()) maxController!!.showMediationDebugger()
    }

    /**
     * Logs the outcome under the same MAX tag as isMidPuzzleAdAvailable before returning it.
     */
    fun showMidPuzzleAd(): Boolean {
        var succ = false

        if (maxMediationRunning()) succ = maxController!!.showMidPuzzlePlacement()

        Logger.d("Mediation: Max:", "MidPuzzle: showMidPuzzleAd returning: $succ")

        return succ
    }

    fun showRewardedVideo(): Boolean {
        var succ = false

        if (maxMediationRunning()) succ = maxController!!.showRewardedVideoPlacement()
        if (succ) return true

        return succ
    }

    /**
     * Suspends while the MAX controller tries to show the placement.
     */
    suspend fun showScreenTransitionAds(): Boolean {
        var maxScreenTransitionAdsShown = false
        if (maxMediationRunning()) {
            maxScreenTransitionAdsShown = maxController!!.showScreenTransitionAdsPlacement()
        }
        return maxScreenTransitionAdsShown
    }

    /**
     * Adds the unit to the MAX controller's name lookup, which getAdUnitForAdUnitName searches
     * first.
     */
    fun updateNameToAdUnitMap(adUnit: AdUnit) {
        if (maxMediationRunning()) this.maxController!!.updateNameToAdUnitMap(adUnit)
    }

    /**
     * The user id is forwarded only to the MAX controller.
     */
    fun updateUserIdentifier(userId: String) {
        if (maxMediationRunning()) maxController!!.updateUserIdentifier(userId)
    }

    companion object {
        /**
         * Log tag shared by the callback and audio caching log lines in this class.
         */
        private const val TAG = "Audio: Caching"
    }
}

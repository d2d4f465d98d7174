/*
 * Manages interstitial ads from several ad network managers behind one shared listener.
 * loadAdForPlacement starts a network load and records it in liveRequests, and the network load
 * callbacks feed results to the base class through onAdLoaded or onAdLoadFailed.
 * processLoadRequest answers an outside load request by comparing maxCpmLoadedRequest against the
 * placement's CPM floor, and processDisplayRequest shows that ad and stores the caller's listener
 * so later display, click and hide events reach it. Display events are forwarded only after
 * processDisplayRequest has set the listener, and hide or display failure clears it again;
 * destroyRequest tears a request down and drops it from every tracking collection.
 */
package `in`.mellavo.admon.feature.customAdapter.listener.external

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.ExternalFlowWCConfig
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.networks.BidMachineAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.ChartboostAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.FyberAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.GoogleAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.InMobiAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.IronSourceAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.NetworkInterface
import `in`.mellavo.admon.feature.customAdapter.networks.UnityAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.VerveAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.VungleAdsManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.getAvailableMemory

/**
 * Singleton interstitial variant of PSCustomAdapterAdListener; the 1 passed to the base is the
 * same ad type value this class passes to setNetworkShown, and the constructor is private so
 * instances come only from getInstance.
 */
public class PSCustomAdapterInterstitialAdListener private constructor(config: ExternalFlowWCConfig) :
    PSCustomAdapterAdListener(MediationConstants.AD_TYPE_INTERSTITIAL) {

    /**
     * Caller listener for the ad currently on screen; only processDisplayRequest sets it, while
     * hide and display failure reset it to null, after which display, click and hide events are no
     * longer forwarded to any caller.
     */
    private var interstitialListener: EcaInterstitialAdListener? = null

    companion object {

        /**
         * Volatile so an instance written by one thread is seen by others on the unlocked fast
         * path in getInstance.
         */
        @Volatile
        private var sharedInstance: PSCustomAdapterInterstitialAdListener? = null

        // Creates the shared listener only once the external flow config is available
        fun getInstance(): PSCustomAdapterInterstitialAdListener? {

            // Fast path: the volatile field is read once into a local, so the null check and the
            // return see the same value.
            val current = sharedInstance
            if (current != null) {
                return current
            }

            // With no external flow config nothing is built and null is returned, so callers must
            // handle null and call again once the config exists.
            val wfConfig = CustomAdapterController.instance.getCustomAdapterExternalFlowWCConfig() ?: return null

            return synchronized(this) {
                var instance = sharedInstance
                if (instance == null) {

                    try {
                        // The config is read a second time and the instance is built only if it
                        // is still non-null; any exception while building is logged and the method
                        // then returns whatever instance holds, possibly null.
                        val wfConfig2 =
                            CustomAdapterController.instance.getCustomAdapterExternalFlowWCConfig()
                        if (wfConfig2 != null) {
                            val created = PSCustomAdapterInterstitialAdListener(wfConfig2)
                            sharedInstance = created
                            instance = created
                        }
                    } catch (e: Exception) {
                        AdmonMediation.instance.admonConfig
                            .logException(Exception("mediation log: max: customAdapter: external: interstitial: getInstance: error: $e"))
                    }
                }
                instance
            }
        }
    }

    init {
        // The interstitial part of the external flow config becomes this listener's current
        // waterfall config once, at construction.
        currentWFConfig = config.getInterstitialConfig()
    }


    /**
     * Network names are matched exactly, so "GAM" or "IronSource" fall to the else branch and are
     * only logged. Each branch builds a fresh manager with currentWFRid and keeps it only when
     * loadInterstitialAd returns true.
     */
    override fun loadAdForPlacement(placementInfo: PlacementInfo) {

        try {
            var manager: NetworkInterface? = null
            when (placementInfo.networkName) {
                "ironsource" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: external: " +
                                "load request to IronSource"
                    )
                    val tempAdManager = IronSourceAdsManager(currentWFRid)
                    if (tempAdManager.loadInterstitialAd(placementInfo)) {
                        manager = tempAdManager
                    }
                }

                "inmobi" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: external: " +
                                "load request to inmobi"
                    )
                    val tempAdManager = InMobiAdsManager(currentWFRid)
                    if (tempAdManager.loadInterstitialAd(placementInfo)) {
                        manager = tempAdManager
                    }
                }

                "vungle" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: external: " +
                                "load request to vungle"
                    )
                    val tempAdManager = VungleAdsManager(currentWFRid)
                    if (tempAdManager.loadInterstitialAd(placementInfo)) {
                        manager = tempAdManager
                    }
                }

                "gam" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: external: " +
                                "load request to GAM"
                    )
                    val tempAdManager = GoogleAdsManager(currentWFRid)
                    if (tempAdManager.loadInterstitialAd(placementInfo)) {
                        manager = tempAdManager
                    }
                }

                "fyber" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: external: " +
                                "load request to Fyber"
                    )
                    val tempAdManager = FyberAdsManager(currentWFRid)
                    if (tempAdManager.loadInterstitialAd(placementInfo)) {
                        manager = tempAdManager
                    }
                }

                "unity" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: external: " +
                                "load request to unity"
                    )
                    val tempAdManager = UnityAdsManager(currentWFRid)
                    if (tempAdManager.loadInterstitialAd(placementInfo)) {
                        manager = tempAdManager
                    }
                }

                "verve" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: external: " +
                                "load request to Verve"
                    )
                    val tempAdManager = VerveAdsManager(currentWFRid)
                    if (tempAdManager.loadInterstitialAd(placementInfo)) {
                        manager = tempAdManager
                    }
                }

                "bidmachine" -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: external: " +
                                "load request to BidMachine"
                    )
                    val tempAdManager = BidMachineAdsManager(currentWFRid)
                    if (tempAdManager.loadInterstitialAd(placementInfo)) {
                        manager = tempAdManager
                    }
                }

                "chartboost" -> {
                    Logger.d(
                        "customAdapter: ",
                        "mediation log: max: customAdapter: external: load request to Chartboost"
                    )
                    val tempAdManager = ChartboostAdsManager(currentWFRid)
                    if (tempAdManager.loadInterstitialAd(placementInfo)) {
                        manager = tempAdManager
                    }
                }

                else -> {
                    Logger.d(
                        "customAdapter: ", "mediation log: max: customAdapter: external: " +
                                "no valid network name: ${placementInfo.networkName}"
                    )
                }
            }

            // Only loads a manager accepted are tracked; a rejected or unknown-network request
            // leaves no entry in liveRequests.
            if (manager != null) {
                liveRequests.add(Pair(placementInfo, manager))
            }

        } catch (e: Exception) {
            Logger.d(
                "customAdapter: ", "mediation log: max: customAdapter: external: " +
                        "error in sending load request ${e.message}"
            )
            AdmonMediation.instance.admonConfig
                .logException(Exception("mediation log: max: customAdapter: external: interstitial: loadAdForPlacement: error: $e"))
        }
    }

    /**
     * Tracking is recorded first, with the elapsed time since reqStartTime and the status
     * "load_success", and only then does the base class get the placement id through onAdLoaded.
     */
    public fun onInterstitialAdLoaded(placementId: String, cpm: Int, reqStartTime: Long) {
        createRequestTrackingDetails(
            placementId, cpm,
            MediationUtil.getTimeDifference(reqStartTime), "load_success"
        )
        onAdLoaded(placementId)
    }

    /**
     * Mirror of the success path: the network's error text takes the tracking slot that
     * "load_success" fills on success, then the base onAdLoadFailed runs.
     */
    public fun onInterstitialAdLoadFailed(
        placementId: String,
        cpm: Int,
        reqStartTime: Long,
        error: String
    ) {
        createRequestTrackingDetails(
            placementId, cpm,
            MediationUtil.getTimeDifference(reqStartTime), error
        )
        onAdLoadFailed(placementId)
    }

    /**
     * The caller hears of the failure before the listener is cleared, so the code reaches it once
     * and later events are not forwarded; the base class receives the code as text.
     */
    public fun onInterstitialAdDisplayFailed(error: Int) {
        try {
            interstitialListener?.onInterstitialAdDisplayFailed(error)
            interstitialListener = null
            onAdDisplayFailed(error.toString())
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig
                .logException(Exception("mediation log: max: customAdapter: external: interstitial: onInterstitialAdDisplayFailed: error: $e"))
        }
    }

    /**
     * Returns before any work when no listener is set, so a display event that arrives without a
     * preceding processDisplayRequest skips setNetworkShown, the caller and the base onAdDisplayed
     * alike.
     */
    public fun onInterstitialAdDisplayed(extraInfo: Map<String, String>? = null) {
        try {
            if (interstitialListener == null) {
                return
            }

            // Marks the shown request's network as shown for ad type 1; skipped when there is no
            // shown request or it has no placement info.
            currentShownRequest?.let {
                if (it.first != null) {
                    ExternalCustomAdapterController.instance
                        .setNetworkShown(MediationConstants.AD_TYPE_INTERSTITIAL, it.first!!.networkName)
                }

            }
            interstitialListener?.onInterstitialAdDisplayed(extraInfo)

            onAdDisplayed()
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig
                .logException(Exception("mediation log: max: customAdapter: external: interstitial: onInterstitialAdDisplayed: error: $e"))
        }
    }

    /**
     * Hide ends the display cycle: the caller is told, the listener is cleared so a later click is
     * not forwarded, then the base onAdHidden runs.
     */
    public fun onInterstitialAdHidden() {
        try {
            interstitialListener?.onInterstitialAdHidden()
            interstitialListener = null
            onAdHidden()
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig
                .logException(Exception("mediation log: max: customAdapter: external: interstitial: onInterstitialAdHidden: error: $e"))
        }
    }

    /**
     * Clicks keep the listener set, so several clicks during one display all reach the caller.
     */
    public fun onInterstitialAdClicked() {
        try {
            interstitialListener?.onInterstitialAdClicked()
            onAdClicked()
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig
                .logException(Exception("mediation log: max: customAdapter: external: interstitial: onInterstitialAdClicked: error: $e"))
        }
    }

    /**
     * Returns false at once, touching nothing, when either half of the pair is null; otherwise it
     * returns true only if every step below finished without an exception.
     */
    override fun destroyRequest(
        requestInfo: Pair<PlacementInfo?, NetworkInterface?>,
        sendAnalytics: Boolean,
        destroyReason: String
    ): Boolean {
        var removed = false
        try {
            if (requestInfo.first == null || requestInfo.second == null) {
                return false
            }

            Logger.d(
                "customAdapter: ", "mediation log: max: customAdapter: external: " +
                        "Interstitial: Destroying request: ${requestInfo.first?.placementId}"
            )

            // Free memory is sampled only when analytics will be sent; the -1 placeholder is never
            // reported because the tracking block below is skipped in that case.
            val memoryBeforeDestroy: Long = if (sendAnalytics) {
                getAvailableMemory()
            } else {
                -1
            }

            // The network object is destroyed before the pair leaves the collections, and its
            // scheduled destroy is cancelled so a timer does not act on it again.
            requestInfo.second?.destroyInterstitial()
            liveRequests.remove(requestInfo)
            loadedRequests.remove(requestInfo)
            cancelScheduledDestroy(requestInfo)
            adUnitsLoadAcknowledged.remove(requestInfo)

            if (sendAnalytics) {
                val memoryAfterDestroy = getAvailableMemory()
                // Despite the local name, this holds the request's cpm as text, for example 150
                // becomes "150".
                val networkName = requestInfo.first?.cpm.toString()
                // Before and after memory are joined with "@", for example 512000 and 530000 give
                // "512000@530000".
                val trackingFinalValue: String = memoryBeforeDestroy.toString() + "@" + memoryAfterDestroy
                CustomAdapterController.instance.sendPSCustomAdapterTracking(
                    "ps_custom_adapter_external", adTypeTrackingName,
                    "ad_flushed", requestInfo.first!!.networkName, networkName, trackingFinalValue, destroyReason
                )
            }
            removed = true
        } catch (e: Exception) {
            Logger.d(
                "customAdapter: ", "mediation log: max: customAdapter: external: " +
                        "Exception while destroying request: ${e.message}"
            )
            AdmonMediation.instance.admonConfig
                .logException(Exception("mediation log: max: customAdapter: external: interstitial: destroyRequest: error: $e"))
        }
        return removed
    }

    /**
     * Returns true only when a success was reported to adListener; every other path reports a
     * failure code to adListener and returns false.
     */
    public fun processLoadRequest(
        adListener: EcaInterstitialAdListener, psPlacementId: String,
        incomingAdUnitId: String
    ): Boolean {
        var returnLoadSuccess = false
        try {
            Logger.d(
                "customAdapter: ", "mediation log: customAdapter: external: " +
                        "received load request from max for ps placement id: $psPlacementId"
            )
            // The CPM floor is looked up by the incoming ps placement id and compared against the
            // base class's maxCpmLoadedRequest below.
            val cpmFloor = ExternalCustomAdapterController.instance
                .getCpmForPsPlacementId(psPlacementId)

            val loadedCpmRequest = maxCpmLoadedRequest
            if (loadedCpmRequest == null || loadedCpmRequest.first == null) {
                adListener.onInterstitialAdLoadFailed(204)
                return false;
            }

            val currentCpmLoaded = loadedCpmRequest.first!!

            // Fails when every loaded ad has already been acknowledged to an earlier load request:
            // with 2 loaded and 2 acknowledged, code 204 is sent.
            if (adUnitsLoadAcknowledged.size >= loadedRequests.size) {
                adListener.onInterstitialAdLoadFailed(204)
                return false
            }

            // Equality passes the floor: cpm 120 with floor 120 or 100 succeeds, while floor 150
            // fails with code 204.
            if (currentCpmLoaded.cpm >= cpmFloor) {
                Logger.d(
                    "customAdapter: ", "mediation log: customAdapter: external: " +
                            "returning ad load success: ${currentCpmLoaded.cpm} $cpmFloor " +
                            "${currentCpmLoaded.placementId} ${currentCpmLoaded.networkName}"
                )
                val extraInfo = loadedCpmRequest.second!!.getExtraInfo()
                // An empty extra-info map is passed on as null, never as an empty map.
                if (extraInfo.isNotEmpty()) {
                    adListener.onInterstitialAdLoaded(extraInfo)
                } else {
                    adListener.onInterstitialAdLoaded(null)
                }
                // The acknowledgement is counted only after the success callback, and it feeds the
                // count check above on the next request.
                adUnitsLoadAcknowledged.add(loadedCpmRequest)
                sendLoadMaxSuccessTracking(
                    incomingAdUnitId, psPlacementId,
                    loadedCpmRequest
                )
                returnLoadSuccess = true

            } else {
                Logger.d(
                    "customAdapter: ", "mediation log: customAdapter: external: " +
                            "returning ad load fail: ${currentCpmLoaded.cpm} $cpmFloor " +
                            "${currentCpmLoaded.placementId} ${currentCpmLoaded.networkName}"
                )
                adListener.onInterstitialAdLoadFailed(204)
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig
                .logException(Exception("mediation log: max: customAdapter: external: interstitial: processLoadRequest: error: $e"))
            // Any exception while answering becomes code -5209 to the caller, and the method
            // returns false.
            adListener.onInterstitialAdLoadFailed(-5209)
        }
        return returnLoadSuccess
    }

    /**
     * Shows the loaded request that the base class exposes as maxCpmLoadedRequest; unlike the
     * other entry points it has no exception handler of its own.
     */
    public fun processDisplayRequest(
        adListener: EcaInterstitialAdListener, psPlacementId: String,
        incomingAdUnitId: String
    ) {

        // Both an empty loadedRequests and a missing or incomplete maxCpmLoadedRequest report
        // -5602 without showing anything.
        if (loadedRequests.isEmpty()) {
            adListener.onInterstitialAdDisplayFailed(-5602)
            return
        }

        var finalRequest: Pair<PlacementInfo?, NetworkInterface?>? = null

        val loadedCpmRequest = maxCpmLoadedRequest
        if (loadedCpmRequest == null || loadedCpmRequest.first == null || loadedCpmRequest.second == null) {
            adListener.onInterstitialAdDisplayFailed(-5602)
            return
        }

        finalRequest = loadedCpmRequest
        // The listener is stored before showInterstitialAd so callbacks raised during the show
        // reach the caller.
        interstitialListener = adListener

        Logger.d(
            "customAdapter: ", "mediation log: max: customAdapter: external: " +
                    "interstitial: display request ${finalRequest.first?.networkName}"
        )

        finalRequest.second?.showInterstitialAd(finalRequest.first!!.placementId)
        // The scheduled destroy is cancelled after the show starts so the ad on screen is not
        // destroyed mid-display, and the request leaves loadedRequests so it is not offered again.
        cancelScheduledDestroy(finalRequest)
        currentShownRequest = finalRequest
        loadedRequests.remove(finalRequest)

        val cpmFloor =
            ExternalCustomAdapterController.instance.getCpmForPsPlacementId(psPlacementId)
        // Joins ad unit, ps placement, encoded request id and network placement id with "@", for
        // example "unitA@ps1@<encoded id>@net9".
        reqTrackS =
            "$incomingAdUnitId@$psPlacementId@${getEncodedRequestIdForAdUnit(incomingAdUnitId)}@${finalRequest.first!!.placementId}"

        // Floor and served cpm joined with "@", for example floor 100 and cpm 120 give "100@120".
        reqTrackF = cpmFloor.toString() + "@" + finalRequest.first!!.cpm

        CustomAdapterController.instance.sendPSCustomAdapterTracking(
            "ps_custom_adapter_external",
            adTypeTrackingName, "view_request", finalRequest.first!!.networkName, "", "", reqTrackS
        )
    }
}

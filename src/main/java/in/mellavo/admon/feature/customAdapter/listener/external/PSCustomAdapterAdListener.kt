/*
 * Shared waterfall of one ad format in the external custom adapter flow (adType 1 interstitial,
 * 2 banner, 3 rewarded). startWaterfall requests every placement of currentWFConfig; a network's
 * load result moves the request from liveRequests to loadedRequests (or drops it); the highest-cpm
 * loaded request is offered to the adapter (maxCpmLoadedRequest). A loaded ad is destroyed and
 * requested again when it expires, after it was shown, or after it lost AD_NOT_SHOWN_LIMIT shows
 * to other networks. Load attempts of the adapter are kept per ad unit for request tracking.
 */
package `in`.mellavo.admon.feature.customAdapter.listener.external

import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.networks.BidMachineAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.ChartboostAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.FyberAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.GoogleAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.InMobiAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.IronSourceAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.NetworkInterface
import `in`.mellavo.admon.feature.customAdapter.networks.UnityAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.VerveAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.VungleAdsManager
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Job

/**
 * Subclasses add each started request to liveRequests in loadAdForPlacement, which onAdLoaded
 * needs in order to find it. A true result from destroyRequest is what lets expiry and lost-show
 * handling request the placement again.
 */
abstract class PSCustomAdapterAdListener(protected val adType: Int) {

    var currentWFConfig: List<PlacementInfo> = listOf()
    /**
     * Set by startWaterfall. Each network manager gets the value current when it is created, so
     * older requests keep their own waterfall's id after a restart.
     */
    var currentWFRid: String = ""
    val liveRequests = mutableListOf<Pair<PlacementInfo?, NetworkInterface?>>()
    val loadedRequests = mutableListOf<Pair<PlacementInfo?, NetworkInterface?>>()
    /**
     * Loaded requests already offered to the adapter through a load request; only these count lost
     * shows in incrementAdNotShownAndDestroy.
     */
    val adUnitsLoadAcknowledged = mutableListOf<Pair<PlacementInfo?, NetworkInterface?>>()
    /**
     * The request on screen. It is out of loadedRequests and has no expiry job; endShownRequest
     * destroys it and requests its placement again.
     */
    var currentShownRequest: Pair<PlacementInfo?, NetworkInterface?>? = null

    /**
     * Requests with a null placement are skipped. On equal cpm the earliest in loadedRequests
     * wins, e.g. cpms 150, 200, 200 give the first 200.
     */
    val maxCpmLoadedRequest: Pair<PlacementInfo?, NetworkInterface?>?
        get() = loadedRequests.filter { it.first != null }.maxByOrNull { it.first!!.cpm }

    val adTypeTrackingName: String = MediationUtil.getTrackAdType(adType)
    /**
     * reqTrackS and reqTrackF are filled by a display request and reused by the view, close and
     * click tracking that follows it.
     */
    var reqTrackS = ""
    var reqTrackF = ""

    /**
     * Expiry jobs and lost-show counts are keyed by request pair; cancelScheduledDestroy drops
     * both together.
     */
    private val scheduledDestroys = mutableMapOf<Pair<PlacementInfo?, NetworkInterface?>, Job>()
    private val notShownCounts = mutableMapOf<Pair<PlacementInfo?, NetworkInterface?>, Int>()
    /**
     * One "cpm@time@status" entry per placement id, overwritten by each load result.
     */
    private val requestDetails = mutableMapOf<String, String>()
    /**
     * Per external ad unit, one "psId@status@timestamp" entry for each load attempt, kept until
     * resetPsIdRequestData.
     */
    private val psIdLoadStatus = mutableMapOf<String, MutableList<String>>()

    abstract fun loadAdForPlacement(placementInfo: PlacementInfo)

    abstract fun destroyRequest(requestInfo: Pair<PlacementInfo?, NetworkInterface?>, sendAnalytics: Boolean, destroyReason: String): Boolean

    protected fun track(trackC: String, trackO: String, trackF: String, trackG: String, trackS: String) {
        CustomAdapterController.instance.sendPSCustomAdapterTracking("ps_custom_adapter_external", adTypeTrackingName, trackC, trackO, trackF, trackG, trackS)
    }

    /** A new manager for the network of this placement, or null for an unknown network. */
    protected fun managerFor(networkName: String): NetworkInterface? = when (networkName) {
        "ironsource" -> IronSourceAdsManager(currentWFRid)
        "inmobi" -> InMobiAdsManager(currentWFRid)
        "vungle" -> VungleAdsManager(currentWFRid)
        "gam" -> GoogleAdsManager(currentWFRid)
        "fyber" -> FyberAdsManager(currentWFRid)
        "unity" -> UnityAdsManager(currentWFRid)
        "verve" -> VerveAdsManager(currentWFRid)
        "bidmachine" -> BidMachineAdsManager(currentWFRid)
        "chartboost" -> ChartboostAdsManager(currentWFRid)
        else -> null
    }

    fun startWaterfall(resetRequests: Boolean) {
        // true destroys every live and loaded request without analytics first; false keeps them
        // and requests the whole config again on top. The shown request is left alone either way.
        // The + builds a new list, so destroyRequest can remove from the originals while the loop
        // runs.
        if (resetRequests) {
            (liveRequests + loadedRequests).forEach { destroyRequest(it, false, "waterfall_restart") }
        }
        // Ids look like "<adType>_<ms>", so banner waterfalls start with "2_".
        currentWFRid = "${adType}_${MediationUtil.currentTimestampMs}"
        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: $adTypeTrackingName: waterfall $currentWFRid of ${currentWFConfig.size}")
        for (placement in currentWFConfig) loadAdForPlacement(placement)
    }

    fun createRequestTrackingDetails(placementId: String, cpm: Int, timeTaken: Long, status: String) {
        requestDetails[placementId] = "$cpm@$timeTaken@$status"
    }

    private fun requestFor(placementId: String, from: List<Pair<PlacementInfo?, NetworkInterface?>>) =
        from.firstOrNull { it.first?.placementId == placementId }

    fun onAdLoaded(placementId: String) {
        // A result for a placement that is no longer live, e.g. one destroyed by a restart in the
        // meantime, is ignored.
        val request = requestFor(placementId, liveRequests) ?: return
        liveRequests.remove(request)
        loadedRequests.add(request)
        // After AD_EXPIRY_MS the loaded ad is destroyed with "expired" analytics and its placement
        // requested again, unless cancelScheduledDestroy ran first.
        scheduledDestroys[request] = ExecutorUtil.scheduleTask({
            scheduledDestroys.remove(request)
            if (destroyRequest(request, true, "expired")) request.first?.let { loadAdForPlacement(it) }
        }, AD_EXPIRY_MS)
    }

    fun onAdLoadFailed(placementId: String) {
        // A failed placement is only dropped; nothing requests it again until another waterfall
        // starts.
        requestFor(placementId, liveRequests)?.let { liveRequests.remove(it) }
    }

    fun onAdDisplayed() {
        track("view", currentShownRequest?.first?.networkName ?: "", reqTrackF, "", reqTrackS)
    }

    private fun endShownRequest(reason: String) {
        val shown = currentShownRequest ?: return
        // Cleared before destroying so later callbacks track no network. The same placement is
        // then requested again to refill the waterfall.
        currentShownRequest = null
        destroyRequest(shown, false, reason)
        shown.first?.let { loadAdForPlacement(it) }
    }

    fun onAdDisplayFailed(error: String) {
        track("view_fail", currentShownRequest?.first?.networkName ?: "", error, "", reqTrackS)
        endShownRequest("display_failed")
    }

    fun onAdHidden() {
        track("close", currentShownRequest?.first?.networkName ?: "", reqTrackF, "", reqTrackS)
        endShownRequest("ad_hidden")
    }

    fun onAdClicked() {
        track("click", currentShownRequest?.first?.networkName ?: "", reqTrackF, "", reqTrackS)
    }

    fun cancelScheduledDestroy(requestInfo: Pair<PlacementInfo?, NetworkInterface?>) {
        scheduledDestroys.remove(requestInfo)?.cancel()
        notShownCounts.remove(requestInfo)
    }

    fun sendLoadMaxSuccessTracking(incomingAdUnitId: String, psPlacementId: String, requestInfo: Pair<PlacementInfo?, NetworkInterface?>) {
        val placement = requestInfo.first ?: return
        track("load_max_success", placement.networkName, requestDetails[placement.placementId] ?: "", placement.cpm.toString(),
            "$incomingAdUnitId@$psPlacementId@${getEncodedRequestIdForAdUnit(incomingAdUnitId)}@${placement.placementId}")
    }

    /**
     * Gives "<waterfall id>-<n>", where n is the user data's request count for the ad unit, or 0
     * if never incremented.
     */
    fun getEncodedRequestIdForAdUnit(adUnitId: String): String =
        "$currentWFRid-${CustomAdapterController.instance.getCustomAdapterUserData().getRequestIdForAdUnit(adUnitId)}"

    fun appendPsIdLoadStatus(externalAdId: String, psId: String, loadStatus: Boolean, timestamp: Long) {
        psIdLoadStatus.getOrPut(externalAdId) { mutableListOf() }.add("$psId@$loadStatus@$timestamp")
    }

    fun sendRequestTracking(adUnitId: String, isAdShown: Boolean) {
        val attempts = psIdLoadStatus[adUnitId] ?: return
        // Tracks attempt count and success count: entries ["a@true@5", "b@false@7"] give 2 and 1.
        // Nothing is sent for an ad unit with no recorded attempts.
        track("request", isAdShown.toString(), attempts.size.toString(), attempts.count { it.contains("@true@") }.toString(),
            "$adUnitId@${getEncodedRequestIdForAdUnit(adUnitId)}@${attempts.joinToString("|")}")
    }

    fun resetPsIdRequestData(adUnitId: String) {
        psIdLoadStatus.remove(adUnitId)
    }

    fun sendRequestCompareTracking(adUnitId: String) {
        // With nothing loaded, the network is empty and the cpm is -1.
        track("request_compare", maxCpmLoadedRequest?.first?.networkName ?: "", loadedRequests.size.toString(),
            (maxCpmLoadedRequest?.first?.cpm ?: -1).toString(), "$adUnitId@${getEncodedRequestIdForAdUnit(adUnitId)}")
    }

    /**
     * Returns -1.0 when the asked ad type belongs to another listener or nothing is shown.
     */
    fun getShownPlacementCpm(adType: Int): Double =
        if (adType == this.adType) currentShownRequest?.first?.cpm?.toDouble() ?: -1.0 else -1.0

    /**
     * Another network's ad was shown instead of ours: every acknowledged loaded ad counts one
     * lost show, and one that lost AD_NOT_SHOWN_LIMIT shows is destroyed and requested again.
     */
    fun incrementAdNotShownAndDestroy(networkName: String) {
        // filter builds a new list, so destroyRequest may change adUnitsLoadAcknowledged and
        // loadedRequests during the loop. With the limit of 3, the third lost show destroys the ad
        // with reason not_shown_<network> and requests its placement again.
        for (request in adUnitsLoadAcknowledged.filter { it in loadedRequests }) {
            val count = (notShownCounts[request] ?: 0) + 1
            notShownCounts[request] = count
            if (count >= AD_NOT_SHOWN_LIMIT && destroyRequest(request, true, "not_shown_$networkName")) {
                request.first?.let { loadAdForPlacement(it) }
            }
        }
    }

    companion object {
        /**
         * 55 minutes: 55 × 60 × 1000 = 3,300,000 ms.
         */
        const val AD_EXPIRY_MS = 55 * 60 * 1000L
        const val AD_NOT_SHOWN_LIMIT = 3
    }
}

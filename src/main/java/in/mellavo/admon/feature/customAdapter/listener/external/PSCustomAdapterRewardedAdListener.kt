/*
 * Rewarded member of the external waterfall listeners (see PSCustomAdapterAdListener and the
 * interstitial one it follows): answers the adapter's load request with the highest-cpm loaded ad
 * at or above the ps placement's cpm floor, shows it on a display request, and forwards the
 * network's display, click, reward and hide events to the adapter's listener.
 */
package `in`.mellavo.admon.feature.customAdapter.listener.external

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaRewardedAdListener
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.NetworkInterface
import `in`.mellavo.admon.util.MediationUtil

/**
 * One shared instance via getInstance, which sets currentWFConfig from the rewarded waterfall only
 * when it creates the instance, and returns null while there is no external flow config.
 */
class PSCustomAdapterRewardedAdListener private constructor() : PSCustomAdapterAdListener(MediationConstants.AD_TYPE_REWARDED) {

    private var rewardedListener: EcaRewardedAdListener? = null

    companion object {
        @Volatile
        private var sharedInstance: PSCustomAdapterRewardedAdListener? = null

        @Synchronized
        fun getInstance(): PSCustomAdapterRewardedAdListener? {
            sharedInstance?.let { return it }
            val wfConfig = CustomAdapterController.instance.getCustomAdapterExternalFlowWCConfig() ?: return null
            return PSCustomAdapterRewardedAdListener().also {
                it.currentWFConfig = wfConfig.getRewardedConfig()
                sharedInstance = it
            }
        }
    }

    override fun loadAdForPlacement(placementInfo: PlacementInfo) {
        val manager = managerFor(placementInfo.networkName) ?: return
        // Unknown networks, and managers whose loadRewardedAd returns false, never become live.
        if (manager.loadRewardedAd(placementInfo)) liveRequests.add(Pair(placementInfo, manager))
    }

    fun onRewardedAdLoaded(placementId: String, cpm: Int, reqStartTime: Long) {
        // Records "cpm@time@load_success" for this placement before moving it to loaded. A failure
        // records its error as the status and only drops the live request.
        createRequestTrackingDetails(placementId, cpm, MediationUtil.getTimeDifference(reqStartTime), "load_success")
        onAdLoaded(placementId)
    }

    fun onRewardedAdLoadFailed(placementId: String, cpm: Int, reqStartTime: Long, error: String) {
        createRequestTrackingDetails(placementId, cpm, MediationUtil.getTimeDifference(reqStartTime), error)
        onAdLoadFailed(placementId)
    }

    fun onRewardedAdDisplayed(extraInfo: Map<String, String>? = null) {
        // Ignored when no adapter listener is held, i.e. before a display request or after hide or
        // display failure. A stray display event then sets no shown network and sends no view
        // tracking.
        if (rewardedListener == null) return
        currentShownRequest?.first?.let { ExternalCustomAdapterController.instance.setNetworkShown(MediationConstants.AD_TYPE_REWARDED, it.networkName) }
        rewardedListener?.onRewardedAdDisplayed(extraInfo)
        onAdDisplayed()
    }

    fun onRewardedAdDisplayFailed(error: Int) {
        rewardedListener?.onRewardedAdDisplayFailed(error)
        // The listener is cleared before the base destroys the shown ad and requests its placement
        // again, so later events from that ad reach no adapter; onRewardedAdHidden does the same.
        rewardedListener = null
        onAdDisplayFailed(error.toString())
    }

    fun onRewardedAdClicked() {
        rewardedListener?.onRewardedAdClicked()
        onAdClicked()
    }

    fun onUserRewarded() {
        // Only forwarded; no tracking is sent for the reward.
        rewardedListener?.onUserRewarded()
    }

    fun onRewardedAdHidden() {
        rewardedListener?.onRewardedAdHidden()
        rewardedListener = null
        onAdHidden()
    }

    override fun destroyRequest(requestInfo: Pair<PlacementInfo?, NetworkInterface?>, sendAnalytics: Boolean, destroyReason: String): Boolean {
        // Same bookkeeping as the banner listener's destroy, but it destroys the network's
        // rewarded ad.
        if (requestInfo.first == null || requestInfo.second == null) return false
        requestInfo.second?.destroyRewarded()
        liveRequests.remove(requestInfo)
        loadedRequests.remove(requestInfo)
        cancelScheduledDestroy(requestInfo)
        adUnitsLoadAcknowledged.remove(requestInfo)
        if (sendAnalytics) track("ad_flushed", requestInfo.first!!.networkName, requestInfo.first!!.cpm.toString(), "", destroyReason)
        return true
    }

    fun processLoadRequest(adListener: EcaRewardedAdListener, psPlacementId: String, incomingAdUnitId: String): Boolean {
        try {
            val cpmFloor = ExternalCustomAdapterController.instance.getCpmForPsPlacementId(psPlacementId)
            val loaded = maxCpmLoadedRequest
            // Also fails when acknowledgments already match the loaded count. The best ad is
            // acknowledged but stays loaded, so it can be acknowledged again: with loaded cpms 200
            // and 150 and a floor at or below 200, two requests both acknowledge the 200 ad and a
            // third fails.
            if (loaded?.first == null || adUnitsLoadAcknowledged.size >= loadedRequests.size || loaded.first!!.cpm < cpmFloor) {
                adListener.onRewardedAdLoadFailed(204)
                return false
            }
            // If the best request's manager is null, this throws into the catch, which answers
            // with a load failure.
            val extraInfo = loaded.second!!.getExtraInfo()
            adListener.onRewardedAdLoaded(extraInfo.ifEmpty { null })
            adUnitsLoadAcknowledged.add(loaded)
            sendLoadMaxSuccessTracking(incomingAdUnitId, psPlacementId, loaded)
            return true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: rewarded: processLoadRequest: error: $e"))
            adListener.onRewardedAdLoadFailed(-5209)
            return false
        }
    }

    fun processDisplayRequest(adListener: EcaRewardedAdListener, psPlacementId: String, incomingAdUnitId: String) {
        // The ad shown is the best one loaded now, which need not be the one acknowledged at load
        // time.
        val loaded = maxCpmLoadedRequest
        if (loadedRequests.isEmpty() || loaded?.first == null || loaded.second == null) {
            adListener.onRewardedAdDisplayFailed(-5602)
            return
        }
        // The listener is set before showing, so display callbacks from the network reach it.
        rewardedListener = adListener
        loaded.second?.showRewardedAd(loaded.first!!.placementId)
        cancelScheduledDestroy(loaded)
        currentShownRequest = loaded
        // Taken out of loadedRequests with its expiry cancelled, so the shown ad is neither
        // offered again nor flushed mid-show.
        loadedRequests.remove(loaded)
        val cpmFloor = ExternalCustomAdapterController.instance.getCpmForPsPlacementId(psPlacementId)
        reqTrackS = "$incomingAdUnitId@$psPlacementId@${getEncodedRequestIdForAdUnit(incomingAdUnitId)}@${loaded.first!!.placementId}"
        // reqTrackF holds floor and cpm, e.g. "120@150"; together with reqTrackS it tags the view,
        // click and close tracking of this show.
        reqTrackF = cpmFloor.toString() + "@" + loaded.first!!.cpm
        track("view_request", loaded.first!!.networkName, "", "", reqTrackS)
    }
}

/*
 * Bridges one post-bid network adapter (networks.NetworkInterface) to an auction model's
 * CallbackInterface. It knows the network placement of each ad type, which request of each type
 * is still open, and turns the adapter's placement-based events into events of the post-bid ad
 * unit ids ("pb_it_adUnit" for type 1, "pb_rv_adUnit" for type 3). Events of a request that was
 * terminated are dropped.
 */
package `in`.mellavo.admon.adSources.postbid.networks

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.CallbackInterface
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.networks.AdmobNet
import `in`.mellavo.admon.networks.BidmachineNet
import `in`.mellavo.admon.networks.InmobiNet
import `in`.mellavo.admon.networks.NetworkCallbackInterface
import `in`.mellavo.admon.networks.NetworkInterface
import `in`.mellavo.admon.util.Logger

/**
 * The constructor is private. create is the only way to build a model, and it wires the adapter to
 * the model.
 */
class PbNetworkModel private constructor(
    private val callbacks: CallbackInterface,
    private val networkKey: String,
    private val network: NetworkInterface
) : NetworkCallbackInterface {

    companion object {
        /**
         * "bd" and "im" pick their adapters, and any other key falls back to AdmobNet while
         * keeping the given key. initialize runs after the model exists, so the adapter can
         * already call back into it.
         */
        fun create(callbacks: CallbackInterface, key: String): PbNetworkModel {
            val network: NetworkInterface = when (key) {
                "bd" -> BidmachineNet()
                "im" -> InmobiNet()
                else -> AdmobNet()
            }
            val model = PbNetworkModel(callbacks, key, network)
            network.initialize(model)
            return model
        }

        /**
         * Any type other than interstitial maps to the rewarded post-bid ad unit id.
         */
        fun getAdUnitIdForAdType(adType: Int): String =
            if (adType == MediationConstants.AD_TYPE_INTERSTITIAL) PostBidConstants.PB_INTERSTITIAL_AD_UNIT_ID else PostBidConstants.PB_REWARDED_AD_UNIT_ID
    }

    /** Open request id per ad type; absent when no request of that type is open. */
    private val activeRequests = HashMap<Int, Int>()

    /**
     * The placement is looked up by game id and then by ad type in the network's table. It falls
     * back to "<key>_<type>", for example "bd_1". Keys other than "bd" and "im" always get the
     * fallback, for example "xx_3".
     */
    private fun getPlacementId(adType: Int): String {
        val placements = when (networkKey) {
            "bd" -> PostBidConstants.INSTANCE.getPB_BIDMACHINE_PLACEMENT_ID()
            "im" -> PostBidConstants.INSTANCE.getPB_INMOBI_PLACEMENT_ID()
            else -> null
        }
        return placements?.get(AdmonMediation.instance.admonConfig.gameId())?.get(adType) ?: "${networkKey}_$adType"
    }

    /**
     * Only the interstitial placement is matched. Every other placement, including an unknown one,
     * is treated as rewarded.
     */
    private fun getAdTypeForPlacement(networkPlacement: String): Int =
        if (networkPlacement == getPlacementId(MediationConstants.AD_TYPE_INTERSTITIAL)) MediationConstants.AD_TYPE_INTERSTITIAL else MediationConstants.AD_TYPE_REWARDED

    fun isRequestActive(adType: Int): Boolean = activeRequests.containsKey(adType)

    /**
     * The open entry is removed before destroy, so a late load result for this request is dropped
     * by the remove checks below. requestId is only logged.
     */
    fun terminateRequest(adType: Int, requestId: Int) {
        Logger.d("PostBid:", "$networkKey: terminating request $requestId of adType $adType")
        activeRequests.remove(adType)
        network.destroy(adType)
    }

    /**
     * The adapter holds one ad per type, so a network that lost to itself has already replaced its
     * older ad with the new one; that ad is kept.
     */
    fun sendLossNotifAndDestroy(adType: Int, winner: String, winnerRevenue: Double, vals: MutableMap<String, String>) {
        // A network that won its own auction sends no loss notice and no tracking.
        if (winner == networkKey) return
        // Per-impression revenue is scaled to CPM; for example, 0.0025 becomes 2.5.
        network.sendLossNotif(adType, winner, winnerRevenue * 1000)
        network.destroy(adType)
        // These entries overwrite fields in the caller's map. A caller that reuses one map for
        // several networks therefore sees the last network's values afterwards.
        vals["network"] = networkKey
        vals["winner"] = winner
        vals["current_used_cpm"] = (winnerRevenue * 1000).toString()
        PostBidAds.sendPostBidTracking("loss", adType, vals)
    }

    /**
     * The request is marked open only when the adapter accepts it, and it replaces any earlier id
     * of the same type. A refused send leaves the map untouched.
     */
    private fun sendLoadRequest(adType: Int, floor: Double, requestId: Int): Boolean {
        val placementId = getPlacementId(adType)
        val sent = if (adType == MediationConstants.AD_TYPE_INTERSTITIAL) network.loadInterstitialAd(placementId, floor, requestId, this)
        else network.loadRewardedAd(placementId, floor, requestId, this)
        if (sent) activeRequests[adType] = requestId
        return sent
    }

    fun sendInterLoadRequest(floor: Double, requestId: Int): Boolean = sendLoadRequest(MediationConstants.AD_TYPE_INTERSTITIAL, floor, requestId)

    fun sendRewardedLoadRequest(floor: Double, requestId: Int): Boolean = sendLoadRequest(MediationConstants.AD_TYPE_REWARDED, floor, requestId)

    /**
     * && short-circuits, so the show is asked for only when the adapter reports an ad of that type
     * as loaded.
     */
    fun sendInterShowRequest(): Boolean = network.isAdLoaded(MediationConstants.AD_TYPE_INTERSTITIAL) && network.showInterstitialAd(getPlacementId(MediationConstants.AD_TYPE_INTERSTITIAL))

    fun sendRewardedShowRequest(): Boolean = network.isAdLoaded(MediationConstants.AD_TYPE_REWARDED) && network.showRewardedAd(getPlacementId(MediationConstants.AD_TYPE_REWARDED))

    // NetworkCallbackInterface

    override fun onSdkInitialized(networkKey: String) {
        callbacks.onSdkInitialized(networkKey)
    }

    /**
     * remove works as both a check and a clear. The first load result of an open request passes,
     * while a second one or one after terminateRequest is dropped. creativeId is passed on as
     * adArgs.
     */
    override fun onAdLoaded(networkPlacement: String, revenue: Double, networkKey: String, creativeId: String?, networkName: String?) {
        val adType = getAdTypeForPlacement(networkPlacement)
        if (activeRequests.remove(adType) == null) return
        callbacks.onAdLoaded(getAdUnitIdForAdType(adType), revenue, networkKey, networkPlacement, creativeId)
    }

    /**
     * Only the ad type decides whether the failure is passed on. The adapter's requestId is not
     * compared with the stored one.
     */
    override fun onAdLoadFailed(networkPlacement: String, networkKey: String, error: String, requestId: Int) {
        val adType = getAdTypeForPlacement(networkPlacement)
        if (activeRequests.remove(adType) == null) return
        callbacks.onAdLoadFailed(getAdUnitIdForAdType(adType), networkKey, error)
    }

    /**
     * Display-time events are not filtered by activeRequests, since the load result has already
     * cleared the entry. The adapter's requestId goes out as auctionId.
     */
    override fun onAdDisplayed(networkPlacement: String, revenue: Double, network: String, requestId: Int) {
        callbacks.onAdDisplayed(getAdUnitIdForAdType(getAdTypeForPlacement(networkPlacement)), revenue, network, networkPlacement, requestId)
    }

    override fun onAdDisplayFailed(networkPlacement: String, requestId: Int, error: String) {
        callbacks.onAdDisplayFailed(getAdUnitIdForAdType(getAdTypeForPlacement(networkPlacement)), networkPlacement, requestId)
    }

    override fun onAdHidden(networkPlacement: String, requestId: Int) {
        callbacks.onAdHidden(getAdUnitIdForAdType(getAdTypeForPlacement(networkPlacement)), networkPlacement, requestId)
    }

    override fun onAdClicked(networkPlacement: String, requestId: Int) {
        callbacks.onAdClicked(getAdUnitIdForAdType(getAdTypeForPlacement(networkPlacement)), networkPlacement, requestId)
    }

    override fun onUserRewarded(networkPlacement: String, requestId: Int) {
        callbacks.onUserRewarded(getAdUnitIdForAdType(getAdTypeForPlacement(networkPlacement)), networkPlacement, requestId)
    }
}

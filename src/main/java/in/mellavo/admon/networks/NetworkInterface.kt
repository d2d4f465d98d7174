/*
 * A post-bid network adapter: starts its SDK, loads and shows one interstitial and one rewarded
 * ad at a time (ad type 1 / 3) and reports through a NetworkCallbackInterface.
 */
package `in`.mellavo.admon.networks

interface NetworkInterface {
    /** The request id of the latest load, -1 when none is tracked. */
    val requestId: Int

    fun initialize(networkCallbacks: NetworkCallbackInterface): Boolean
    fun loadBannerAd(networkPlacementId: String): Boolean
    fun showBannerAd(networkPlacementId: String): Boolean
    fun loadInterstitialAd(networkPlacementId: String, bidFloor: Double, instanceRequestId: Int, networkCallbacks: NetworkCallbackInterface): Boolean
    fun loadRewardedAd(networkPlacementId: String, bidFloor: Double, instanceRequestId: Int, networkCallbacks: NetworkCallbackInterface): Boolean
    fun showInterstitialAd(networkPlacementId: String): Boolean
    fun showRewardedAd(networkPlacementId: String): Boolean
    fun isAdLoaded(adType: Int): Boolean
    fun isAdActive(adType: Int): Boolean
    fun sendLossNotif(adType: Int, winnerNetwork: String, winnerCpm: Double)
    fun destroy(adType: Int)
    fun getRevenue(adType: Int): Double
}

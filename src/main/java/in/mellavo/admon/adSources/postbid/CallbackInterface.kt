/*
 * Events of a post-bid network, as a network model reports them for a post-bid ad unit id
 * ("pb_it_adUnit" / "pb_rv_adUnit"): the auction models (PbAdModel.NetworkCallbacks) receive
 * them from PbNetworkModel and hand them on to PostBidAds.PostBidAdsCallback.
 */
package `in`.mellavo.admon.adSources.postbid

interface CallbackInterface {
    fun onAdLoaded(adUnitId: String, cpmInUSD: Double, networkKey: String, networkPlacement: String, adArgs: String?)
    fun onAdLoadFailed(adUnitId: String, networkKey: String, errorMessage: String)
    fun onAdDisplayed(adUnitId: String, cpmInUSD: Double, network: String, networkPlacement: String, auctionId: Int)
    fun onAdDisplayFailed(adUnitId: String, networkPlacement: String, auctionId: Int)
    fun onAdHidden(adUnitId: String, networkPlacement: String, auctionId: Int)
    fun onAdClicked(adUnitId: String, networkPlacement: String, auctionId: Int)
    fun onUserRewarded(adUnitId: String, networkPlacement: String, auctionId: Int)
    fun onSdkInitialized(network: String)
}

/*
 * One ad request to one network placement in the external waterfall. A manager reports its load
 * result to the listener of its format; load calls return false when the request was not sent.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo

interface NetworkInterface {
    fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean
    fun showInterstitialAd(placementId: String)
    fun destroyInterstitial()
    fun loadRewardedAd(placementInfo: PlacementInfo): Boolean
    fun showRewardedAd(placementId: String)
    fun destroyRewarded()
    fun loadBannerAd(placementInfo: PlacementInfo): Boolean
    fun destroyBanner()
    fun getExtraInfo(): Map<String, String>
}

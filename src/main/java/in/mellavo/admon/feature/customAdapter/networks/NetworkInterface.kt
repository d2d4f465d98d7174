/*
 * One ad request to one network placement in the external waterfall. A manager reports its load
 * result to the listener of its format; load calls return false when the request was not sent.
 * getBannerView is the view of a loaded banner, which the adapter's host puts on screen.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.view.View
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
    fun getBannerView(): View?
    fun getExtraInfo(): Map<String, String>
}

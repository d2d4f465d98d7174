/*
 * External-flow manager for the "bidmachine" network: BidMachine interstitial, rewarded and banner
 * ads of one placement (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import io.bidmachine.BidMachine
import io.bidmachine.banner.BannerListener
import io.bidmachine.banner.BannerRequest
import io.bidmachine.banner.BannerSize
import io.bidmachine.banner.BannerView
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError

/**
 * Runs one BidMachine interstitial, rewarded or banner request per instance. Each send method
 * builds a new SDK ad object, points its listener at the base class's report methods and starts
 * the load with the placement id. The object stays in a field so the show, getBannerView and
 * destroy calls can reach it. Destroying frees the SDK object, clears the field and calls release,
 * after which late callbacks from that request are dropped.
 */
class BidMachineAdsManager(currentWFRid: String) : ExternalNetworkAdsManager(Companion, currentWFRid) {

    companion object : Starter("bidmachine") {
        override fun start(activity: Activity, appId: String, onStarted: () -> Unit) {
            // The completion callback's arguments are ignored. Any answer, success or not, runs
            // onStarted, which sends the requests that were waiting for the SDK.
            BidMachine.initialize(activity, appId) { onStarted() }
        }
    }

    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    private var bannerView: BannerView? = null

    override fun sendInterstitial(placementId: String) {
        // activity is read again here, on the main thread, after request checked it. If it has
        // become null, the NullPointerException is caught by request's try block and reported as
        // loadFailed.
        interstitialAd = InterstitialAd(activity!!).setListener(object : InterstitialListener {
            override fun onAdLoaded(ad: InterstitialAd) = loaded()
            override fun onAdLoadFailed(ad: InterstitialAd, error: BMError) = loadFailed(error.message)
            override fun onAdImpression(ad: InterstitialAd) = displayed()
            override fun onAdShowFailed(ad: InterstitialAd, error: BMError) = displayFailed(error.code)
            // Expiry is reported as a load failure with the message "expired", even when
            // onAdLoaded already fired for this ad.
            override fun onAdExpired(ad: InterstitialAd) = loadFailed("expired")
            // The finished flag is ignored, so a close is reported as hidden whether or not the ad
            // played to the end.
            override fun onAdClosed(ad: InterstitialAd, finished: Boolean) = hidden()
            override fun onAdClicked(ad: InterstitialAd) = clicked()
        })
        // The listener is set before load so that no load callback is missed.
        interstitialAd?.load(InterstitialRequest.Builder().setPlacementId(placementId).build())
    }

    override fun sendRewarded(placementId: String) {
        rewardedAd = RewardedAd(activity!!).setListener(object : RewardedListener {
            override fun onAdLoaded(ad: RewardedAd) = loaded()
            override fun onAdLoadFailed(ad: RewardedAd, error: BMError) = loadFailed(error.message)
            override fun onAdImpression(ad: RewardedAd) = displayed()
            override fun onAdShowFailed(ad: RewardedAd, error: BMError) = displayFailed(error.code)
            override fun onAdExpired(ad: RewardedAd) = loadFailed("expired")
            override fun onAdClosed(ad: RewardedAd, finished: Boolean) = hidden()
            override fun onAdClicked(ad: RewardedAd) = clicked()
            override fun onAdRewarded(ad: RewardedAd) = rewarded()
        })
        rewardedAd?.load(RewardedRequest.Builder().setPlacementId(placementId).build())
    }

    override fun sendBanner(placementId: String) {
        bannerView = BannerView(activity!!).setListener(object : BannerListener {
            override fun onAdLoaded(ad: BannerView) = loaded()
            override fun onAdLoadFailed(ad: BannerView, error: BMError) = loadFailed(error.message)
            override fun onAdImpression(ad: BannerView) = displayed()
            override fun onAdClicked(ad: BannerView) = clicked()
            override fun onAdExpired(ad: BannerView) = loadFailed("expired")
        })
        // Banners are always requested at the fixed 320x50 size.
        bannerView?.load(BannerRequest.Builder().setSize(BannerSize.Size_320x50).setPlacementId(placementId).build())
    }

    override fun showInterstitialAd(placementId: String) {
        // The Elvis branch runs only when the chain yields null. Example: the ad is loaded but
        // canShow() returns false, so takeIf gives null and displayFailed(-1) is reported. The
        // same happens when no ad was created.
        interstitialAd?.takeIf { it.canShow() }?.show() ?: displayFailed(-1)
    }

    override fun showRewardedAd(placementId: String) {
        rewardedAd?.takeIf { it.canShow() }?.show() ?: displayFailed(-1)
    }

    override fun destroyInterstitial() {
        interstitialAd?.destroy()
        interstitialAd = null
        // release comes after the SDK object is destroyed, so any callback still running in
        // between is still reported.
        release()
    }

    override fun destroyRewarded() {
        rewardedAd?.destroy()
        rewardedAd = null
        release()
    }

    /**
     * Returns null before sendBanner has run and after destroyBanner.
     */
    override fun getBannerView() = bannerView

    override fun destroyBanner() {
        bannerView?.destroy()
        bannerView = null
        release()
    }
}

/*
 * External-flow manager for the "verve" network: Verve HyBid interstitial, rewarded and banner
 * (HyBidAdView) ads of one zone id (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import net.pubnative.lite.sdk.HyBid
import net.pubnative.lite.sdk.interstitial.HyBidInterstitialAd
import net.pubnative.lite.sdk.rewarded.HyBidRewardedAd
import net.pubnative.lite.sdk.views.HyBidAdView

/**
 * Each send creates a new SDK object with its own listener and replaces the field's previous
 * reference.
 */
class VerveAdsManager(currentWFRid: String) : ExternalNetworkAdsManager(Companion, currentWFRid) {

    companion object : Starter("verve") {
        override fun start(activity: Activity, appId: String, onStarted: () -> Unit) {
            // The trailing lambda is the initialization callback. It runs onStarted whatever that
            // callback reports.
            HyBid.initialize(appId, activity.application) { onStarted() }
        }
    }

    private var interstitialAd: HyBidInterstitialAd? = null
    private var rewardedAd: HyBidRewardedAd? = null
    private var adView: HyBidAdView? = null

    override fun sendInterstitial(placementId: String) {
        interstitialAd = HyBidInterstitialAd(activity!!, placementId, object : HyBidInterstitialAd.Listener {
            override fun onInterstitialLoaded() = loaded()
            // The throwable's message may be null, in which case toString is reported instead.
            override fun onInterstitialLoadFailed(error: Throwable) = loadFailed(error.message ?: error.toString())
            override fun onInterstitialImpression() = displayed()
            override fun onInterstitialDismissed() = hidden()
            override fun onInterstitialClick() = clicked()
        }).also { it.load() }
    }

    override fun sendRewarded(placementId: String) {
        rewardedAd = HyBidRewardedAd(activity!!, placementId, object : HyBidRewardedAd.Listener {
            override fun onRewardedLoaded() = loaded()
            override fun onRewardedLoadFailed(error: Throwable) = loadFailed(error.message ?: error.toString())
            override fun onRewardedOpened() = displayed()
            override fun onRewardedClosed() = hidden()
            override fun onRewardedClick() = clicked()
            override fun onReward() = rewarded()
        }).also { it.load() }
    }

    override fun sendBanner(placementId: String) {
        adView = HyBidAdView(activity!!).also {
            // For banners the zone id goes to load rather than to the constructor. No banner event
            // here reports hidden().
            it.load(placementId, object : HyBidAdView.Listener {
                override fun onAdLoaded() = loaded()
                override fun onAdLoadFailed(error: Throwable) = loadFailed(error.message ?: error.toString())
                override fun onAdImpression() = displayed()
                override fun onAdClick() = clicked()
            })
        }
    }

    override fun showInterstitialAd(placementId: String) {
        // Shows only an existing, ready ad. Before sendInterstitial, after destroyInterstitial, or
        // while isReady is false, the chain yields null and displayFailed(-1) is reported.
        interstitialAd?.takeIf { it.isReady }?.show() ?: displayFailed(-1)
    }

    override fun showRewardedAd(placementId: String) {
        // Follows the same readiness rule for the rewarded ad.
        rewardedAd?.takeIf { it.isReady }?.show() ?: displayFailed(-1)
    }

    override fun destroyInterstitial() {
        interstitialAd?.destroy()
        // Cleared so that a later show reports displayFailed(-1) instead of using the destroyed
        // ad.
        interstitialAd = null
        release()
    }

    override fun destroyRewarded() {
        rewardedAd?.destroy()
        rewardedAd = null
        release()
    }

    override fun getBannerView() = adView

    override fun destroyBanner() {
        // The view is destroyed before getBannerView starts returning null.
        adView?.destroy()
        adView = null
        release()
    }
}

/*
 * External-flow manager for the "gam" network: Google Mobile Ads interstitial, rewarded and
 * banner (AdView) ads of one ad unit (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Runs one Google Mobile Ads request per instance. Interstitial and rewarded use the SDK's static
 * load, and the ad object exists only once the load succeeds. It is then stored, given the shared
 * full-screen callback and reported as loaded. A banner AdView is configured and starts loading at
 * once. Destroying detaches the callback or destroys the view, clears the field and calls release.
 */
class GoogleAdsManager(currentWFRid: String) : ExternalNetworkAdsManager(Companion, currentWFRid) {

    companion object : Starter("gam") {
        override fun start(activity: Activity, appId: String, onStarted: () -> Unit) {
            // The config's app id is not passed, because this initialize call takes only the
            // context and a completion callback.
            MobileAds.initialize(activity) { onStarted() }
        }
    }

    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    private var adView: AdView? = null

    /**
     * Shared by interstitial and rewarded ads. The base class picks the listener from the
     * request's ad type.
     */
    private val contentCallback = object : FullScreenContentCallback() {
        // Display is reported when the full-screen content is shown, not on a separate impression
        // event.
        override fun onAdShowedFullScreenContent() = displayed()
        override fun onAdFailedToShowFullScreenContent(adError: AdError) = displayFailed(adError.code)
        override fun onAdClicked() = clicked()
        override fun onAdDismissedFullScreenContent() = hidden()
    }

    override fun sendInterstitial(placementId: String) {
        InterstitialAd.load(activity!!, placementId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                // The content callback is attached before loaded() so that events after a later
                // show are reported.
                interstitialAd = ad.also { it.fullScreenContentCallback = contentCallback }
                loaded()
            }
            override fun onAdFailedToLoad(error: LoadAdError) = loadFailed(error.message)
        })
    }

    override fun sendRewarded(placementId: String) {
        RewardedAd.load(activity!!, placementId, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                rewardedAd = ad.also { it.fullScreenContentCallback = contentCallback }
                loaded()
            }
            override fun onAdFailedToLoad(error: LoadAdError) = loadFailed(error.message)
        })
    }

    override fun sendBanner(placementId: String) {
        adView = AdView(activity!!).apply {
            adUnitId = placementId
            // The ad unit id and size are both set before loadAd, which needs them.
            setAdSize(AdSize.BANNER)
            adListener = object : AdListener() {
                override fun onAdLoaded() = loaded()
                override fun onAdFailedToLoad(adError: LoadAdError) = loadFailed(adError.message)
                override fun onAdImpression() = displayed()
                override fun onAdClicked() = clicked()
            }
            loadAd(AdRequest.Builder().build())
        }
    }

    override fun showInterstitialAd(placementId: String) {
        val ad = interstitialAd
        // Local copies let the null check smart-cast. That would not work on the activity property
        // because it has a custom getter.
        val activity = activity
        if (ad == null || activity == null) displayFailed(-1) else ad.show(activity)
    }

    override fun showRewardedAd(placementId: String) {
        val ad = rewardedAd
        val activity = activity
        // The reward lambda calls rewarded(), which reports only for rewarded requests that have
        // not been released.
        if (ad == null || activity == null) displayFailed(-1) else ad.show(activity) { rewarded() }
    }

    override fun destroyInterstitial() {
        // Detaching the callback stops the SDK calling back into this manager. release already
        // blocks any report that would still arrive.
        interstitialAd?.fullScreenContentCallback = null
        interstitialAd = null
        release()
    }

    override fun destroyRewarded() {
        rewardedAd?.fullScreenContentCallback = null
        rewardedAd = null
        release()
    }

    override fun getBannerView() = adView

    override fun destroyBanner() {
        adView?.destroy()
        adView = null
        release()
    }
}

/*
 * External-flow manager for the "vungle" network: Vungle interstitial, rewarded and banner ads of
 * one placement (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import com.vungle.ads.AdConfig
import com.vungle.ads.BaseAd
import com.vungle.ads.InitializationListener
import com.vungle.ads.InterstitialAd
import com.vungle.ads.RewardedAd
import com.vungle.ads.RewardedAdListener
import com.vungle.ads.VungleAdSize
import com.vungle.ads.VungleAds
import com.vungle.ads.VungleBannerView
import com.vungle.ads.VungleError

/**
 * One listener object serves all three formats, so each format reports through the same base
 * calls.
 */
class VungleAdsManager(currentWFRid: String) : ExternalNetworkAdsManager(Companion, currentWFRid) {

    companion object : Starter("vungle") {
        override fun start(activity: Activity, appId: String, onStarted: () -> Unit) {
            // onError also calls onStarted, so starting continues after a failed init.
            VungleAds.init(activity, appId, object : InitializationListener {
                override fun onSuccess() = onStarted()
                override fun onError(vungleError: VungleError) = onStarted()
            })
        }
    }

    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    private var bannerView: VungleBannerView? = null

    /**
     * Typed as RewardedAdListener so that the same object can also receive onAdRewarded.
     */
    private val adListener = object : RewardedAdListener {
        override fun onAdLoaded(baseAd: BaseAd) = loaded()
        override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) = loadFailed(adError.errorMessage)
        // The start of playback is ignored, and display is reported on the impression instead.
        override fun onAdStart(baseAd: BaseAd) {}
        override fun onAdImpression(baseAd: BaseAd) = displayed()
        override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) = displayFailed(adError.code)
        override fun onAdClicked(baseAd: BaseAd) = clicked()
        override fun onAdLeftApplication(baseAd: BaseAd) {}
        override fun onAdRewarded(baseAd: BaseAd) = rewarded()
        // The end of an ad is reported as hidden().
        override fun onAdEnd(baseAd: BaseAd) = hidden()
    }

    override fun sendInterstitial(placementId: String) {
        interstitialAd = InterstitialAd(activity!!, placementId, AdConfig()).also {
            it.adListener = adListener
            // Passing null means no bid payload is given to load.
            it.load(null)
        }
    }

    override fun sendRewarded(placementId: String) {
        rewardedAd = RewardedAd(activity!!, placementId, AdConfig()).also {
            it.adListener = adListener
            it.load(null)
        }
    }

    override fun sendBanner(placementId: String) {
        bannerView = VungleBannerView(activity!!, placementId, VungleAdSize.BANNER).also {
            it.adListener = adListener
            it.load(null)
        }
    }

    override fun showInterstitialAd(placementId: String) {
        // There is no readiness check here. play returns Unit, so displayFailed(-1) is reported
        // only when no ad object exists.
        interstitialAd?.play(activity) ?: displayFailed(-1)
    }

    override fun showRewardedAd(placementId: String) {
        rewardedAd?.play(activity) ?: displayFailed(-1)
    }

    override fun destroyInterstitial() {
        // Detaching the listener keeps late events from the dropped ad from reaching this manager.
        interstitialAd?.adListener = null
        interstitialAd = null
        release()
    }

    override fun destroyRewarded() {
        rewardedAd?.adListener = null
        // Cleared so that a later showRewardedAd reports displayFailed(-1).
        rewardedAd = null
        release()
    }

    override fun getBannerView() = bannerView

    override fun destroyBanner() {
        // finishAd is called on the banner before the reference is dropped.
        bannerView?.finishAd()
        bannerView = null
        release()
    }
}

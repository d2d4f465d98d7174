/*
 * External-flow manager for the "unity" network: Unity Ads interstitial and rewarded placements
 * (both through UnityAds load/show) and banners of one placement (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

/**
 * Interstitials and rewarded ads share one load listener and one show listener. The two formats
 * differ only in which send or show method the base class calls.
 */
class UnityAdsManager(currentWFRid: String) : ExternalNetworkAdsManager(Companion, currentWFRid) {

    companion object : Starter("unity") {
        override fun start(activity: Activity, appId: String, onStarted: () -> Unit) {
            // The third argument, false, is UnityAds.initialize's test-mode flag.
            UnityAds.initialize(activity, appId, false, object : IUnityAdsInitializationListener {
                override fun onInitializationComplete() = onStarted()
                // Failure also calls onStarted, so starting continues whether or not
                // initialization succeeded.
                override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError, message: String) = onStarted()
            })
        }
    }

    private var bannerView: BannerView? = null

    /**
     * One listener serves every load, so its placementId argument is ignored.
     */
    private val loadListener = object : IUnityAdsLoadListener {
        override fun onUnityAdsAdLoaded(placementId: String) = loaded()
        // Joins the error enum's name and the message with a space. For example, NO_FILL with
        // message "m" becomes "NO_FILL m".
        override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String) = loadFailed("$error $message")
    }

    private val showListener = object : IUnityAdsShowListener {
        // Reports the enum's ordinal as the error code, so the number follows the SDK's
        // declaration order.
        override fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String) = displayFailed(error.ordinal)
        override fun onUnityAdsShowStart(placementId: String) = displayed()
        override fun onUnityAdsShowClick(placementId: String) = clicked()
        // A reward is reported only for COMPLETED, and before hidden(). A skipped show therefore
        // reports only hidden().
        override fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
            if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) rewarded()
            hidden()
        }
    }

    override fun sendInterstitial(placementId: String) = UnityAds.load(placementId, loadListener)

    override fun sendRewarded(placementId: String) = UnityAds.load(placementId, loadListener)

    override fun sendBanner(placementId: String) {
        // Uses a fixed 320x50 size. The view is kept for getBannerView and destroyBanner.
        bannerView = BannerView(activity!!, placementId, UnityBannerSize(320, 50)).also {
            it.setListener(object : BannerView.IListener {
                override fun onBannerLoaded(bannerAdView: BannerView) = loaded()
                override fun onBannerShown(bannerAdView: BannerView) = displayed()
                override fun onBannerClick(bannerAdView: BannerView) = clicked()
                override fun onBannerFailedToLoad(bannerAdView: BannerView, errorInfo: BannerErrorInfo) = loadFailed(errorInfo.errorMessage)
                override fun onBannerLeftApplication(bannerView: BannerView) {}
            })
            // The load result arrives through the listener set just above.
            it.load()
        }
    }

    override fun showInterstitialAd(placementId: String) = UnityAds.show(activity, placementId, showListener)

    override fun showRewardedAd(placementId: String) = UnityAds.show(activity, placementId, showListener)

    /** A loaded Unity Ads placement has no object to destroy; its late events are dropped. */
    override fun destroyInterstitial() = release()

    /**
     * Likewise has no SDK object to destroy.
     */
    override fun destroyRewarded() = release()

    override fun getBannerView() = bannerView

    override fun destroyBanner() {
        // The banner view is destroyed before the reference is dropped.
        bannerView?.destroy()
        bannerView = null
        release()
    }
}

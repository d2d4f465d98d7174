/*
 * External-flow manager for the "chartboost" network: Chartboost interstitial, rewarded and banner
 * ads of one location (the placement id). The config's app id for chartboost is
 * "<app id>:<app signature>" (see ExternalNetworkAdsManager). A banner shows at MAX's show call
 * (showBannerAd), and its impression reports it displayed.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ads.Banner
import com.chartboost.sdk.ads.Interstitial
import com.chartboost.sdk.ads.Rewarded
import com.chartboost.sdk.callbacks.BannerCallback
import com.chartboost.sdk.callbacks.RewardedCallback
import com.chartboost.sdk.callbacks.InterstitialCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.RewardEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent

/**
 * Runs one Chartboost interstitial, rewarded or banner request per instance. A single callback
 * object implements all three callback interfaces, and the base class routes each event by the
 * request's ad type. Each send method creates the SDK ad with the location id and that callback,
 * then calls cache. Destroying clears the cache, or detaches the banner, before release stops
 * further reports.
 */
class ChartboostAdsManager(currentWFRid: String) : ExternalNetworkAdsManager(Companion, currentWFRid) {

    companion object : Starter("chartboost") {
        override fun start(activity: Activity, appId: String, onStarted: () -> Unit) {
            // Example: "abc:def" gives app id "abc" and signature "def". "abc" with no colon gives
            // "abc" and an empty signature, because substringAfter returns the given default when
            // the delimiter is missing.
            Chartboost.startWithAppId(activity, appId.substringBefore(":"), appId.substringAfter(":", "")) { onStarted() }
        }
    }

    private var interstitial: Interstitial? = null
    private var rewardedAd: Rewarded? = null
    private var banner: Banner? = null

    /** One callback for every format: the rewarded one holds all the events. */
    private val callback = object : RewardedCallback, InterstitialCallback, BannerCallback {
        // Load success and load failure share this callback, and a null error means the ad was
        // cached.
        override fun onAdLoaded(cacheEvent: CacheEvent, cacheError: CacheError?) = if (cacheError == null) loaded() else loadFailed(cacheError.toString())
        override fun onAdRequestedToShow(showEvent: ShowEvent) {}
        // Only show errors are reported here, using the error enum's ordinal as the code. A
        // successful display is reported from onImpressionRecorded instead.
        override fun onAdShown(showEvent: ShowEvent, showError: ShowError?) { if (showError != null) displayFailed(showError.code.ordinal) }
        override fun onImpressionRecorded(impressionEvent: ImpressionEvent) = displayed()
        // A click that comes with an error is not reported.
        override fun onAdClicked(clickEvent: ClickEvent, clickError: ClickError?) { if (clickError == null) clicked() }
        override fun onRewardEarned(rewardEvent: RewardEvent) = rewarded()
        override fun onAdDismiss(dismissEvent: DismissEvent) = hidden()
    }

    override fun sendInterstitial(placementId: String) {
        interstitial = Interstitial(placementId, callback).also { it.cache() }
    }

    override fun sendRewarded(placementId: String) {
        rewardedAd = Rewarded(placementId, callback).also { it.cache() }
    }

    override fun sendBanner(placementId: String) {
        banner = Banner(activity!!, placementId, Banner.BannerSize.STANDARD, callback).also { it.cache() }
    }

    override fun showInterstitialAd(placementId: String) {
        // displayFailed(-1) is reported only when no interstitial was created. An uncached ad is
        // left to the SDK, which reports it through onAdShown with an error.
        interstitial?.show() ?: displayFailed(-1)
    }

    override fun showRewardedAd(placementId: String) {
        rewardedAd?.show() ?: displayFailed(-1)
    }

    /**
     * This is not an override of the base class, and it does nothing when no banner has been
     * created.
     */
    fun showBannerAd() {
        banner?.show()
    }

    override fun destroyInterstitial() {
        interstitial?.clearCache()
        interstitial = null
        release()
    }

    override fun destroyRewarded() {
        rewardedAd?.clearCache()
        rewardedAd = null
        release()
    }

    override fun getBannerView() = banner

    override fun destroyBanner() {
        // The banner is detached instead of cache-cleared.
        banner?.detach()
        banner = null
        release()
    }
}

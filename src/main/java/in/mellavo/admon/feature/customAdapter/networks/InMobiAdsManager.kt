/*
 * External-flow manager for the "inmobi" network: InMobi interstitial and rewarded ads (both
 * InMobiInterstitial) and banners of one numeric placement id (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import org.json.JSONObject

/**
 * Runs one InMobi request per instance. Interstitial and rewarded both load an InMobiInterstitial
 * with one shared listener, and the base class decides from the ad type which listener hears the
 * events. Banners use InMobiBanner with their own listener. Placement ids must parse as a Long,
 * and that is checked before any SDK call.
 */
class InMobiAdsManager(currentWFRid: String) : ExternalNetworkAdsManager(Companion, currentWFRid) {

    companion object : Starter("inmobi") {
        override fun start(activity: Activity, appId: String, onStarted: () -> Unit) {
            // An empty JSON object is passed as the extra init parameter. Any answer runs
            // onStarted.
            InMobiSdk.init(activity, appId, JSONObject()) { onStarted() }
        }
    }

    private var fullscreenAd: InMobiInterstitial? = null
    private var banner: InMobiBanner? = null

    private val fullscreenListener = object : InterstitialAdEventListener() {
        override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) = loaded()
        override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) = loadFailed(status.message)
        override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) = displayed()
        override fun onAdDisplayFailed(ad: InMobiInterstitial) = displayFailed(-1)
        override fun onAdClicked(ad: InMobiInterstitial, params: Map<Any, Any>) = clicked()
        override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: Map<Any, Any>) = rewarded()
        override fun onAdDismissed(ad: InMobiInterstitial) = hidden()
    }

    /**
     * Example: "1234567" is accepted. "abc" and "" are rejected, so request returns false without
     * touching the SDK.
     */
    override fun acceptsPlacementId(placementId: String): Boolean = placementId.toLongOrNull() != null

    private fun loadFullscreen(placementId: String) {
        // toLong cannot fail here, because acceptsPlacementId has already checked the id.
        fullscreenAd = InMobiInterstitial(activity!!, placementId.toLong(), fullscreenListener).also { it.load() }
    }

    override fun sendInterstitial(placementId: String) = loadFullscreen(placementId)

    override fun sendRewarded(placementId: String) = loadFullscreen(placementId)

    override fun sendBanner(placementId: String) {
        banner = InMobiBanner(activity!!, placementId.toLong()).also {
            it.setListener(object : BannerAdEventListener() {
                override fun onAdLoadSucceeded(ad: InMobiBanner, info: AdMetaInfo) = loaded()
                override fun onAdLoadFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) = loadFailed(status.message)
                override fun onAdImpression(ad: InMobiBanner) = displayed()
                // The banner listener reports only load, impression and click, since the base
                // class ignores display failures and hides for banners.
                override fun onAdClicked(ad: InMobiBanner, params: Map<Any, Any>) = clicked()
            })
            it.load()
        }
    }

    override fun showInterstitialAd(placementId: String) {
        // Reports displayFailed(-1) when no ad exists or when isReady is false, for example while
        // the load is still running.
        fullscreenAd?.takeIf { it.isReady }?.show() ?: displayFailed(-1)
    }

    override fun showRewardedAd(placementId: String) = showInterstitialAd(placementId)

    override fun destroyInterstitial() {
        // The ad object is only dropped, with no SDK destroy call. release stops any further
        // reports.
        fullscreenAd = null
        release()
    }

    override fun destroyRewarded() {
        fullscreenAd = null
        release()
    }

    override fun getBannerView() = banner

    override fun destroyBanner() {
        banner?.destroy()
        banner = null
        release()
    }
}

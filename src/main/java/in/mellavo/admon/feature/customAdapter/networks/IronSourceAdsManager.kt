/*
 * External-flow manager for the "ironsource" network: ironSource demand-only interstitial,
 * rewarded video and banner instances (the placement id is the instance id). The SDK has one
 * listener per full-screen format; the companion hands each event to the manager of that instance
 * (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import android.app.Activity
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener

/**
 * Serves as the instance listener for all three formats. Interstitial and rewarded events reach
 * these overrides through the companion's maps, while banner events arrive directly from the
 * layout it is registered on, so banners need no map entry.
 */
class IronSourceAdsManager(currentWFRid: String) : ExternalNetworkAdsManager(Companion, currentWFRid),
    ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener, ISDemandOnlyBannerListener {

    companion object : Starter("ironsource") {
        /**
         * Keyed by instance id, with at most one manager per id. A later sendInterstitial for the
         * same id overwrites the entry, so from then on that id's events reach only the newer
         * manager. Events for an id with no entry are dropped by the safe call.
         */
        private val interstitials = mutableMapOf<String, IronSourceAdsManager>()
        /**
         * Works like interstitials, but for rewarded video instances.
         */
        private val rewardedVideos = mutableMapOf<String, IronSourceAdsManager>()

        override fun start(activity: Activity, appId: String, onStarted: () -> Unit) {
            // Initializes demand-only mode for interstitial, rewarded video and banner in one
            // call. This code registers no completion callback for it.
            IronSource.initISDemandOnly(activity, appId, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.BANNER)
            // Set once per start as the SDK-wide interstitial listener. Each method looks up the
            // manager registered for the event's instance id and passes the same arguments on.
            IronSource.setISDemandOnlyInterstitialListener(object : ISDemandOnlyInterstitialListener {
                override fun onInterstitialAdReady(instanceId: String) { interstitials[instanceId]?.onInterstitialAdReady(instanceId) }
                override fun onInterstitialAdLoadFailed(instanceId: String, error: IronSourceError) { interstitials[instanceId]?.onInterstitialAdLoadFailed(instanceId, error) }
                override fun onInterstitialAdOpened(instanceId: String) { interstitials[instanceId]?.onInterstitialAdOpened(instanceId) }
                override fun onInterstitialAdClosed(instanceId: String) { interstitials[instanceId]?.onInterstitialAdClosed(instanceId) }
                override fun onInterstitialAdShowFailed(instanceId: String, error: IronSourceError) { interstitials[instanceId]?.onInterstitialAdShowFailed(instanceId, error) }
                override fun onInterstitialAdClicked(instanceId: String) { interstitials[instanceId]?.onInterstitialAdClicked(instanceId) }
            })
            // Does the same for rewarded video, including the reward event.
            IronSource.setISDemandOnlyRewardedVideoListener(object : ISDemandOnlyRewardedVideoListener {
                override fun onRewardedVideoAdLoadSuccess(instanceId: String) { rewardedVideos[instanceId]?.onRewardedVideoAdLoadSuccess(instanceId) }
                override fun onRewardedVideoAdLoadFailed(instanceId: String, error: IronSourceError) { rewardedVideos[instanceId]?.onRewardedVideoAdLoadFailed(instanceId, error) }
                override fun onRewardedVideoAdOpened(instanceId: String) { rewardedVideos[instanceId]?.onRewardedVideoAdOpened(instanceId) }
                override fun onRewardedVideoAdClosed(instanceId: String) { rewardedVideos[instanceId]?.onRewardedVideoAdClosed(instanceId) }
                override fun onRewardedVideoAdShowFailed(instanceId: String, error: IronSourceError) { rewardedVideos[instanceId]?.onRewardedVideoAdShowFailed(instanceId, error) }
                override fun onRewardedVideoAdClicked(instanceId: String) { rewardedVideos[instanceId]?.onRewardedVideoAdClicked(instanceId) }
                override fun onRewardedVideoAdRewarded(instanceId: String) { rewardedVideos[instanceId]?.onRewardedVideoAdRewarded(instanceId) }
            })
            // Runs right after the listeners are set, without waiting for any SDK result.
            onStarted()
        }
    }

    /**
     * Holds the id passed to the most recent send call, and stays empty until then. The destroy
     * methods rely on it to remove the map entry and to destroy the banner.
     */
    private var instanceId = ""
    private var bannerLayout: ISDemandOnlyBannerLayout? = null

    override fun sendInterstitial(placementId: String) {
        // Stored first so that a later destroyInterstitial can find the entry it must remove.
        instanceId = placementId
        // Registered before the load call, so any event the SDK sends for this id finds this
        // manager.
        interstitials[placementId] = this
        // Throws NullPointerException if the base class's activity is null.
        IronSource.loadISDemandOnlyInterstitial(activity!!, placementId)
    }

    override fun sendRewarded(placementId: String) {
        instanceId = placementId
        rewardedVideos[placementId] = this
        IronSource.loadISDemandOnlyRewardedVideo(activity!!, placementId)
    }

    override fun sendBanner(placementId: String) {
        instanceId = placementId
        // Uses the fixed ISBannerSize.BANNER. The layout is kept so that getBannerView can return
        // it.
        bannerLayout = IronSource.createBannerForDemandOnly(activity!!, ISBannerSize.BANNER).also {
            // Banner events come straight to this manager and skip the companion.
            it.setBannerDemandOnlyListener(this)
            IronSource.loadISDemandOnlyBanner(activity!!, it, placementId)
        }
    }

    /**
     * Shows by instance id. The result comes back through the companion's listener as an opened or
     * show-failed event.
     */
    override fun showInterstitialAd(placementId: String) = IronSource.showISDemandOnlyInterstitial(placementId)
    override fun showRewardedAd(placementId: String) = IronSource.showISDemandOnlyRewardedVideo(placementId)

    override fun destroyInterstitial() {
        // The two-argument remove deletes the entry only while it still maps to this manager. For
        // example, if manager A and then manager B load id "x", destroying A leaves B's
        // registration in place.
        interstitials.remove(instanceId, this)
        release()
    }

    override fun destroyRewarded() {
        rewardedVideos.remove(instanceId, this)
        release()
    }

    /**
     * Null before sendBanner and after destroyBanner.
     */
    override fun getBannerView() = bannerLayout

    override fun destroyBanner() {
        // Destroys by the id of the last send call.
        IronSource.destroyISDemandOnlyBanner(instanceId)
        bannerLayout = null
        release()
    }

    /**
     * The instanceId parameters go unused, because events were already routed to this manager by
     * id. Interstitial and rewarded events map to the same base calls.
     */
    override fun onInterstitialAdReady(instanceId: String) = loaded()
    /**
     * Load failures pass the SDK's error message, while show failures pass its numeric error code.
     */
    override fun onInterstitialAdLoadFailed(instanceId: String, error: IronSourceError) = loadFailed(error.errorMessage)
    override fun onInterstitialAdOpened(instanceId: String) = displayed()
    override fun onInterstitialAdClosed(instanceId: String) = hidden()
    override fun onInterstitialAdShowFailed(instanceId: String, error: IronSourceError) = displayFailed(error.errorCode)
    override fun onInterstitialAdClicked(instanceId: String) = clicked()
    override fun onRewardedVideoAdLoadSuccess(instanceId: String) = loaded()
    override fun onRewardedVideoAdLoadFailed(instanceId: String, error: IronSourceError) = loadFailed(error.errorMessage)
    override fun onRewardedVideoAdOpened(instanceId: String) = displayed()
    override fun onRewardedVideoAdClosed(instanceId: String) = hidden()
    override fun onRewardedVideoAdShowFailed(instanceId: String, error: IronSourceError) = displayFailed(error.errorCode)
    override fun onRewardedVideoAdClicked(instanceId: String) = clicked()
    /**
     * Within this class, only rewarded video calls rewarded().
     */
    override fun onRewardedVideoAdRewarded(instanceId: String) = rewarded()
    override fun onBannerAdLoaded(instanceId: String) = loaded()
    override fun onBannerAdLoadFailed(instanceId: String, error: IronSourceError) = loadFailed(error.errorMessage)
    /**
     * A shown banner counts as displayed. No banner event here calls hidden().
     */
    override fun onBannerAdShown(instanceId: String) = displayed()
    override fun onBannerAdClicked(instanceId: String) = clicked()
    override fun onBannerAdLeftApplication(instanceId: String) {}
}

/*
 * Common part of the external-flow network managers. A manager serves one placement request of
 * one format (1 interstitial, 2 banner, 3 rewarded): the network manager sends the request to its
 * SDK and hands each SDK callback to loaded, loadFailed, displayed, displayFailed, clicked,
 * rewarded and hidden, which report it to the listener of that format with the placement id, the
 * placement's cpm and the request's start time. The companion (Starter) starts the network's SDK
 * once, with the app id of the custom adapter config; requests made before the SDK answered wait
 * for it.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import `in`.mellavo.admon.constants.MediationConstants
import android.app.Activity
import android.os.Handler
import android.os.Looper
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

abstract class ExternalNetworkAdsManager(private val starter: Starter, protected val currentWFRid: String) : NetworkInterface {

    private var adType = 0
    private var released = false
    private var placementInfo: PlacementInfo? = null
    private var reqStartTime = 0L

    protected val activity: Activity? get() = AdmonMediationSettings.instance.activity

    protected abstract fun sendInterstitial(placementId: String)
    protected abstract fun sendRewarded(placementId: String)
    protected abstract fun sendBanner(placementId: String)

    /** Whether the network takes this placement id. */
    protected open fun acceptsPlacementId(placementId: String): Boolean = placementId.isNotEmpty()

    /** Sends the request once the SDK has started; false when it cannot be sent (no activity, bad id). */
    private fun request(adType: Int, placementInfo: PlacementInfo, send: (String) -> Unit): Boolean {
        if (activity == null || !acceptsPlacementId(placementInfo.placementId)) return false
        this.adType = adType
        this.placementInfo = placementInfo
        reqStartTime = MediationUtil.currentTimestampMs
        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: ${starter.networkName}: load $adType ${placementInfo.placementId} $currentWFRid")
        starter.whenStarted {
            if (released) return@whenStarted
            try {
                send(placementInfo.placementId)
            } catch (e: Exception) {
                loadFailed(e.toString())
            }
        }
        return true
    }

    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean = request(MediationConstants.AD_TYPE_INTERSTITIAL, placementInfo, ::sendInterstitial)
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean = request(MediationConstants.AD_TYPE_REWARDED, placementInfo, ::sendRewarded)
    override fun loadBannerAd(placementInfo: PlacementInfo): Boolean = request(MediationConstants.AD_TYPE_BANNER, placementInfo, ::sendBanner)
    override fun getExtraInfo(): Map<String, String> = mapOf("network" to starter.networkName, "placement_id" to (placementInfo?.placementId ?: ""))

    /** After destroy the SDK's late events of this request are not reported. */
    protected fun release() {
        released = true
    }

    protected fun loaded() {
        val placement = placementInfo?.takeIf { !released } ?: return
        when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> PSCustomAdapterInterstitialAdListener.getInstance()?.onInterstitialAdLoaded(placement.placementId, placement.cpm, reqStartTime)
            MediationConstants.AD_TYPE_REWARDED -> PSCustomAdapterRewardedAdListener.getInstance()?.onRewardedAdLoaded(placement.placementId, placement.cpm, reqStartTime)
            MediationConstants.AD_TYPE_BANNER -> PSCustomAdapterBannerAdListener.getInstance()?.let {
                it.createRequestTrackingDetails(placement.placementId, placement.cpm, MediationUtil.getTimeDifference(reqStartTime), "load_success")
                it.onAdLoaded(placement.placementId)
            }
        }
    }

    protected fun loadFailed(error: String) {
        val placement = placementInfo?.takeIf { !released } ?: return
        when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> PSCustomAdapterInterstitialAdListener.getInstance()?.onInterstitialAdLoadFailed(placement.placementId, placement.cpm, reqStartTime, error)
            MediationConstants.AD_TYPE_REWARDED -> PSCustomAdapterRewardedAdListener.getInstance()?.onRewardedAdLoadFailed(placement.placementId, placement.cpm, reqStartTime, error)
            MediationConstants.AD_TYPE_BANNER -> PSCustomAdapterBannerAdListener.getInstance()?.let {
                it.createRequestTrackingDetails(placement.placementId, placement.cpm, MediationUtil.getTimeDifference(reqStartTime), error)
                it.onAdLoadFailed(placement.placementId)
            }
        }
    }

    protected fun displayed() {
        if (released) return
        when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> PSCustomAdapterInterstitialAdListener.getInstance()?.onInterstitialAdDisplayed(getExtraInfo())
            MediationConstants.AD_TYPE_REWARDED -> PSCustomAdapterRewardedAdListener.getInstance()?.onRewardedAdDisplayed(getExtraInfo())
            MediationConstants.AD_TYPE_BANNER -> PSCustomAdapterBannerAdListener.getInstance()?.onBannerAdDisplayed()
        }
    }

    protected fun displayFailed(errorCode: Int) {
        if (released) return
        when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> PSCustomAdapterInterstitialAdListener.getInstance()?.onInterstitialAdDisplayFailed(errorCode)
            MediationConstants.AD_TYPE_REWARDED -> PSCustomAdapterRewardedAdListener.getInstance()?.onRewardedAdDisplayFailed(errorCode)
        }
    }

    protected fun clicked() {
        if (released) return
        when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> PSCustomAdapterInterstitialAdListener.getInstance()?.onInterstitialAdClicked()
            MediationConstants.AD_TYPE_REWARDED -> PSCustomAdapterRewardedAdListener.getInstance()?.onRewardedAdClicked()
            MediationConstants.AD_TYPE_BANNER -> PSCustomAdapterBannerAdListener.getInstance()?.onAdClicked()
        }
    }

    protected fun rewarded() {
        if (!released && adType == MediationConstants.AD_TYPE_REWARDED) PSCustomAdapterRewardedAdListener.getInstance()?.onUserRewarded()
    }

    protected fun hidden() {
        if (released) return
        when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> PSCustomAdapterInterstitialAdListener.getInstance()?.onInterstitialAdHidden()
            MediationConstants.AD_TYPE_REWARDED -> PSCustomAdapterRewardedAdListener.getInstance()?.onRewardedAdHidden()
        }
    }

    /**
     * Companion part: initialize starts the SDK once with the network's app id from the custom
     * adapter config; start calls its argument when the SDK answered, and the requests waiting
     * for it are sent then (a failed start lets the SDK answer them with its error). The SDK is
     * called on the main thread, where its callbacks arrive too.
     */
    abstract class Starter(val networkName: String) {
        private val mainThread = Handler(Looper.getMainLooper())
        private var asked = false
        private var started = false
        private val waiting = mutableListOf<() -> Unit>()

        protected abstract fun start(activity: Activity, appId: String, onStarted: () -> Unit)

        @Synchronized
        fun initialize() {
            val activity = AdmonMediationSettings.instance.activity ?: return
            if (asked) return
            asked = true
            val appId = CustomAdapterController.instance.getCustomAdapterAppIdConfig()?.getAppId(networkName) ?: ""
            mainThread.post { start(activity, appId, ::onStarted) }
        }

        private fun onStarted() {
            Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: $networkName started")
            val ready = synchronized(this) {
                started = true
                waiting.toList().also { waiting.clear() }
            }
            ready.forEach { it() }
        }

        @Synchronized
        fun whenStarted(send: () -> Unit) {
            if (started) mainThread.post(send) else waiting.add(send)
        }
    }
}

/*
 * Banner member of the external waterfall listeners (see PSCustomAdapterAdListener): answers the
 * adapter's banner load request with the highest-cpm loaded banner view at or above the ps
 * placement's cpm floor; that banner is then the shown one until the next request replaces it.
 * The network's impression of the banner is reported to the adapter as displayed.
 */
package `in`.mellavo.admon.feature.customAdapter.listener.external

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.networks.ChartboostAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.NetworkInterface

/**
 * One shared instance, made by getInstance; the private constructor leaves currentWFConfig empty
 * until getInstance fills it.
 */
class PSCustomAdapterBannerAdListener private constructor() : PSCustomAdapterAdListener(MediationConstants.AD_TYPE_BANNER) {

    private var bannerListener: EcaBannerAdListener? = null

    companion object {
        @Volatile
        private var sharedInstance: PSCustomAdapterBannerAdListener? = null

        @Synchronized
        fun getInstance(): PSCustomAdapterBannerAdListener? {
            // Returns null, and caches nothing, while the controller has no external flow config.
            // currentWFConfig is set only when the instance is created.
            sharedInstance?.let { return it }
            val wfConfig = CustomAdapterController.instance.getCustomAdapterExternalFlowWCConfig() ?: return null
            return PSCustomAdapterBannerAdListener().also {
                it.currentWFConfig = wfConfig.getBannerConfig()
                sharedInstance = it
            }
        }
    }

    override fun loadAdForPlacement(placementInfo: PlacementInfo) {
        val manager = managerFor(placementInfo.networkName) ?: return
        // Unknown networks, and managers whose loadBannerAd returns false, never become live, so a
        // later load callback for them is ignored.
        if (manager.loadBannerAd(placementInfo)) liveRequests.add(Pair(placementInfo, manager))
    }

    override fun destroyRequest(requestInfo: Pair<PlacementInfo?, NetworkInterface?>, sendAnalytics: Boolean, destroyReason: String): Boolean {
        // A pair with a null half is left untouched and reported as not destroyed, which also
        // keeps callers from requesting it again.
        if (requestInfo.first == null || requestInfo.second == null) return false
        requestInfo.second?.destroyBanner()
        liveRequests.remove(requestInfo)
        loadedRequests.remove(requestInfo)
        cancelScheduledDestroy(requestInfo)
        adUnitsLoadAcknowledged.remove(requestInfo)
        if (sendAnalytics) track("ad_flushed", requestInfo.first!!.networkName, requestInfo.first!!.cpm.toString(), "", destroyReason)
        return true
    }

    fun processMaxLoadRequest(adListener: EcaBannerAdListener, psPlacementId: String, incomingAdUnitId: String): Boolean {
        try {
            val cpmFloor = ExternalCustomAdapterController.instance.getCpmForPsPlacementId(psPlacementId)
            val loaded = maxCpmLoadedRequest
            // Fails when nothing usable is loaded or the best cpm is under the floor: with a floor
            // of 120, a best loaded cpm of 150 is served and 100 fails.
            if (loaded?.first == null || loaded.second == null || loaded.first!!.cpm < cpmFloor) {
                adListener.onAdViewAdLoadFailed(204)
                return false
            }
            // The previous banner is destroyed unless it is the one being served again, and its
            // placement is not requested again here.
            currentShownRequest?.let { if (it !== loaded) destroyRequest(it, false, "banner_replaced") }
            bannerListener = adListener
            // Taken out of loadedRequests with its expiry cancelled, so it can't be offered or
            // flushed while on screen. The same placement is then requested again to keep a spare.
            loadedRequests.remove(loaded)
            cancelScheduledDestroy(loaded)
            currentShownRequest = loaded
            ExternalCustomAdapterController.instance.setNetworkShown(MediationConstants.AD_TYPE_BANNER, loaded.first!!.networkName)
            // An empty extra-info map is passed as null.
            adListener.onAdViewAdLoaded(loaded.second!!.getBannerView(), loaded.second!!.getExtraInfo().ifEmpty { null })
            sendLoadMaxSuccessTracking(incomingAdUnitId, psPlacementId, loaded)
            loaded.first?.let { loadAdForPlacement(it) }
            return true
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(Exception("mediation log: max: customAdapter: external: banner: processMaxLoadRequest: error: $e"))
            adListener.onAdViewAdLoadFailed(-5209)
            return false
        }
    }

    /** MAX's show call for the shown banner: a Chartboost banner shows then. */
    fun sendBannerShowCall() {
        (currentShownRequest?.second as? ChartboostAdsManager)?.showBannerAd()
    }

    /** Reports the shown banner's impression to its adapter. */
    fun onBannerAdDisplayed() {
        // bannerListener is the adapter listener of the last served banner.
        bannerListener?.onAdViewAdDisplayed()
        onAdDisplayed()
    }
}

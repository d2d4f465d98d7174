/*
 * Routes load and show requests from an external custom adapter to the per-format singleton
 * listeners that run the actual ad flow. initialize starts every network manager, but only when
 * the controller reports a running external flow and a loaded config. Each load method checks, in
 * order, the caller's listener, the controller gate for that format, the format singleton and then
 * the two ids. It reports the first problem through the caller's failure callback. A request that
 * passes every check goes to the singleton, and its outcome is logged with a timestamp. Show
 * methods skip the controller gate and go straight to the singleton.
 */
package `in`.mellavo.admon.feature.customAdapter

import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaEventManagerInterface
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaRewardedAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.feature.customAdapter.networks.BidMachineAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.ChartboostAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.FyberAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.GoogleAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.InMobiAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.IronSourceAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.UnityAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.VerveAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.VungleAdsManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class ECAEventManager: EcaEventManagerInterface {

    /**
     * These error codes go back through the caller's failure callbacks. NOT_INITIALIZED covers a
     * missing flow, config or load singleton. BAD_REQUEST covers a null or empty id, and also a
     * missing singleton on show calls.
     */
    companion object {
        const val MAX_ADAPTER_ERROR_NOT_INITIALIZED = -5009
        const val MAX_ADAPTER_ERROR_BAD_REQUEST = -5003
    }

    /**
     * Returns true only after every network manager has been started, one after another in the
     * listed order. The gate needs both a running external flow for the user and a config result
     * equal to true. A false or null config result returns false without touching any manager. The
     * params argument is not read.
     */
    override fun initialize(params: Any?): Boolean {
        var controller = CustomAdapterController.instance
        if (controller.isAnyExternalFlowLogicRunningForUser() && controller.getIsCustomAdapterConfigLoaded() == true) {
            InMobiAdsManager.initialize()
            VungleAdsManager.initialize()
            UnityAdsManager.initialize()
            FyberAdsManager.initialize()
            IronSourceAdsManager.initialize()
            ChartboostAdsManager.initialize()
            GoogleAdsManager.initialize()
            VerveAdsManager.initialize()
            BidMachineAdsManager.initialize()
            return true
        }
        return false
    }

    override fun loadAdView(bannerEventListener: EcaBannerAdListener?, psId: String?, externalAdId: String?) {
        // With no listener there is nowhere to report a failure, so the call only logs and
        // returns, and the caller gets no callback at all.
        if (bannerEventListener == null){
            Logger.d("Debug:", "mediation log: max: customAdapter: external banner: bannerEventListener is NULL, returning")
            return
        }

        Logger.d("Debug:", "mediation log: max: customAdapter: external banner: loadAdViewAd: $psId")


        var controller = CustomAdapterController.instance
        // This gate covers the banner format only. When it fails, the else branch reports
        // MAX_ADAPTER_ERROR_NOT_INITIALIZED, the same code as a missing singleton.
        if (controller.isExternalFlowRunningForBanners() && controller.getIsCustomAdapterConfigLoaded() == true) {
            var psCustomAdapterBannerAdListener = PSCustomAdapterBannerAdListener.getInstance()
            if (psCustomAdapterBannerAdListener == null) {
                bannerEventListener.onAdViewAdLoadFailed(MAX_ADAPTER_ERROR_NOT_INITIALIZED)
                return
            }

            // The ids are checked after the singleton, so a request with both a missing singleton
            // and an empty psId reports NOT_INITIALIZED. Example: psId "" with a valid
            // externalAdId, flow running and singleton present, gives onAdViewAdLoadFailed(-5003).
            if (psId.isNullOrEmpty()) {
                bannerEventListener.onAdViewAdLoadFailed(MAX_ADAPTER_ERROR_BAD_REQUEST)
                return
            }
            if (externalAdId.isNullOrEmpty()){
                bannerEventListener.onAdViewAdLoadFailed(MAX_ADAPTER_ERROR_BAD_REQUEST)
                return
            }

            // The timestamp is taken before processMaxLoadRequest runs, so the logged entry marks
            // when the request arrived. The returned loadStatus is only recorded under
            // externalAdId and psId, and this method sends the caller no further callback itself.
            var timestamp = MediationUtil.currentTimestamp
            var loadStatus: Boolean = psCustomAdapterBannerAdListener.processMaxLoadRequest(bannerEventListener, psId, externalAdId)
            psCustomAdapterBannerAdListener.appendPsIdLoadStatus(externalAdId, psId, loadStatus, timestamp)
        } else {
            bannerEventListener.onAdViewAdLoadFailed(MAX_ADAPTER_ERROR_NOT_INITIALIZED)
        }
    }

    override fun loadInterstitialAd(interstitialEventListener: EcaInterstitialAdListener?, psId: String?, externalAdId: String?) {

        if (interstitialEventListener == null){
            Logger.d("Debug:", "mediation log: max: customAdapter: external interstitial: interstitialEventListener is NULL, returning")
            return
        }
        Logger.d("Debug:", "mediation log: max: customAdapter: external: interstitial: loadInterstitialAd: $psId")

        var controller = CustomAdapterController.instance
        // This follows the same checks in the same order as loadAdView, using the interstitial
        // gate, singleton and load-failure callback.
        if (controller.isExternalFlowRunningForInterstitial() && controller.getIsCustomAdapterConfigLoaded() == true) {
            var psCustomAdapterInterstitialAdListener = PSCustomAdapterInterstitialAdListener.getInstance()
            if (psCustomAdapterInterstitialAdListener == null) {
                interstitialEventListener.onInterstitialAdLoadFailed(MAX_ADAPTER_ERROR_NOT_INITIALIZED)
                return
            }

            if (psId.isNullOrEmpty()) {
                interstitialEventListener.onInterstitialAdLoadFailed(MAX_ADAPTER_ERROR_BAD_REQUEST)
                return
            }
            if (externalAdId.isNullOrEmpty()){
                interstitialEventListener.onInterstitialAdLoadFailed(MAX_ADAPTER_ERROR_BAD_REQUEST)
                return
            }

            // The status is recorded whether it is true or false, keyed by externalAdId and psId
            // and stamped with the time taken before processing.
            var timestamp = MediationUtil.currentTimestamp
            var loadStatus: Boolean = psCustomAdapterInterstitialAdListener.processLoadRequest(interstitialEventListener, psId, externalAdId)
            psCustomAdapterInterstitialAdListener.appendPsIdLoadStatus(externalAdId, psId, loadStatus, timestamp)
        } else {
            interstitialEventListener.onInterstitialAdLoadFailed(MAX_ADAPTER_ERROR_NOT_INITIALIZED)
        }

    }

    override fun loadRewardedAd(rewardedEventListener: EcaRewardedAdListener?, psId: String?, externalAdId: String?) {

        if (rewardedEventListener == null){
            Logger.d("Debug:", "mediation log: max: customAdapter: external rewarded: rewardedEventListener is NULL, returning")
            return
        }
        Logger.d("Debug:", "mediation log: max: customAdapter: external rewarded: loadRewardedAd: $psId")

        var controller = CustomAdapterController.instance
        // This mirrors the interstitial load path, using the rewarded gate, singleton and failure
        // callback.
        if (controller.isExternalFlowRunningForRewarded() && controller.getIsCustomAdapterConfigLoaded() == true) {
            var psCustomAdapterRewardedAdListener = PSCustomAdapterRewardedAdListener.getInstance()
            if (psCustomAdapterRewardedAdListener == null) {
                rewardedEventListener.onRewardedAdLoadFailed(MAX_ADAPTER_ERROR_NOT_INITIALIZED)
                return
            }

            if (psId.isNullOrEmpty()) {
                rewardedEventListener.onRewardedAdLoadFailed(MAX_ADAPTER_ERROR_BAD_REQUEST)
                return
            }
            if (externalAdId.isNullOrEmpty()){
                rewardedEventListener.onRewardedAdLoadFailed(MAX_ADAPTER_ERROR_BAD_REQUEST)
                return
            }

            var timestamp = MediationUtil.currentTimestamp
            var loadStatus: Boolean = psCustomAdapterRewardedAdListener.processLoadRequest(rewardedEventListener, psId, externalAdId)
            psCustomAdapterRewardedAdListener.appendPsIdLoadStatus(externalAdId, psId, loadStatus, timestamp)
        } else {
            rewardedEventListener.onRewardedAdLoadFailed(MAX_ADAPTER_ERROR_NOT_INITIALIZED)
        }

    }

    /**
     * Show has no controller gate. It needs only the listener, the interstitial singleton and both
     * ids, so a show goes through even when the external flow check would fail. A missing
     * singleton here reports MAX_ADAPTER_ERROR_BAD_REQUEST through onInterstitialAdDisplayFailed,
     * not NOT_INITIALIZED.
     */
    override fun showInterstitialAd(interstitialEventListener: EcaInterstitialAdListener?, psId: String?, externalAdId: String?) {
        if (interstitialEventListener == null){
            Logger.d("Debug:", "mediation log: max: customAdapter: external interstitial: interstitialEventListener is NULL, returning")
            return
        }
        Logger.d("Debug:", "mediation log: max: customAdapter: external: interstitial: showInterstitialAd: $psId")

        var psCustomAdapterInterstitialAdListener = PSCustomAdapterInterstitialAdListener.getInstance()
        if (psCustomAdapterInterstitialAdListener == null) {
            interstitialEventListener.onInterstitialAdDisplayFailed(MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }

        if (psId.isNullOrEmpty()) {
            interstitialEventListener.onInterstitialAdDisplayFailed(MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }
        if (externalAdId.isNullOrEmpty()){
            interstitialEventListener.onInterstitialAdDisplayFailed(MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }

        // Unlike loads, displays record no timestamp or status here, and the result rests with
        // processDisplayRequest.
        psCustomAdapterInterstitialAdListener.processDisplayRequest(interstitialEventListener, psId, externalAdId)
    }

    /**
     * This runs the same checks in the same order as showInterstitialAd, reporting through the
     * rewarded display-failure callback.
     */
    override fun showRewardedAd(rewardedEventListener: EcaRewardedAdListener?, psId: String?, externalAdId: String?) {
        if (rewardedEventListener == null){
            Logger.d("Debug:", "mediation log: max: customAdapter: external rewarded: rewardedEventListener is NULL, returning")
            return
        }
        Logger.d("Debug:", "mediation log: max: customAdapter: external rewarded: showRewardedAd: $psId")

        var psCustomAdapterRewardedAdListener = PSCustomAdapterRewardedAdListener.getInstance()
        if (psCustomAdapterRewardedAdListener == null) {
            rewardedEventListener.onRewardedAdDisplayFailed(MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }

        if (psId.isNullOrEmpty()) {
            rewardedEventListener.onRewardedAdDisplayFailed(MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }
        if (externalAdId.isNullOrEmpty()){
            rewardedEventListener.onRewardedAdDisplayFailed(MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }

        psCustomAdapterRewardedAdListener.processDisplayRequest(rewardedEventListener, psId, externalAdId)
    }

}

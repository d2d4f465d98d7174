/*
 * Runs an external ad waterfall for interstitial, banner and rewarded formats, each gated by
 * per-user and per-format flags read from the CustomAdapterController singleton.
 * startExternalWaterFall must run after the custom adapter config has loaded: it initializes each
 * network manager, fires an init tracking event, then tells each format listener singleton to
 * start its waterfall. The other methods take an integer ad type code (1 interstitial, 2 banner, 3
 * rewarded) and forward load, show and request events to the matching listener. The instance also
 * keeps the last network name recorded per format, which sendBannerShowCall reads, and offers CPM
 * helpers based on historic revenue or placement id strings.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * Singleton with a private constructor; callers reach it only through the companion's lazy
 * instance, so the networkShown fields below are shared process-wide.
 */
class ExternalCustomAdapterController private constructor() {

    /**
     * Does nothing if no external flow is active for the user or the config is not yet loaded, and
     * schedules no retry in either case, so a later call is needed once loading completes.
     */
    fun startExternalWaterFall() {
        val customAdapterController:CustomAdapterController = CustomAdapterController.instance
        if(!customAdapterController.isAnyExternalFlowLogicRunningForUser()){
            return
        }
        if(customAdapterController.getIsCustomAdapterConfigLoaded()) {
            // All network managers are initialized before any format's waterfall is started
            // further down.
            InMobiAdsManager.initialize()
            VungleAdsManager.initialize()
            UnityAdsManager.initialize()
            FyberAdsManager.initialize()
            IronSourceAdsManager.initialize()
            ChartboostAdsManager.initialize()
            GoogleAdsManager.initialize()
            VerveAdsManager.initialize()
            BidMachineAdsManager.initialize()
            // Only trackC and trackF carry values here; the empty strings fill the unused
            // positional slots. The event is sent once all initialize calls have returned, without
            // checking their outcome.
            sendCustomAdapterTracking(
                "",
                "init_callback_eca",
                "",
                "success",
                "",
                "")

            // Each format has its own try block so an exception for one format is logged and the
            // remaining formats still get their waterfall started.
            try {
                val psCustomAdapterBannerAdListener =
                    PSCustomAdapterBannerAdListener.getInstance()
                // Both conditions must hold: the listener singleton must exist and the banner
                // external flow flag must be set.
                if ((psCustomAdapterBannerAdListener != null) && customAdapterController.isExternalFlowRunningForBanners()) {
                    Logger.d(
                        "Debug:",
                        "mediation log: max: customAdapter: external: starting waterfall now for banners"
                    )
                    PSCustomAdapterBannerAdListener.getInstance()?.startWaterfall(true)
                }
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(
                    Exception("mediation log: max: customAdapter: external: startExternalWaterFall: error: $e")
                )
            }

            try {
                val psCustomAdapterInterstitialAdListener =
                    PSCustomAdapterInterstitialAdListener.getInstance()
                if ((psCustomAdapterInterstitialAdListener != null) && customAdapterController.isExternalFlowRunningForInterstitial()) {
                    Logger.d(
                        "Debug:",
                        "mediation log: max: customAdapter: external: starting waterfall now for interstitial"
                    )
                    PSCustomAdapterInterstitialAdListener.getInstance()?.startWaterfall(
                        true
                    )
                }
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(
                    Exception("mediation log: max: customAdapter: external: startExternalWaterFall: error: $e")
                )
            }

            try {
                val psCustomAdapterRewardedAdListener =
                    PSCustomAdapterRewardedAdListener.getInstance()
                if ((psCustomAdapterRewardedAdListener != null) && customAdapterController.isExternalFlowRunningForRewarded()) {
                    Logger.d(
                        "Debug:",
                        "mediation log: max: customAdapter: external: starting waterfall now for rewarded"
                    )
                    PSCustomAdapterRewardedAdListener.getInstance()?.startWaterfall(true)
                }
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(
                    Exception("mediation log: max: customAdapter: external: startExternalWaterFall: error: $e")
                )
            }
        }

    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so the first access from any thread creates the
         * single instance.
         */
        val instance:ExternalCustomAdapterController by lazy { ExternalCustomAdapterController() }

        /**
         * Forwards six positional fields under one fixed event name; callers pass empty strings
         * for slots they do not use.
         */
        fun sendCustomAdapterTracking(
            trackP: String,
            trackC: String,
            trackO: String,
            trackF: String,
            trackG: String,
            trackS: String
        ) {
            TrackingManager.instance.track(
                "ps_custom_adapter_external",
                trackP,
                trackC,
                trackO,
                trackF,
                trackG,
                trackS
            )
        }
    }

    /**
     * Each of these three fields holds the network name last recorded for its format, and an empty
     * string means none is recorded; setNetworkShown writes them and resetNetworkShown clears
     * them.
     */
    private var networkShownForInterstitial = ""

    private var networkShownForRewarded = ""

    private var networkShownForBanner = ""

    fun getNetworkShown(adType: Int): String {
        // Unknown codes return an empty string, which looks the same as "nothing recorded" to
        // callers.
        return when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> networkShownForInterstitial
            MediationConstants.AD_TYPE_REWARDED -> networkShownForRewarded
            MediationConstants.AD_TYPE_BANNER -> networkShownForBanner
            else -> ""
        }
    }

    /**
     * Codes other than 1, 2 or 3 are ignored and leave all fields unchanged.
     */
    fun resetNetworkShown(adType: Int) {
        when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> networkShownForInterstitial = ""
            MediationConstants.AD_TYPE_REWARDED -> networkShownForRewarded = ""
            MediationConstants.AD_TYPE_BANNER -> networkShownForBanner = ""
        }
    }

    fun setNetworkShown(adType: Int, network: String) {
        when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> networkShownForInterstitial = network
            MediationConstants.AD_TYPE_REWARDED -> networkShownForRewarded = network
            MediationConstants.AD_TYPE_BANNER -> networkShownForBanner = network
        }
    }

    /**
     * For the given format, only if its external flow is running and its listener exists, sends
     * request tracking for the ad unit and then clears that unit's per-request data; the reset
     * comes second so the tracking still sees the current data. Unknown codes do nothing.
     */
    fun fireRequestTrackingForExternalFlowLogic(adType: Int, adUnitId: String, isAdShown: Boolean) {
        val customAdapterController:CustomAdapterController = CustomAdapterController.instance
        when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> {
                if (customAdapterController.isExternalFlowRunningForInterstitial()) {
                    val psCustomAdapterInterstitialAdListener = PSCustomAdapterInterstitialAdListener.getInstance()
                    if (psCustomAdapterInterstitialAdListener != null) {
                        psCustomAdapterInterstitialAdListener.sendRequestTracking(adUnitId, isAdShown)
                        psCustomAdapterInterstitialAdListener.resetPsIdRequestData(adUnitId)
                    }
                }
            }
            MediationConstants.AD_TYPE_REWARDED -> {
                if (customAdapterController.isExternalFlowRunningForRewarded()) {
                    val psCustomAdapterRewardedAdListener = PSCustomAdapterRewardedAdListener.getInstance()
                    if (psCustomAdapterRewardedAdListener != null) {
                        psCustomAdapterRewardedAdListener.sendRequestTracking(adUnitId, isAdShown)
                        psCustomAdapterRewardedAdListener.resetPsIdRequestData(adUnitId)
                    }
                }
            }
            MediationConstants.AD_TYPE_BANNER -> {
                if (customAdapterController.isExternalFlowRunningForBanners()) {
                    val psCustomAdapterBannerAdListener = PSCustomAdapterBannerAdListener.getInstance()
                    if (psCustomAdapterBannerAdListener != null) {
                        psCustomAdapterBannerAdListener.sendRequestTracking(adUnitId, isAdShown)
                        psCustomAdapterBannerAdListener.resetPsIdRequestData(adUnitId)
                    }
                }
            }
        }
    }

    /**
     * Ignores the event when no external flow runs for the user or the ad unit id is empty.
     */
    fun processLoadAdEvent(adUnitId:String, adType:Int) {
        val customAdapterController:CustomAdapterController = CustomAdapterController.instance
        if(!customAdapterController.isAnyExternalFlowLogicRunningForUser()){
            return
        }
        if(adUnitId.isEmpty()) return
        // The request id is bumped before the format check, so it increments even for an unknown
        // ad type or a format whose flow is off; the compare tracking that follows only fires for
        // a running format with an existing listener.
        customAdapterController.incRequestIdForAdUnit(adUnitId)
        when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> {
                if (customAdapterController.isExternalFlowRunningForInterstitial()) {
                    val psCustomAdapterInterstitialAdListener = PSCustomAdapterInterstitialAdListener.getInstance()
                    psCustomAdapterInterstitialAdListener?.sendRequestCompareTracking(adUnitId)
                }
            }
            MediationConstants.AD_TYPE_REWARDED -> {
                if (customAdapterController.isExternalFlowRunningForRewarded()) {
                    val psCustomAdapterRewardedAdListener = PSCustomAdapterRewardedAdListener.getInstance()
                    psCustomAdapterRewardedAdListener?.sendRequestCompareTracking(adUnitId)
                }
            }
            MediationConstants.AD_TYPE_BANNER -> {
                if (customAdapterController.isExternalFlowRunningForBanners()) {
                    val psCustomAdapterBannerAdListener = PSCustomAdapterBannerAdListener.getInstance()
                    psCustomAdapterBannerAdListener?.sendRequestCompareTracking(adUnitId)
                }
            }
        }
    }

    // Historic average revenue converted to CPM, or -1 when unavailable
    suspend fun getHistoricCpmAverage(adType:Int): Double {
        // An avgRevenue of 0.002 gives a cpm of 2.0, while a zero average is treated as no data
        // and yields -1.0, as does an adType of -1 without querying the historical client.
        val cpm:Double
        if(adType==-1) return -1.0
        val hc: HistoricalClient = AdmonMediation.instance.featureController.historicalClientFeature
        val avgRevenue :Double=  hc.getAvgRevenue(adType, -1, -1, 5, 25, 0)
        cpm= if(avgRevenue!=0.0) avgRevenue*1000 else -1.0
        return cpm
    }

    // The CPM is the second "_"-separated part of the placement id
    fun getCpmForPsPlacementId(placementId: String): Double {
        // Example: "net_1.5_x" splits into three parts and yields 1.5, while "net" yields 0.0 from
        // the size check. Unlike the other CPM helpers, failure here gives 0.0, not -1.0.
        val responseArrayList: List<String> = placementId.split("_")
        var cpm = 0.0
        if(responseArrayList.size < 2) return  cpm
        try {
            // A non-numeric second part such as "net_abc" throws, the exception is swallowed, and
            // 0.0 is returned.
            cpm = responseArrayList[1].toDouble()
        } catch (ignored: Exception) {}
        return cpm
    }

    fun getAdShownNetworkCpm(adType:Int): Double {
        // Returns -1.0 if no external flow runs for the user, and stays -1.0 if the format's flag
        // is off, its listener is null, or the code is unknown.
        val customAdapterController:CustomAdapterController = CustomAdapterController.instance
        if(!customAdapterController.isAnyExternalFlowLogicRunningForUser()) return -1.0
        var cpm = -1.0
        when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> {
                if (customAdapterController.isExternalFlowRunningForInterstitial()) {
                    val psCustomAdapterInterstitialAdListener = PSCustomAdapterInterstitialAdListener.getInstance()
                    if (psCustomAdapterInterstitialAdListener != null) {
                        // The same adType code is passed through to the listener, which works out
                        // the CPM of the shown placement.
                        cpm = psCustomAdapterInterstitialAdListener.getShownPlacementCpm(adType)
                    }
                }
            }
            MediationConstants.AD_TYPE_REWARDED -> {
                if (customAdapterController.isExternalFlowRunningForRewarded()) {
                    val psCustomAdapterRewardedAdListener = PSCustomAdapterRewardedAdListener.getInstance()
                    if (psCustomAdapterRewardedAdListener != null) {
                        cpm = psCustomAdapterRewardedAdListener.getShownPlacementCpm(adType)
                    }
                }
            }
            MediationConstants.AD_TYPE_BANNER -> {
                if (customAdapterController.isExternalFlowRunningForBanners()) {
                    val psCustomAdapterBannerAdListener = PSCustomAdapterBannerAdListener.getInstance()
                    if (psCustomAdapterBannerAdListener != null) {
                        cpm = psCustomAdapterBannerAdListener.getShownPlacementCpm(adType)
                    }
                }
            }
        }
        return cpm
    }

    fun getLoadCountForAdUnit(adUnitId:String):Int{
        // Pure delegation; the count lives in CustomAdapterController, keyed by the ad unit id.
        return CustomAdapterController.instance.getLoadCountForAdUnit(adUnitId)
    }

    /**
     * The whole body is wrapped so any exception is logged through admonConfig rather than thrown
     * back to the caller of the show event.
     */
    fun handleAdShownEvent(adUnitName: String, networkName: String) {
        try {
            val customAdapterController: CustomAdapterController =
                CustomAdapterController.instance
            if (!customAdapterController.isAnyExternalFlowLogicRunningForUser()) {
                return
            }
            // The format is derived from the ad unit name, not passed in; -1 means the name did
            // not map to a format, and the method then returns early.
            val adType: Int = MediationUtil.getAdTypeForAdUnitName(adUnitName)
            if ((adType == -1) || (networkName.isEmpty())) return
            when (adType) {
                MediationConstants.AD_TYPE_INTERSTITIAL -> if (customAdapterController.isExternalFlowRunningForInterstitial()) {
                    // The listener receives the network that showed the ad and runs its
                    // incrementAdNotShownAndDestroy handling for that network.
                    PSCustomAdapterInterstitialAdListener.getInstance()
                        ?.incrementAdNotShownAndDestroy(networkName)
                }

                MediationConstants.AD_TYPE_REWARDED -> if (customAdapterController.isExternalFlowRunningForRewarded()) {
                    PSCustomAdapterRewardedAdListener.getInstance()
                        ?.incrementAdNotShownAndDestroy(networkName)
                }

                MediationConstants.AD_TYPE_BANNER -> if (customAdapterController.isExternalFlowRunningForBanners()) {
                    PSCustomAdapterBannerAdListener.getInstance()
                        ?.incrementAdNotShownAndDestroy(networkName)
                }

                else -> Logger.d("Debug:", "mediation log: max: customAdapter: wrong ad type passed in ad shown event: $adType")
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(
                Exception(
                    "mediation log: max: customAdapter: external: handleAdShownEvent: error: $e"
                )
            )
        }
    }

    fun sendBannerShowCall() {
        try {
            // Requires an exact, case-sensitive match of the recorded banner network against
            // "chartboost", so setNetworkShown(2, ...) must have stored that value before this
            // call; otherwise nothing is sent.
            if(PSCustomAdapterBannerAdListener.getInstance() != null
                && getNetworkShown(MediationConstants.AD_TYPE_BANNER) == "chartboost") {
                PSCustomAdapterBannerAdListener.getInstance()?.sendBannerShowCall()
            }
        } catch (e: Exception) {
            // Any exception is passed unchanged to logException and never reaches the caller.
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }
}

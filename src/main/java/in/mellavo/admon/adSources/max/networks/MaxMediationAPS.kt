/*
 * Decides, once per process, whether Amazon APS bidding is used for banners, interstitials and
 * rewarded (W2E) ads. It starts the APS platform when at least one ad type qualifies. init reads
 * three runtime config keys, each holding an underscore-separated list of variant numbers. An ad
 * type is enabled only when its current placement variant is in its list. The banner and
 * interstitial bid helpers check initDone, so init must complete before any APS bid is requested.
 * initDone is set only after initAPSPlatform returns, so a skipped or failed init can be retried
 * by calling init again.
 */
package `in`.mellavo.admon.adSources.max.networks

import com.amazon.device.ads.AdRegistration
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MaxMediationAPS {
    companion object{
        /**
         * Shared instance whose initDone the APS banner and interstitial bid helpers read.
         */
        val instance: MaxMediationAPS by lazy {
            MaxMediationAPS()
        }
    }
    var initDone: Boolean = false
        private set

    // enabled per ad type when the current variant is listed in the Admon runtimes
    private var isBannerApsEnabled: Boolean = false
    private var isInterApsEnabled: Boolean = false
    private var isW2eApsEnabled: Boolean = false


    /**
     * Example: the value "3_7_x" yields [3, 7], and the unparsable "x" is logged and skipped. An
     * empty value, "null", "-1", a string rejected by MediationUtil.isValidString, or any other
     * exception all give an empty list, so no variant can match.
     */
    private fun loadAPSRuntimes(key: String): MutableList<Int> {
        val runtimesList = mutableListOf<Int>()

        try{
            val runtimes = AdmonMediation.instance.admonConfig.getRuntime(key)
            if (runtimes.isEmpty() || runtimes == "null" || runtimes == "-1") return runtimesList
            if (!MediationUtil.isValidString(runtimes)) return runtimesList

            Logger.d("MultiMediation:", "maxAPS: Checking runtime data for $key: $runtimes")

            val runtimesArray = runtimes.split("_")
            if (runtimesArray.isEmpty()) return runtimesList

            for (item in runtimesArray) {
                try {
                    runtimesList.add(item.toInt())
                } catch (e: NumberFormatException) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }
            return runtimesList
        }catch (e:Exception){
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return runtimesList
    }

    /**
     * The flags only ever change from false to true, so a repeated call can enable more ad types
     * but never turns one off.
     */
    private fun loadAdmonAPSEligibleVariants(){
        val decisionMaker = MultiMediationDecisionMaker.instance
        val bannerVariant = decisionMaker.getBannerPlacementController().variant
        val interstitialVariant = decisionMaker.getInterstitialPlacementController().variant
        val rvVariant = decisionMaker.getRewardedPlacementController().variant
        // load Admon Runtimes
        val bnext_variants = loadAPSRuntimes("aapsev_bn_psg")
        if(bnext_variants.contains(bannerVariant)){
            isBannerApsEnabled = true
        }

        val itext_variants = loadAPSRuntimes("aapsev_it_psg")
        if(itext_variants.contains(interstitialVariant)){
            isInterApsEnabled = true
        }

        val rvext_variants = loadAPSRuntimes("aapsev_rv_psg")
        if(rvext_variants.contains(rvVariant)){
            isW2eApsEnabled = true
        }

        Logger.d("MultiMediation:", "maxAPS: bannerStatus: $isBannerApsEnabled")
        Logger.d("MultiMediation:", "maxAPS: InterstitialStatus: $isInterApsEnabled")
        Logger.d("MultiMediation:", "maxAPS: w2eStatus: $isW2eApsEnabled")

    }

    fun init(){

        try {
            if (initDone) return

            // 1. Load Admon APS Runtimes
            loadAdmonAPSEligibleVariants()

            Logger.d(
                "MultiMediation:", "maxAPS: Runtimes Loaded - BN: $isBannerApsEnabled, IT: $isInterApsEnabled, W2E: $isW2eApsEnabled"
            )

            // With no ad type enabled, initDone stays false, and both bid helpers load ads without
            // APS.
            if(!isBannerApsEnabled && !isInterApsEnabled && !isW2eApsEnabled) {
                Logger.d("MultiMediation:", "maxAPS: No adTypes Enabled for APS, skipping init")
                return
            }

            val gameId = AdmonMediation.instance.admonConfig.gameId()

            val APS_APPID = GameSpecificUtil.maxApsAppId()

            // An empty app id also leaves initDone false, so a later init call repeats the whole
            // check.
            if(APS_APPID.isEmpty()) {
                Logger.d("MultiMediation:", "maxAPS: ApsAppId is null for gameId: $gameId, returning..")
                return
            }

            Logger.d("MultiMediation:", "maxAPS: Initializing APS with AppId: $APS_APPID for gameId: $gameId")

            initAPSPlatform(APS_APPID)

            // Reached only when initAPSPlatform returns without throwing. If it throws, the catch
            // below logs it and initDone stays false.
            initDone = true

            Logger.d("MultiMediation:", "maxAPS: APS SDK init done successfully")
        } catch (e: Exception) {
            Logger.d("MultiMediation:", "maxAPS: APS init failed with exception: ${e.message}")
            AdmonMediation.instance.admonConfig.logException(e)
        }
    }

    /**
     * Registers the APS app id with the Amazon SDK; the activity must be present.
     */
    private fun initAPSPlatform(appId: String) {
        val activity = AdmonMediationSettings.instance.activity ?: throw IllegalStateException("no activity for APS init")
        AdRegistration.getInstance(appId, activity)
    }

    /**
     * These getters report only the eligibility flags. They stay false until init loads the
     * runtimes, and they can be true even when init stopped at an empty app id.
     */
    val isAmazonBannerAdsEnabled: Boolean
        /**
         * getter for isAmazonBannerAdsEnabled
         *
         * @return is APS banner enabled from Admon Runtimes
         */
        get() = isBannerApsEnabled

    val isAmazonVIAdsEnabled: Boolean
        /**
         * getter for isAmazonVideoInterstitialAdsEnabled
         *
         * @return is APS interstitial enabled from Admon Runtimes
         */
        get() = isInterApsEnabled

    val isAmazonRVAdsEnabled: Boolean
        /**
         * getter for isAmazonRewardedAdsEnabled
         *
         * @return is APS W2E enabled from Admon Runtimes
         */
        get() = isW2eApsEnabled



}

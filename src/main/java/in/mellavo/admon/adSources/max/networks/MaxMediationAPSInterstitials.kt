/*
 * Work runs on the activity's UI thread. While APS init has not completed, the ad loads without a
 * bid and the unit is not marked, so a later call can still bid. The first call after init marks
 * the unit in initialLoadDone before anything else. That first call counts even if the slot id is
 * empty or the request throws. Later calls for that unit call loadAd directly. In both callbacks
 * the bid result or error is attached as a local extra parameter before loadAd.
 */
package `in`.mellavo.admon.adSources.max.networks

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.ads.MaxInterstitialAd
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import java.util.LinkedHashMap

/**
 * Requests APS video interstitial bids for the first load of each MAX interstitial ad unit.
 */
class MaxMediationAPSInterstitials private constructor(){
    companion object{
        val instance: MaxMediationAPSInterstitials by lazy {
            MaxMediationAPSInterstitials()
        }
    }
    /**
     * Keyed by MAX ad unit id and touched only inside the UI-thread block below. Values are only
     * ever true, so a missing key means the unit has not had its first load after init.
     */
    private val initialLoadDone: MutableMap<String, Boolean> = LinkedHashMap()

    fun getAmazonVideoInterstitialBids(maxInterstitialAd: MaxInterstitialAd) {
        val activity = AdmonMediationSettings.instance.activity
        // With no activity the interstitial loads without APS.
        if (activity == null) {
            Logger.d("MultiMediation:", "maxAPS: Android context is null, cannot initialize APS")
            maxInterstitialAd.loadAd()
            return
        }

        activity.runOnUiThread {
            if(!MaxMediationAPS.instance.initDone){
                Logger.d("MultiMediation:", "maxAPS: Interstitial - APS not initialized yet, loading without APS")
                maxInterstitialAd.loadAd()
                return@runOnUiThread
            }

            val adUnitId = maxInterstitialAd.getAdUnitId()
            val initialLoad = initialLoadDone[adUnitId]
            // Example: the first call for unit "A" after init finds null, stores true and requests
            // a bid. A second call for "A" finds true and takes the plain loadAd branch.
            if (initialLoad != true) {
                initialLoadDone[adUnitId] = true
                val gameId = AdmonMediation.instance.admonConfig.gameId()
                val PS_VIDEO_INTERSTITIAL_SLOT_ID = GameSpecificUtil.maxApsVideoInterstitialSlotId()

                if(PS_VIDEO_INTERSTITIAL_SLOT_ID.isEmpty()) {
                    Logger.d("MultiMediation:", "maxAPS: interstitial slot ID is null for gameId: $gameId, loading without APS")
                    maxInterstitialAd.loadAd()
                    return@runOnUiThread
                }
                try {
                    val dtbAdLoader = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.MAX))
                    // The video size is fixed at 320x480 on every device, unlike the banner sizes,
                    // which depend on the device.
                    dtbAdLoader.setSizes(DTBAdSize.DTBVideo(320, 480, PS_VIDEO_INTERSTITIAL_SLOT_ID))

                    Logger.d("MultiMediation:", "maxAPS: Interstitial - requesting bids with slotId: $PS_VIDEO_INTERSTITIAL_SLOT_ID, gameId: $gameId, adUnitId: $adUnitId")
                    // hands the APS bid result to MAX, then loads the interstitial either way
                    dtbAdLoader.loadAd(object : DTBAdCallback {
                        override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                            maxInterstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                            maxInterstitialAd.loadAd()
                        }

                        override fun onFailure(adError: AdError) {
                            maxInterstitialAd.setLocalExtraParameter("amazon_ad_error", adError)
                            maxInterstitialAd.loadAd()
                        }
                    })
                }
                catch (e: Exception){
                    // The exception is logged and the ad loads without APS. The unit is already
                    // marked, so later calls skip APS for it.
                    AdmonMediation.instance.admonConfig.logException(e)
                    maxInterstitialAd.loadAd()
                }

            } else {
                maxInterstitialAd.loadAd()
            }
        }
    }
}

/*
 * All work is posted to the activity's UI thread. If APS init has not completed, or no slot id
 * exists for the device class, the view loads at once without a bid. Otherwise an APS request is
 * made for the MAX network with the phone or tablet banner size. Both callbacks attach their
 * result to the view as a local extra parameter and then call loadAd, so the banner loads whether
 * or not the bid succeeds.
 */
package `in`.mellavo.admon.adSources.max.networks

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.ads.MaxAdView
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger

/**
 * Requests APS banner bids before loading MAX banner ads.
 */
class MaxMediationAPSBanners private constructor(){
    companion object{
        /**
         * Lazily created single instance; the constructor is private, so no other instance exists.
         */
        val instance: MaxMediationAPSBanners by lazy {
            MaxMediationAPSBanners()
        }
    }

    /**
     * With no activity the view loads without an APS bid.
     */
    fun getAmazonBannerBids(maxAdView: MaxAdView) {
        val activity = AdmonMediationSettings.instance.activity
        if (activity == null) {
            Logger.d("MultiMediation:", "maxAPS: Android context is null, cannot initialize APS")
            maxAdView.loadAd()
            return
        }

        // The init state and the slot id are read inside the posted block, so they reflect the
        // state when the block runs, not when the call was made.
        activity.runOnUiThread {
            if(!MaxMediationAPS.instance.initDone){
                Logger.d("MultiMediation:", "maxAPS: Banner - APS not initialized yet, loading without APS")
                maxAdView.loadAd()
                return@runOnUiThread
            }

            val gameId = AdmonMediation.instance.admonConfig.gameId()
            val isTablet = AndroidDeviceUtil.isTablet()
            val PS_BANNER_SLOT_ID = if(isTablet) GameSpecificUtil.maxApsBannerTabletSlotId() else GameSpecificUtil.maxApsBannerPhoneSlotId()

            if(PS_BANNER_SLOT_ID.isEmpty()) {
                Logger.d("MultiMediation:", "maxAPS: banner slot ID is null for gameId: $gameId, loading without APS")
                maxAdView.loadAd()
                return@runOnUiThread
            }
            // Phones request 320x50 and tablets 728x90, using the same isTablet result that chose
            // the slot id above.
            var width = 320
            var height = 50
            if (isTablet) {
                width = 728
                height = 90
            }

            try {
                val dtbAdLoader = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.MAX))
                dtbAdLoader.setSizes(DTBAdSize(width, height, PS_BANNER_SLOT_ID))

                Logger.d("MultiMediation:", "maxAPS: Banner - requesting bids with slotId: $PS_BANNER_SLOT_ID, size: ${width}x${height}, gameId: $gameId")
                // hands the APS bid result to MAX, then loads the banner either way
                dtbAdLoader.loadAd(object : DTBAdCallback {
                    // Each callback calls loadAd exactly once, after attaching its result under
                    // its own key.
                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                        maxAdView.loadAd()
                    }

                    override fun onFailure(adError: AdError) {
                        maxAdView.setLocalExtraParameter("amazon_ad_error", adError)
                        maxAdView.loadAd()
                    }
                })
            }
            catch (e: Exception){
                // If building or sending the request throws, the exception is logged and the
                // banner loads without APS.
                AdmonMediation.instance.admonConfig.logException(e)
                maxAdView.loadAd()
            }
        }
    }
}

/*
 * Amazon APS on the single-mediation MAX path: starts the APS SDK with the app id MaxAmazon hands
 * through the MAX platform, and requests APS bids before a MAX ad loads. A bid result or error is
 * attached to the MAX ad as a local extra parameter and the ad then loads either way. Until APS is
 * started, or when the format has no slot id, the ad loads without a bid.
 */
package `in`.mellavo.admon.mediation.max.network

import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger

object AndroidMaxAmazon {
    private var initDone = false

    fun initializeAmazon(appId: String) {
        val activity = AdmonMediationSettings.instance.activity ?: return
        AdRegistration.getInstance(appId, activity)
        initDone = true
        Logger.d("Mediation: Max:", "Amazon: initialized")
    }

    fun getAmazonBannerBids(adView: MaxAdView) {
        val isTablet = AndroidDeviceUtil.isTablet
        val slotId = if (isTablet) GameSpecificUtil.maxApsBannerTabletSlotId() else GameSpecificUtil.maxApsBannerPhoneSlotId()
        val size = if (isTablet) DTBAdSize(728, 90, slotId) else DTBAdSize(320, 50, slotId)
        requestBids(slotId, size, { key, value -> adView.setLocalExtraParameter(key, value) }, { adView.loadAd() })
    }

    fun getAmazonInterstitialBids(ad: MaxInterstitialAd) {
        val slotId = GameSpecificUtil.maxApsVideoInterstitialSlotId()
        requestBids(slotId, DTBAdSize.DTBVideo(320, 480, slotId), { key, value -> ad.setLocalExtraParameter(key, value) }, { ad.loadAd() })
    }

    fun getAmazonRewardedVideoBids(ad: MaxRewardedAd) {
        val slotId = GameSpecificUtil.maxApsRewardedVideoSlotId()
        requestBids(slotId, DTBAdSize.DTBVideo(320, 480, slotId), { key, value -> ad.setLocalExtraParameter(key, value) }, { ad.loadAd() })
    }

    private fun requestBids(slotId: String, size: DTBAdSize, setExtra: (String, Any) -> Unit, load: () -> Unit) {
        if (!initDone || slotId.isEmpty()) {
            load()
            return
        }
        try {
            val request = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.MAX))
            request.setSizes(size)
            request.loadAd(object : DTBAdCallback {
                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    setExtra("amazon_ad_response", dtbAdResponse)
                    load()
                }

                override fun onFailure(adError: AdError) {
                    setExtra("amazon_ad_error", adError)
                    load()
                }
            })
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
            load()
        }
    }
}

/*
 * Connects the InMobi SDK to the post-bid NetworkInterface (network key "im") for interstitial
 * and rewarded ads; it does not support banners. initialize has to run first. Each load creates a
 * new InMobiInterstitial with the listener of its ad type; the bid it reports is compared by the
 * post-bid auction, so the request carries no floor of its own.
 */
package `in`.mellavo.admon.networks

import `in`.mellavo.admon.constants.MediationConstants
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.sdk.InMobiSdk
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.util.Logger
import org.json.JSONObject

/**
 * Keeps one slot per ad type, each holding an InMobiInterstitial and the listener that carries the
 * caller's callbacks, plus one request id shared by both slots. A load replaces its slot after
 * detaching the old listener, a show needs the slot's ad to be ready, and destroy detaches and
 * empties the slot. The loaded-revenue fields are public, are only reset here, and are what
 * getRevenue returns.
 */
class InmobiNet : NetworkInterface {
    private var interstitialAd: InMobiInterstitial? = null
    private var rewardedAd: InMobiInterstitial? = null
    private var interstitialListener: ImInterstitialListener? = null
    private var rewardedListener: ImRewardedListener? = null

    /**
     * These stay 0.0 until something outside this class sets them; destroy puts each back to 0.0.
     */
    var itLoadedRevenue = 0.0
    var rvLoadedRevenue = 0.0
    /**
     * Both load methods overwrite this, so it holds the id of whichever load came last.
     */
    var instanceRequestId: Int = -1

    override val requestId: Int
        get() = instanceRequestId

    private fun consentObject(): JSONObject {
        val consent = JSONObject()
        consent.put("gdpr_consent_available", AdmonMediation.instance.admonConfig.hasConsent())
        return consent
    }

    /**
     * A true result can mean init only started: onSdkInitialized arrives later, from the init
     * callback, and only when there is no error. A failed init is only logged, so the caller gets
     * no callback. The method returns false without an activity or when an exception is thrown.
     */
    override fun initialize(networkCallbacks: NetworkCallbackInterface): Boolean {
        try {
            if (InMobiSdk.isSDKInitialized()) {
                networkCallbacks.onSdkInitialized("im")
                return true
            }
            val activity = AdmonMediationSettings.instance.activity ?: return false
            Logger.d("PostBid:", "Inmobi: initializing now.")
            InMobiSdk.init(activity, PostBidConstants.ADMON_INMOBI_ACCOUNT_ID, consentObject()) { error ->
                if (error == null) networkCallbacks.onSdkInitialized("im")
                else Logger.d("PostBid:", "Inmobi: init failed: ${error.message}")
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return false
        }
        return true
    }

    override fun loadBannerAd(networkPlacementId: String): Boolean = false

    override fun showBannerAd(networkPlacementId: String): Boolean = false

    override fun loadInterstitialAd(networkPlacementId: String, bidFloor: Double, instanceRequestId: Int, networkCallbacks: NetworkCallbackInterface): Boolean {
        if (!InMobiSdk.isSDKInitialized()) return false
        val activity = AdmonMediationSettings.instance.activity ?: return false
        return try {
            this.instanceRequestId = instanceRequestId
            // The old listener is detached before the new one is made, so late events from the
            // replaced ad no longer reach the callbacks.
            interstitialListener?.setCallbacks(null)
            val listener = ImInterstitialListener(this, networkPlacementId)
            listener.setCallbacks(networkCallbacks)
            interstitialListener = listener
            // A non-numeric placement id throws in toLong and the load returns false. By then the
            // request id has been replaced and the old listener detached, but interstitialAd still
            // refers to the old ad.
            interstitialAd = InMobiInterstitial(activity, networkPlacementId.toLong(), listener)
            interstitialAd!!.load()
            true
        } catch (e: Exception) {
            Logger.e("PostBid:", "Inmobi: interstitial: load: Exception", e)
            false
        }
    }

    override fun loadRewardedAd(networkPlacementId: String, bidFloor: Double, instanceRequestId: Int, networkCallbacks: NetworkCallbackInterface): Boolean {
        if (!InMobiSdk.isSDKInitialized()) return false
        val activity = AdmonMediationSettings.instance.activity ?: return false
        return try {
            this.instanceRequestId = instanceRequestId
            rewardedListener?.setCallbacks(null)
            val listener = ImRewardedListener(this, networkPlacementId)
            listener.setCallbacks(networkCallbacks)
            rewardedListener = listener
            // Rewarded ads use InMobiInterstitial too; only the listener type differs from the
            // interstitial path.
            rewardedAd = InMobiInterstitial(activity, networkPlacementId.toLong(), listener)
            rewardedAd!!.load()
            true
        } catch (e: Exception) {
            Logger.e("PostBid:", "Inmobi: rewarded: load: Exception", e)
            false
        }
    }

    override fun showInterstitialAd(networkPlacementId: String): Boolean {
        val ad = interstitialAd ?: return false
        if (!ad.isReady) return false
        // True means show was called; whether the ad displayed is reported later through the
        // listener.
        ad.show()
        return true
    }

    override fun showRewardedAd(networkPlacementId: String): Boolean {
        val ad = rewardedAd ?: return false
        if (!ad.isReady) return false
        ad.show()
        return true
    }

    override fun isAdLoaded(adType: Int): Boolean = when (adType) {
        MediationConstants.AD_TYPE_INTERSTITIAL -> interstitialAd?.isReady == true
        MediationConstants.AD_TYPE_REWARDED -> rewardedAd?.isReady == true
        else -> false
    }

    override fun isAdActive(adType: Int): Boolean = when (adType) {
        // Unlike isAdLoaded, this is true as soon as a load has created the ad object, even while
        // it is loading or after it failed.
        MediationConstants.AD_TYPE_INTERSTITIAL -> interstitialAd != null
        MediationConstants.AD_TYPE_REWARDED -> rewardedAd != null
        else -> false
    }

    /** InMobi takes no loss notice; the losing ad is only dropped by destroy. */
    override fun sendLossNotif(adType: Int, winnerNetwork: String, winnerCpm: Double) {
        Logger.d("PostBid:", "Inmobi: lost adType $adType to $winnerNetwork at $winnerCpm")
    }

    override fun destroy(adType: Int) {
        when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> {
                // Callbacks are detached first so that the dropped ad cannot report any more
                // events.
                interstitialListener?.setCallbacks(null)
                interstitialListener = null
                interstitialAd = null
                itLoadedRevenue = 0.0
            }
            MediationConstants.AD_TYPE_REWARDED -> {
                rewardedListener?.setCallbacks(null)
                rewardedListener = null
                rewardedAd = null
                rvLoadedRevenue = 0.0
            }
        }
        // Both slots share the request id, so it stays while the other slot holds an ad.
        if ((if (adType == MediationConstants.AD_TYPE_INTERSTITIAL) rewardedAd else interstitialAd) == null) instanceRequestId = -1
    }

    /**
     * This is 0.0 for any ad type other than interstitial or rewarded.
     */
    override fun getRevenue(adType: Int): Double = when (adType) {
        MediationConstants.AD_TYPE_INTERSTITIAL -> itLoadedRevenue
        MediationConstants.AD_TYPE_REWARDED -> rvLoadedRevenue
        else -> 0.0
    }
}

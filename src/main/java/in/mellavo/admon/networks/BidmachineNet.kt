/*
 * Connects the BidMachine SDK to the mediation layer's NetworkInterface for interstitial and
 * rewarded ads; it does not support banners. initialize has to run first, because every load and
 * show returns false while BidMachine is not initialized. A load builds a request with a scaled
 * price floor and a custom parameter, attaches a new listener, and then either loads the ad itself
 * or passes it to PostBidAutomationAdsManager when automation is running. Show follows the same
 * split. adType 1 selects the interstitial ad, request and listener fields and adType 3 the
 * rewarded ones; load, show, loss notification and destroy all share these fields.
 */
package `in`.mellavo.admon.networks

import `in`.mellavo.admon.constants.MediationConstants
import android.app.Activity

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.automation.PostBidAutomationAdsManager
import `in`.mellavo.admon.util.Logger

import io.bidmachine.BidMachine
import io.bidmachine.CustomParams
import io.bidmachine.InitializationCallback
import io.bidmachine.PriceFloorParams
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedRequest

/**
 * Holds at most one interstitial and one rewarded ad at a time. A new load of a type overwrites
 * that type's fields without calling destroy on the ad they held.
 */
class BidmachineNet : NetworkInterface {
    var interstitialAd: InterstitialAd? = null
    var rewardedAd: RewardedAd? = null

    /**
     * The request is kept after the load so that show and sendLossNotif can report a mediation win
     * or loss against the same request. destroy clears it.
     */
    private var interstitialRequest: InterstitialRequest? = null
    private var rewardedRequest: RewardedRequest? = null

    /**
     * destroy clears this listener's callbacks before dropping the reference, which detaches it
     * from the NetworkCallbackInterface it was given.
     */
    private var interstitialListener: BdInterstitialListener? = null
    private var rewardedListener: BdRewardedListener? = null

    /**
     * getRevenue returns these values. While automation runs, isAdLoaded treats 0.0 as not loaded
     * even when the ad object exists.
     */
    var itLoadedRevenue = 0.0
    var rvLoadedRevenue = 0.0

    /**
     * Holds the request id of the latest load call and is exposed as requestId. The value -1 means
     * no load is tracked; destroy resets it to -1 whatever adType it receives.
     */
    var instanceRequestId: Int = -1

    override val requestId: Int
        get() = instanceRequestId

    companion object {
        /**
         * Reads the SDK's global state, so the answer is the same for every instance.
         */
        fun isInitialized(): Boolean {
            return BidMachine.isInitialized()
        }
    }

    /**
     * Each call replaces the previous listener, so only the most recent load's placement and
     * callbacks stay wired to this instance.
     */
    private fun getInterstitialAdListener(networkPlacementId: String?, networkCallbacks: NetworkCallbackInterface?): BdInterstitialListener {
        interstitialListener = BdInterstitialListener(this, networkPlacementId ?: "")
        interstitialListener!!.setCallbacks(networkCallbacks)

        return interstitialListener!!
    }

    private fun getRewardedAdListener(networkPlacementId: String?, networkCallbacks: NetworkCallbackInterface?): BdRewardedListener {
        rewardedListener = BdRewardedListener(this, networkPlacementId ?: "")
        rewardedListener!!.setCallbacks(networkCallbacks)

        return rewardedListener!!
    }

    /**
     * Called before initialization and before every load, so each request carries the consent
     * state the mediation config holds at that moment.
     */
    private fun updateConsentSettings() {
        val hasUserConsent = AdmonMediation.instance.admonConfig.hasConsent()
        BidMachine.setConsentConfig(hasUserConsent, null)

        // IAB US privacy string: opt-out of sale when there is no consent
        val usPrivacyConsent = if (hasUserConsent) "1YN-" else "1YY-"
        BidMachine.setUSPrivacyString(usPrivacyConsent)
    }

    /**
     * Only adType 1 and 3 release anything. Any other value still resets instanceRequestId when
     * no interstitial is held.
     * Exceptions are logged and swallowed.
     */
    override fun destroy(adType: Int) {
        try {
            when (adType) {
                MediationConstants.AD_TYPE_INTERSTITIAL -> {
                    Logger.d("PostBid:", "Bidmachine: interstitial: Destroying Ad.")
                    interstitialAd?.destroy()
                    interstitialListener?.setCallbacks(null)

                    // Once these are null, isAdActive and isAdLoaded return false, show returns
                    // false, and sendLossNotif for this type does nothing.
                    interstitialAd = null
                    interstitialRequest = null
                    interstitialListener = null
                }
                MediationConstants.AD_TYPE_REWARDED -> {
                    Logger.d("PostBid:", "Bidmachine: rewarded: Destroying Ad.")
                    rewardedAd?.destroy()
                    rewardedListener?.setCallbacks(null)

                    rewardedAd = null
                    rewardedRequest = null
                    rewardedListener = null
                }
            }

            // Both slots share the request id, so it stays while the other slot holds an ad.
            if ((if (adType == MediationConstants.AD_TYPE_INTERSTITIAL) rewardedAd else interstitialAd) == null) instanceRequestId = -1
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Any adType other than 1 or 3 yields 0.0.
     */
    override fun getRevenue(adType: Int): Double {
        return when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> itLoadedRevenue
            MediationConstants.AD_TYPE_REWARDED -> rvLoadedRevenue
            else -> 0.0
        }
    }

    /**
     * Returns true when the SDK was already initialized or when initialize was called. Returns
     * false when there is no activity or initialization throws. In the normal path, "bd" is
     * reported later through the SDK callback.
     */
    override fun initialize(networkCallbacks: NetworkCallbackInterface): Boolean {
        // Reports SDK initialization back to the mediation layer
        class BidmachineInitCallback(private val callbacks: NetworkCallbackInterface) : InitializationCallback {
            override fun onInitialized() {
                callbacks.onSdkInitialized("bd")
            }
        }

        try {
            // Skips reinitializing and reports "bd" synchronously, before returning.
            if (BidMachine.isInitialized()) {
                networkCallbacks.onSdkInitialized("bd")
                return true
            }

            val activity = AdmonMediationSettings.instance.activity
            activity ?: return false

            // A failure inside this block is logged, and the method returns false.
            try {
                updateConsentSettings()

                Logger.d("PostBid:", "Bidmachine: initializing now.")
                BidMachine.initialize(activity, "YOUR_BIDMACHINE_SOURCE_ID", BidmachineInitCallback(networkCallbacks))
            } catch (e: Exception) {
                Logger.e("PostBid:", "Bidmachine: initialize: Exception", e)
                return false
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return false
        }

        return true
    }

    /**
     * Checks only that the ad object exists, not that it has loaded.
     */
    override fun isAdActive(adType: Int): Boolean {
        return when (adType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> interstitialAd != null
            MediationConstants.AD_TYPE_REWARDED -> rewardedAd != null
            else -> false
        }
    }

    /**
     * Under automation, an ad counts as loaded when the object exists and its stored revenue is
     * nonzero. Otherwise the ad must pass the SDK's canShow and have an auction result. Expiry is
     * not checked here, but the show methods check it.
     */
    override fun isAdLoaded(adType: Int): Boolean {
        try {
            if (AdmonMediation.instance.isAutomationRunning()) {
                if (adType == MediationConstants.AD_TYPE_INTERSTITIAL) {
                    return interstitialAd != null && itLoadedRevenue != 0.0
                } else if (adType == MediationConstants.AD_TYPE_REWARDED) {
                    return rewardedAd != null && rvLoadedRevenue != 0.0
                }
            } else {
                if (adType == MediationConstants.AD_TYPE_INTERSTITIAL) {
                    return interstitialAd?.canShow() == true && interstitialAd?.auctionResult != null
                } else if (adType == MediationConstants.AD_TYPE_REWARDED) {
                    return rewardedAd?.canShow() == true && rewardedAd?.auctionResult != null
                }
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }

        return false
    }

    override fun loadBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    /**
     * Returns false when the SDK is not initialized or there is no activity. Otherwise it returns
     * true once the load is dispatched, and the outcome arrives through the listener.
     */
    override fun loadInterstitialAd(networkPlacementId: String, bidFloor: Double, instanceRequestId: Int, networkCallbacks: NetworkCallbackInterface): Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                Logger.d("PostBid:", "Bidmachine: interstitial: load: SDK not initialized, returning.")
                return false
            }

            val activity = AdmonMediationSettings.instance.activity
            activity ?: return false

            try {
                updateConsentSettings()

                Logger.d("PostBid:", "Bidmachine: Interstitial: load: sending load call.")

                // Floor is scaled by 1000 and nudged just above the given value
                val priceFloorParams = PriceFloorParams()
                        .addPriceFloor(bidFloor * 1000 + 0.01)
                // Worked example: a bidFloor of 0.5 gives a floor of 500.01, and a bidFloor of 0
                // gives 0.01.
                val customParams = CustomParams()
                        .addParam("mediation_mode", "pdb_psg")

                // Set before the load starts, so requestId already reports this call's id if the
                // listener or the automation manager reads it while loading.
                this.instanceRequestId = instanceRequestId

                val requestBuilder = InterstitialRequest.Builder()
                requestBuilder.setPriceFloorParams(priceFloorParams)
                requestBuilder.setCustomParams(customParams)

                val listener = getInterstitialAdListener(networkPlacementId, networkCallbacks)

                // The listener is attached before any load, so events from this load reach it.
                interstitialAd = InterstitialAd(activity).setListener(listener)
                interstitialRequest = requestBuilder.build()

                // In automation mode the manager performs the load instead of the built request.
                // interstitialRequest is still stored so later win and loss notifications have a
                // target.
                if (AdmonMediation.instance.isAutomationRunning()) {
                    PostBidAutomationAdsManager.sendBidMachineItLoadRequest(interstitialAd!!, listener)
                } else {
                    interstitialAd!!.load(interstitialRequest)
                }
            } catch (e: Exception) {
                Logger.e("PostBid:", "Bidmachine: interstitial: load: Exception", e)
                return false
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return false
        }

        return true
    }

    override fun loadRewardedAd(networkPlacementId: String, bidFloor: Double, instanceRequestId: Int, networkCallbacks: NetworkCallbackInterface): Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                Logger.d("PostBid:", "Bidmachine: rewarded: load: SDK not initialized, returning")
                return false
            }

            val activity = AdmonMediationSettings.instance.activity
            activity ?: return false

            try {
                updateConsentSettings()

                Logger.d("PostBid:", "Bidmachine: rewarded: load: sending load call.")
                // The id is recorded before the request is built, for the same reason as in the
                // interstitial load.
                this.instanceRequestId = instanceRequestId

                val priceFloorParams = PriceFloorParams()
                        .addPriceFloor(bidFloor * 1000 + 0.01)
                val customParams = CustomParams()
                        .addParam("mediation_mode", "pdb_psg")

                val requestBuilder = RewardedRequest.Builder()
                requestBuilder.setPriceFloorParams(priceFloorParams)
                requestBuilder.setCustomParams(customParams)

                val listener = getRewardedAdListener(networkPlacementId, networkCallbacks)

                // As with interstitials, the listener is set before either load path runs.
                rewardedAd = RewardedAd(activity).setListener(listener)
                rewardedRequest = requestBuilder.build()

                if (AdmonMediation.instance.isAutomationRunning()) {
                    // The rewarded request is kept even when the manager loads the ad, so show and
                    // sendLossNotif can still use it.
                    PostBidAutomationAdsManager.sendBidMachineRvLoadRequest(rewardedAd!!, listener)
                } else {
                    rewardedAd!!.load(rewardedRequest)
                }
            } catch (e: Exception) {
                Logger.e("PostBid:", "Bidmachine: rewarded: load: Exception", e)
                return false
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return false
        }

        return true
    }

    /**
     * winnerNetwork and winnerCpm are passed through unchanged. Nothing is sent when the request
     * is null, which happens before any load and after destroy. Other adTypes are ignored.
     */
    override fun sendLossNotif(adType: Int, winnerNetwork: String, winnerCpm: Double) {
        try {
            Logger.d("PostBid:", "Bidmachine: sending loss notification for adType: $adType winnerNetwork: $winnerNetwork")

            when (adType) {
                MediationConstants.AD_TYPE_INTERSTITIAL ->
                    interstitialRequest?.notifyMediationLoss(winnerNetwork, winnerCpm)
                MediationConstants.AD_TYPE_REWARDED ->
                    rewardedRequest?.notifyMediationLoss(winnerNetwork, winnerCpm)
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun showBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    /**
     * Returns false when the SDK is uninitialized, the ad is null, the readiness check fails (so
     * nothing is shown) or the outer block throws. Under automation it returns the manager's result.
     */
    override fun showInterstitialAd(networkPlacementId: String): Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                Logger.d("PostBid:", "Bidmachine: interstitial: show: SDK not initialized, returning")
                return false
            }

            if (interstitialAd == null) {
                Logger.d("PostBid:", "Bidmachine: interstitial: show: interstitialAdInstance is null, returning")
                return false
            }

            Logger.d("PostBid:", "Bidmachine: interstitial: show: sending show call.")

            try {
                // The win is reported before the show attempt on both paths, whether or not the ad
                // is then shown.
                interstitialRequest?.notifyMediationWin()

                if (AdmonMediation.instance.isAutomationRunning()) {
                    return PostBidAutomationAdsManager.showBidMachineItAd(interstitialAd!!)
                } else {
                    // Repeats isAdLoaded's readiness test and adds an expiry check.
                    if (interstitialAd?.canShow() == true && interstitialAd?.auctionResult != null &&
                            !interstitialAd!!.isExpired) {
                        interstitialAd!!.show()
                    } else {
                        return false
                    }
                }
            } catch (e: Exception) {
                Logger.e("PostBid:", "Bidmachine: interstitial: show: Exception", e)
                return false
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return false
        }

        return true
    }

    /**
     * Mirrors showInterstitialAd for the rewarded fields, with the same return rules.
     */
    override fun showRewardedAd(networkPlacementId: String): Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                Logger.d("PostBid:", "Bidmachine: rewarded: show: SDK not initialized, returning")
                return false
            }

            if (rewardedAd == null) {
                Logger.d("PostBid:", "Bidmachine: rewarded: show: rewardedAd is null, returning")
                return false
            }

            Logger.d("PostBid:", "Bidmachine: rewarded: show: sending show call.")

            try {
                // As for interstitials, the win is reported before any readiness check.
                rewardedRequest?.notifyMediationWin()

                if (AdmonMediation.instance.isAutomationRunning()) {
                    return PostBidAutomationAdsManager.showBidMachineRvAd(rewardedAd!!)
                } else {
                    // An expired rewarded ad is skipped here even if isAdLoaded reported it ready.
                    if (rewardedAd?.canShow() == true && rewardedAd?.auctionResult != null &&
                            !rewardedAd!!.isExpired) {
                        rewardedAd!!.show()
                    } else {
                        return false
                    }
                }
            } catch (e: Exception) {
                Logger.e("PostBid:", "Bidmachine: rewarded: show: Exception", e)
                return false
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            return false
        }

        return true
    }
}

/*
 * Adapts the Google Mobile Ads SDK to the mediation layer's NetworkInterface for interstitial
 * (adType 1) and rewarded (adType 3) ads; banners are not supported. A load call checks SDK
 * initialization and records the request id. It then posts work to the activity's UI thread that
 * clears any previous ad, stores the floor as the expected revenue and starts the SDK load. SDK
 * results arrive on cached callback objects that store the loaded ad, attach display and
 * paid-event listeners, and forward events to NetworkCallbackInterface through
 * ExecutorUtil.launchState. Show, isAdLoaded and getRevenue read that stored state, and
 * destroy(adType) resets it so the next load starts fresh.
 */
package `in`.mellavo.admon.networks

import `in`.mellavo.admon.constants.MediationConstants
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.admob.AdmobAds
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.adSources.admob.AdmobInitCallback
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

/**
 * One instance holds at most one interstitial and one rewarded ad at a time, and each new load
 * replaces the previous ad of the same type.
 */
class AdmobNet : NetworkInterface {
    /**
     * Written from UI-thread and launchState callbacks and read by the load, show and isAdLoaded
     * calls, so volatile makes each write visible across threads.
     */
    @Volatile
    var interstitialAd: InterstitialAd? = null

    @Volatile
    var rewardedAd: RewardedAd? = null
    /**
     * Id of the most recent load of either type. Callbacks read this field when they fire, so a
     * later load changes the id reported for events of an earlier ad. It is -1 before any load and
     * after destroy.
     */
    var instanceRequestId = -1
    /**
     * Rebuilt on each getRevenueCallbacks call for the ad being attached.
     */
    private var revenueCallbacks: OnPaidEventListener? = null

    /**
     * Floor passed to the last rewarded load. It is reported as the revenue in onAdLoaded and by
     * getRevenue(3), and destroy(3) resets it to 0.0.
     */
    public var rvLoadedRevenue = 0.0
    /**
     * Floor passed to the last interstitial load. It is reported in onAdLoaded and by
     * getRevenue(1), and destroy(1) resets it to 0.0.
     */
    public var itLoadedRevenue = 0.0
    /**
     * Latest full-screen callback. getDisplayCallbacks builds a new one for each ad, and
     * destroy clears it for any adType.
     */
    private var displayCallbacks: FullScreenContentCallback? = null
    private var interstitialLoadCallbacks: InterstitialAdLoadCallback? = null
    private var rewardedLoadCallbacks: RewardedAdLoadCallback? = null
    /**
     * Reset to false before each rewarded show and set true by the SDK reward listener. It is read
     * on dismissal to decide whether onUserRewarded is sent.
     */
    public var shouldGrantReward = false

    /**
     * Returns true once initialization has started, not when it has finished; completion is
     * reported through AdmobInitCallback. When the SDK is already initialized,
     * onSdkInitialized("am") fires synchronously and nothing else runs. Returns false only when an
     * exception is caught.
     */
    override fun initialize(networkCallbacks: NetworkCallbackInterface): Boolean {
        return try {
            if (AdmobAds.getAdmobFunctionality().isAdmobInitialized) {
                Logger.d("PostBid:", "PbAdmob: initialize: already initialized")
                networkCallbacks.onSdkInitialized("am")
                return true
            }
            // The consent status is applied before the SDK starts, so it is in place while
            // initialization runs.
            val hasConsent = AdmonMediation.instance.admonConfig.hasConsent()
            AdmobFunctionality.setConsentStatus(hasConsent)
            Logger.d("PostBid:", "PbAdmob: initialize: initializing now")
            AdmobAds.getAdmobFunctionality().initializeGoogleSdk(AdmobInitCallback(networkCallbacks))
            true
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            false
        }
    }

    override fun loadBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    override fun showBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    /**
     * Returns true as soon as the load is posted to the UI thread; success or failure arrives
     * later through onAdLoaded or onAdLoadFailed on networkCallbacks. Returns false without
     * posting when the SDK is not initialized, no activity is set, or an exception is thrown here.
     */
    override fun loadInterstitialAd(
        networkPlacementId: String,
        floor: Double,
        instanceRequestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean {
        // The initialization check has its own try, so a failure while reading SDK state returns
        // false before any field is changed.
        try {
            Logger.d(
                "PostBid:",
                "PbAdmob: interstitial: load: starting with placementId: $networkPlacementId, floor: $floor, requestId: $instanceRequestId"
            )
            if (!AdmobAds.getAdmobFunctionality().isAdmobInitialized) {
                Logger.d("PostBid:", "PbAdmob: interstitial: load: SDK not initialized, returning")
                return false
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            return false
        }
        return try {
            val activity = AdmonMediationSettings.instance.activity ?: return false
            // The request id is stored on the calling thread, before the UI-thread block runs, so
            // callbacks that fire afterwards report this id.
            this.instanceRequestId = instanceRequestId
            activity.runOnUiThread {
                // The floor is multiplied by 1000 and turned into a string: floor 1.5 gives
                // "1500.0", which is passed with the placement id to build the request.
                val request =
                    AdmobFunctionality.createAdRequestWithConsentParams(
                        "" + (floor * 1000),
                        networkPlacementId
                    ).build()
                // Activity.runOnUiThread runs its block at once when already on the UI thread. The
                // previous interstitial is therefore detached and cleared here, before the new
                // request is sent.
                destroyInterstitialAd()
                // The floor is the value that onAdLoaded and getRevenue report for this ad; the
                // paid amount is reported separately by the paid-event listener.
                itLoadedRevenue = floor
                Logger.d(
                    "PostBid:",
                    "PbAdmob: interstitial: load: sending load request to $networkPlacementId"
                )
                // Passes a load callback built for this call's placement id and networkCallbacks.
                InterstitialAd.load(
                    activity,
                    networkPlacementId,
                    request,
                    getInterstitialLoadCallbacks(networkPlacementId, networkCallbacks)
                )
            }
            true
        } catch (e: Exception) {
            // On failure the current interstitial is cleared. The nested try stops an exception
            // during cleanup from escaping, so the method still returns false.
            try {
                destroyInterstitialAd()
                Logger.e("PostBid:", "Exception occurred", e)
                false
            } catch (e2: Exception) {
                Logger.e("PostBid:", "Exception occurred", e2)
                false
            }
        }
    }

    /**
     * Detaches both listeners before dropping the reference, so a discarded ad no longer reaches
     * adapter callbacks. The work is posted to the UI thread, and nothing is cleared when no
     * activity is set. If posting throws, the same cleanup runs directly on the calling thread.
     */
    fun destroyInterstitialAd() {
        Logger.d("PostBid:", "admob: interstitial: destroyInterstitialAd")
        try {
            val activity = AdmonMediationSettings.instance.activity
            activity?.runOnUiThread {
                interstitialAd?.let {
                    it.fullScreenContentCallback = null
                    it.onPaidEventListener = null
                }
                interstitialAd = null
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            try {
                interstitialAd?.let {
                    it.fullScreenContentCallback = null
                    it.onPaidEventListener = null
                }

                interstitialAd = null
            } catch (e2: Exception) {
                Logger.d("PostBid:", "admob: interstitial: Critical cleanup error: ${e2.message}")
            }
        }
    }

    /**
     * Same flow as loadInterstitialAd, for the rewarded slot. Returns true once the load is
     * posted, and false without posting when the SDK is uninitialized, no activity is set, or an
     * exception occurs.
     */
    override fun loadRewardedAd(
        networkPlacementId: String,
        floor: Double,
        instanceRequestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean {
        try {
            Logger.d(
                "PostBid:",
                "PbAdmob: rewarded: load: starting with placementId: $networkPlacementId, floor: $floor, requestId: $instanceRequestId"
            )
            if (!AdmobAds.getAdmobFunctionality().isAdmobInitialized) {
                return false
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            return false
        }
        try {
            val activity = AdmonMediationSettings.instance.activity ?: return false
            this.instanceRequestId = instanceRequestId
            activity.runOnUiThread {
                val request =
                    AdmobFunctionality.createAdRequestWithConsentParams("" + (floor * 1000), networkPlacementId).build()
                // This block already runs on the UI thread, so the previous rewarded ad is cleared
                // at once and its listeners are gone before the new request.
                destroyRewardedAd()
                rvLoadedRevenue = floor
                Logger.d("PostBid:", "PbAdmob: rewarded: load: sending load request")
                RewardedAd.load(
                    activity,
                    networkPlacementId,
                    request,
                    getRewardedLoadCallbacks(networkPlacementId, networkCallbacks)
                )
            }
            return true
        } catch (e: Exception) {
            try {
                destroyRewardedAd()
                Logger.e("PostBid:", "Exception occurred", e)
            } catch (e2: Exception) {
                Logger.e("PostBid:", "Exception occurred", e2)
            }
            return false
        }
    }

    /**
     * Returns true when the show call has been posted, not when the ad is on screen; the outcome
     * comes through the display callbacks as onAdHidden or onAdDisplayFailed. Returns false when
     * the SDK is not initialized, no interstitial is loaded, or no activity is set.
     */
    override fun showInterstitialAd(networkPlacementId: String): Boolean {
        return try {
            Logger.d(
                "PostBid:",
                "PbAdmob: interstitial: show: starting with placementId: $networkPlacementId"
            )
            if (!AdmobAds.getAdmobFunctionality().isAdmobInitialized) {
                false
            } else if (interstitialAd == null) {
                false
            } else {
                val activity = AdmonMediationSettings.instance.activity ?: return false
                activity.runOnUiThread {
                    // The safe call reads the field again on the UI thread and skips the show if
                    // the ad was cleared after the earlier null check.
                    interstitialAd?.show(activity)
                }
                true
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            false
        }
    }

    /**
     * Same contract as showInterstitialAd, for the rewarded slot, and it also resets the reward
     * flag before showing.
     */
    override fun showRewardedAd(networkPlacementId: String): Boolean {
        try {
            Logger.d(
                "PostBid:",
                "PbAdmob: rewarded: show: starting with placementId: $networkPlacementId"
            )
            if (!AdmobAds.getAdmobFunctionality().isAdmobInitialized) {
                return false
            }
            if (rewardedAd == null) {
                Logger.d("PostBid:", "PbAdmob: rewarded: show: rewardedAd is null, returning")
                return false
            }
            val activity = AdmonMediationSettings.instance.activity ?: return false
            // Reset before showing so that a reward earned on an earlier ad does not carry over to
            // this one.
            shouldGrantReward = false
            activity.runOnUiThread {
                // The trailing lambda is the SDK reward listener. It only sets the flag, and
                // onAdDismissedFullScreenContent sends onUserRewarded later.
                rewardedAd?.show(activity) {
                    shouldGrantReward = true
                }
            }
            return true
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            return false
        }
    }

    /**
     * Returns the id of the latest load of either type, or -1 before any load or after destroy.
     */
    override val requestId: Int
        get() = instanceRequestId


    /**
     * Rewarded counterpart of destroyInterstitialAd, with the same UI-thread posting and direct
     * cleanup when posting throws.
     */
    fun destroyRewardedAd() {
        Logger.d("PostBid:", "admob: rewarded: destroyRewardedAd")
        try {
            val activity = AdmonMediationSettings.instance.activity
            activity?.runOnUiThread {
                rewardedAd?.let {
                    it.fullScreenContentCallback = null
                    it.onPaidEventListener = null
                }
                rewardedAd = null
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            try {
                rewardedAd?.let {
                    it.fullScreenContentCallback = null
                    it.onPaidEventListener = null
                }
                rewardedAd = null
            } catch (e2: Exception) {
                Logger.d("PostBid:", "admob: rewarded: Critical cleanup error: ${e2.message}")
            }
        }
    }

    /**
     * Maps adType 1 to the interstitial slot and 3 to the rewarded slot, and is true only when
     * that slot holds an ad. Any other adType is logged and gives false; for example, adType 2
     * gives false.
     */
    override fun isAdLoaded(adType: Int): Boolean {
        return try {
            if (adType != MediationConstants.AD_TYPE_INTERSTITIAL) {
                if (adType != MediationConstants.AD_TYPE_REWARDED) {
                    Logger.d("PostBid:", "PbAdmob: isAdLoaded: unknown adType: $adType")
                } else if (rewardedAd != null) {
                    return true
                }
            } else if (interstitialAd != null) {
                return true
            }
            false
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
            false
        }
    }

    /**
     * Gives the same answers as isAdLoaded for every adType, but without the exception guard.
     */
    override fun isAdActive(adType: Int): Boolean {
        return if (adType != MediationConstants.AD_TYPE_INTERSTITIAL) {
            if (adType != MediationConstants.AD_TYPE_REWARDED) {
                Logger.d("PostBid:", "PbAdmob: isAdActive: unknown adType: $adType")
                return false
            }
            if (rewardedAd == null) {
                false
            } else {
                true
            }
        } else if (interstitialAd == null) {
            false
        } else {
            true
        }
    }

    /**
     * Only logs the arguments; no SDK call is made.
     */
    override fun sendLossNotif(adType: Int, winnerNetwork: String, revenue: Double) {
        // Admob doesn't support loss notifications
        Logger.d(
            "PostBid:",
            "PbAdmob: sendLossNotif: adType: $adType, winnerNetwork: $winnerNetwork, revenue: $revenue (Loss notification not available for Admob)"
        )
    }

    /**
     * For adType 1 or 3, clears that slot's ad, drops its cached load callback so the next load
     * builds one with new arguments, and sets its revenue to zero. For every adType, including
     * unknown ones, the cached display callback is dropped, and the request id is reset to -1
     * unless the other slot still holds an ad.
     */
    override fun destroy(adType: Int) {
        try {
            Logger.d("PostBid:", "PbAdmob: destroy: called for adType: $adType")
            if (adType != MediationConstants.AD_TYPE_INTERSTITIAL) {
                if (adType == MediationConstants.AD_TYPE_REWARDED) {
                    Logger.d("PostBid:", "PbAdmob: destroy: destroying rewarded ad")
                    destroyRewardedAd()
                    rewardedLoadCallbacks = null
                    rvLoadedRevenue = 0.0
                }
            } else {
                Logger.d("PostBid:", "PbAdmob: destroy: destroying interstitial ad")
                destroyInterstitialAd()
                interstitialLoadCallbacks = null
                itLoadedRevenue = 0.0
            }
            displayCallbacks = null
            // Both slots share the request id, so it stays while the other slot holds an ad.
            if ((if (adType == MediationConstants.AD_TYPE_INTERSTITIAL) rewardedAd else interstitialAd) == null) instanceRequestId = -1
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }
    }

    /**
     * Returns the floor stored by the last load of that type, not the paid amount. After
     * loadRewardedAd with floor 0.8, getRevenue(3) is 0.8 until destroy(3). An unknown adType
     * gives 0.0.
     */
    override fun getRevenue(adType: Int): Double {
        return if (adType != MediationConstants.AD_TYPE_INTERSTITIAL) {
            if (adType != MediationConstants.AD_TYPE_REWARDED) {
                Logger.d("PostBid:", "PbAdmob: getRevenue: unknown adType: $adType")
                0.0
            } else {
                Logger.d("PostBid:", "PbAdmob: getRevenue: rewarded: $rvLoadedRevenue")
                rvLoadedRevenue
            }
        } else {
            Logger.d("PostBid:", "PbAdmob: getRevenue: interstitial: $itLoadedRevenue")
            itLoadedRevenue
        }
    }

    /**
     * Creates a new load callback on each call and caches it. The callback keeps the placement id
     * and networkCallbacks of this call.
     */
    private fun getInterstitialLoadCallbacks(
        networkPlacementId: String,
        networkCallbacks: NetworkCallbackInterface
    ): InterstitialAdLoadCallback {
        Logger.d(
            "PostBid:",
            "PbAdmob: interstitial: getInterstitialLoadCallbacks: creating callbacks for placement: $networkPlacementId"
        )
        run {
            interstitialLoadCallbacks = object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    ExecutorUtil.launchState({
                        Logger.d(
                            "PostBid:",
                            "PbAdmob: interstitial: onAdLoaded: ad loaded successfully for placement: $networkPlacementId"
                        )
                        // The ad is stored before the listeners are attached and before onAdLoaded
                        // is sent, so isAdLoaded(1) is already true when the load is reported.
                        interstitialAd = ad
                        Logger.d(
                            "PostBid:",
                            "PbAdmob: interstitial: onAdLoaded: ad instance assigned"
                        )
                        interstitialAd?.fullScreenContentCallback = getDisplayCallbacks(
                            networkPlacementId,
                            networkCallbacks,
                            MediationConstants.AD_TYPE_INTERSTITIAL
                        )
                        interstitialAd?.onPaidEventListener =
                            getRevenueCallbacks(networkPlacementId, networkCallbacks, MediationConstants.AD_TYPE_INTERSTITIAL)
                        Logger.d(
                            "PostBid:",
                            "PbAdmob: interstitial: onAdLoaded: display callbacks attached"
                        )
                        val adInfo =
                            AdmobFunctionality.getAdInfoFromAdObj(interstitialAd?.responseInfo)
                        // Reports itLoadedRevenue, the floor set by the load, together with the
                        // creative id and network name read from the response info.
                        networkCallbacks.onAdLoaded(
                            networkPlacementId,
                            itLoadedRevenue,
                            "am",
                            adInfo.creativeId,
                            adInfo.networkName
                        )
                    }, { e ->
                        Logger.e(
                            "PostBid:",
                            "PbAdmob: interstitial: onAdLoaded: launchState error",
                            e
                        )
                    })
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    ExecutorUtil.launchState({
                        Logger.d(
                            "PostBid:",
                            "PbAdmob: interstitial: onAdFailedToLoad: placement: $networkPlacementId, errorCode: ${error.code}, errorMessage: ${error.message}"
                        )
                        // Clears the interstitial slot through a UI-thread post, then reports the
                        // failure with the SDK error message and the current request id.
                        destroyInterstitialAd()
                        networkCallbacks.onAdLoadFailed(
                            networkPlacementId,
                            "am",
                            error.message,
                            instanceRequestId
                        )
                    }, { e ->
                        Logger.e(
                            "PostBid:",
                            "PbAdmob: interstitial: onAdFailedToLoad: launchState error",
                            e
                        )
                    })
                }
            }
        }
        return interstitialLoadCallbacks!!
    }

    private fun getRewardedLoadCallbacks(
        networkPlacementId: String,
        networkCallbacks: NetworkCallbackInterface
    ): RewardedAdLoadCallback {
        // Same as the interstitial loader: a new callback is built for each call.
        run {
            rewardedLoadCallbacks = object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    ExecutorUtil.launchState({
                        Logger.d(
                            "PostBid:",
                            "PbAdmob: rewarded: onAdLoaded: ad loaded successfully for placement: $networkPlacementId"
                        )
                        // Stored first, so isAdLoaded(3) is true before the listeners are attached
                        // and onAdLoaded is sent with rvLoadedRevenue.
                        rewardedAd = ad
                        rewardedAd?.fullScreenContentCallback =
                            getDisplayCallbacks(networkPlacementId, networkCallbacks, MediationConstants.AD_TYPE_REWARDED)
                        rewardedAd?.onPaidEventListener =
                            getRevenueCallbacks(networkPlacementId, networkCallbacks, MediationConstants.AD_TYPE_REWARDED)
                        val adInfo =
                            AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                        Logger.d(
                            "PostBid:",
                            "PbAdmob: rewarded: onAdLoaded: adInfo retrieved - creativeId: ${adInfo.creativeId}"
                        )
                        networkCallbacks.onAdLoaded(
                            networkPlacementId,
                            rvLoadedRevenue,
                            "am",
                            adInfo.creativeId,
                            adInfo.networkName
                        )
                    }, { e ->
                        Logger.e(
                            "PostBid:",
                            "PbAdmob: rewarded: onAdLoaded: launchState error",
                            e
                        )
                    })
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    ExecutorUtil.launchState({
                        Logger.d(
                            "PostBid:",
                            "PbAdmob: rewarded: onAdFailedToLoad: placement: $networkPlacementId, errorCode: ${error.code}, errorMessage: ${error.message}"
                        )
                        destroyRewardedAd()
                        networkCallbacks.onAdLoadFailed(
                            networkPlacementId,
                            "am",
                            error.message,
                            instanceRequestId
                        )
                    }, { e ->
                        Logger.e(
                            "PostBid:",
                            "PbAdmob: rewarded: onAdFailedToLoad: launchState error",
                            e
                        )
                    })
                }
            }
        }
        return rewardedLoadCallbacks!!
    }

    /**
     * Builds a new FullScreenContentCallback on each call and caches it. The adType, placement id
     * and networkCallbacks used inside it are those of this call, and destroy resets the cache for
     * any adType.
     */
    fun getDisplayCallbacks(
        networkPlacementId: String,
        networkCallbacks: NetworkCallbackInterface,
        adType: Int
    ): FullScreenContentCallback {

        // Any adType other than 1 is labelled rewarded in these logs.
        val adTypeStr = if (adType == MediationConstants.AD_TYPE_INTERSTITIAL) "interstitial" else "rewarded"
        Logger.d(
            "PostBid:",
            "PbAdmob: $adTypeStr: getDisplayCallbacks: creating display callbacks for placement: $networkPlacementId"
        )
        run {
            displayCallbacks = object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    ExecutorUtil.launchState({
                        val adTypeStr = if (adType == MediationConstants.AD_TYPE_INTERSTITIAL) "interstitial" else "rewarded"
                        Logger.d(
                            "PostBid:",
                            "PbAdmob: $adTypeStr: onAdClicked: ad clicked for placement: $networkPlacementId"
                        )
                        networkCallbacks.onAdClicked(networkPlacementId, instanceRequestId)
                    }, { e ->
                        Logger.e("PostBid:", "PbAdmob: onAdClicked: launchState error", e)
                    })
                }

                override fun onAdDismissedFullScreenContent() {
                    ExecutorUtil.launchState({
                        val adTypeStr = if (adType == MediationConstants.AD_TYPE_INTERSTITIAL) "interstitial" else "rewarded"
                        Logger.d(
                            "PostBid:",
                            "PbAdmob: $adTypeStr: onAdDismissedFullScreenContent: ad dismissed for placement: $networkPlacementId"
                        )
                        // A reward that was earned is reported before cleanup and before
                        // onAdHidden, so onUserRewarded reaches networkCallbacks first.
                        if (adType == MediationConstants.AD_TYPE_REWARDED) {
                            if (shouldGrantReward) {
                                networkCallbacks.onUserRewarded(networkPlacementId, instanceRequestId)
                            }
                        }
                        // A full-screen ad is cleared on dismissal, so a new load is needed before
                        // the next show.
                        if (adType == MediationConstants.AD_TYPE_INTERSTITIAL) {
                            destroyInterstitialAd()
                        } else {
                            destroyRewardedAd()
                        }
                        networkCallbacks.onAdHidden(networkPlacementId, instanceRequestId)
                    }, { e ->
                        Logger.e(
                            "PostBid:",
                            "PbAdmob: onAdDismissedFullScreenContent: launchState error",
                            e
                        )
                    })
                }

                override fun onAdFailedToShowFullScreenContent(error: AdError) {
                    ExecutorUtil.launchState({
                        val adTypeStr = if (adType == MediationConstants.AD_TYPE_INTERSTITIAL) "interstitial" else "rewarded"
                        Logger.d(
                            "PostBid:",
                            "PbAdmob: $adTypeStr: onAdFailedToShowFullScreenContent: placement: $networkPlacementId, errorCode: ${error.code}, errorMessage: ${error.message}"
                        )
                        // A failed show also clears the ad, then reports onAdDisplayFailed with
                        // the SDK error message.
                        if (adType == MediationConstants.AD_TYPE_INTERSTITIAL) {
                            destroyInterstitialAd()
                        } else {
                            destroyRewardedAd()
                        }
                        networkCallbacks.onAdDisplayFailed(
                            networkPlacementId,
                            instanceRequestId,
                            error.message
                        )
                    }, { e ->
                        Logger.e(
                            "PostBid:",
                            "PbAdmob: onAdFailedToShowFullScreenContent: launchState error",
                            e
                        )
                    })
                }

                // Impression and shown events are only logged. Display reporting to
                // networkCallbacks comes from the paid-event listener.
                override fun onAdImpression() {
                    ExecutorUtil.launchState({
                        val adTypeStr = if (adType == MediationConstants.AD_TYPE_INTERSTITIAL) "interstitial" else "rewarded"
                        Logger.d(
                            "PostBid:",
                            "PbAdmob: $adTypeStr: onAdImpression: ad impression recorded for placement: $networkPlacementId"
                        )
                    }, { e ->
                        Logger.e("PostBid:", "PbAdmob: onAdImpression: launchState error", e)
                    })
                }

                override fun onAdShowedFullScreenContent() {
                    ExecutorUtil.launchState({
                        val adTypeStr = if (adType == MediationConstants.AD_TYPE_INTERSTITIAL) "interstitial" else "rewarded"
                        Logger.d(
                            "PostBid:",
                            "PbAdmob: $adTypeStr: onAdShowedFullScreenContent: ad shown successfully for placement: $networkPlacementId"
                        )
                    }, { e ->
                        Logger.e(
                            "PostBid:",
                            "PbAdmob: onAdShowedFullScreenContent: launchState error",
                            e
                        )
                    })
                }
            }
        }
        return displayCallbacks!!
    }

    /**
     * Built anew for each ad of either type. The placement id, adType and networkCallbacks are
     * those captured when the listener was built.
     */
    fun getRevenueCallbacks(
        networkPlacementId: String,
        networkCallbacks: NetworkCallbackInterface,
        adType: Int
    ): OnPaidEventListener {
        run {
            revenueCallbacks = OnPaidEventListener { adValue ->
                ExecutorUtil.launchState({
                    Logger.d("PostBid:", "adRevenueReceived for adType: $adType")
                    Logger.d(
                        "PostBid:",
                        "adRevenueReceived value:" + adValue.valueMicros + " " + adValue.currencyCode + " " + adValue.precisionType
                    )
                    // valueMicros is in millionths of the currency unit, so 2500 micros gives
                    // 0.0025. That value is sent through onAdDisplayed with the request id current
                    // when the event fires.
                    val revenue = adValue.valueMicros.toDouble() / 1000000.0

                    // Always report revenue to networkCallbacks
                    networkCallbacks.onAdDisplayed(
                        networkPlacementId,
                        revenue,
                        "am",
                        instanceRequestId
                    )
                }, { e ->
                    Logger.e("PostBid:", "PbAdmob: getRevenueCallbacks: launchState error", e)
                })
            }
        }
        return revenueCallbacks!!
    }

    /**
     * Lets callers check SDK initialization without an adapter instance; it reads the shared
     * AdmobAds state.
     */
    companion object {
        val isInitialized: Boolean
            get() = AdmobAds.getAdmobFunctionality().isAdmobInitialized
    }
}

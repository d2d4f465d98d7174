/*
 * Wraps one AdMob rewarded ad for a single ad unit name and relays its lifecycle to an
 * AdmobRewardedController. loadRewardedAd clears any previous ad on the UI thread and starts a
 * load with a lazily built load callback. On success that callback stores the ad, attaches the
 * display and revenue listeners and sets isLoaded. showRewardedAd only proceeds when an ad is
 * stored and isLoaded is true. Dismissal, show failure and load failure all end in
 * destroyRewardedAd, which resets the flags and nulls the callbacks so that the next access builds
 * fresh ones.
 */
package `in`.mellavo.admon.adSources.admob.rewarded

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

/**
 * This class holds the rewarded ad and has methods to show and load rewarded ads
 */
class AdmobRewardedModel {

    /**
     * Written from SDK callbacks and destroyRewardedAd, read from callers on other threads; it
     * becomes true only in onAdLoaded and false only in destroyRewardedAd.
     */
    @Volatile
    private var isLoaded = false
    internal val adUnitName: String

    /**
     * Set to true both right after show() and in onAdShowedFullScreenContent, and reset to false
     * on every new load and on destroy.
     */
    @Volatile
    internal var isCurrentlyBeingShown = false

    /**
     * The getter builds the callback on first access after the field was nulled, so each load
     * after destroyRewardedAd gets a new object instead of reusing one from an earlier request.
     */
    private var loadCallbacks: RewardedAdLoadCallback? = null
        get() {
            if (field == null) {
                field = object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        Logger.d(
                            "MultiMediation:",
                            "admob: rewarded: onAdLoaded"
                        )
                        // Ad was loaded.
                        this@AdmobRewardedModel.rewardedAd = rewardedAd
                        isLoaded = true
                        isCurrentlyBeingShown = false
                        // The display and revenue listeners are attached before the controller is
                        // told the ad is ready, so a show started from that notification already
                        // reports its events here.
                        this@AdmobRewardedModel.rewardedAd?.fullScreenContentCallback =
                            displayCallbacks

                        val adInfo = AdmobFunctionality.getAdInfoFromAdObj(this@AdmobRewardedModel.rewardedAd?.responseInfo)
                        this@AdmobRewardedModel.rewardedAd?.onPaidEventListener = revenueCallbacks
                        rewardedController.onAdLoaded(adUnitName, adInfo)
                        System.gc()
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // Ad failed to load.
                        Logger.d(
                            "MultiMediation:",
                            "admob: rewarded: onAdFailedToLoad: $adUnitName error: ${loadAdError.message}"
                        )
                        // Resets isLoaded and the stored ad before the controller hears of the
                        // failure, so a retry from the controller starts from a cleared state.
                        destroyRewardedAd()
                        rewardedController.onAdFailedToLoad(adUnitName, loadAdError.message)
                    }
                }
            }
            return field
        }

    /**
     * Each event is passed through ExecutorUtil.launchState rather than handled directly inside
     * the SDK callback.
     */
    private var displayCallbacks: FullScreenContentCallback? = null
        get() {
            if (field == null) {
                field = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        ExecutorUtil.launchState({
                            // Called when ad is dismissed.
                            Logger.d(
                                "MultiMediation:",
                                "admob: rewarded: onAdDismissedFullScreenContent"
                            )
                            // isLoaded is already false when onAdClosed reaches the controller, so
                            // a reload it triggers will not see the old ad as ready.
                            destroyRewardedAd()
                            rewardedController.onAdClosed(adUnitName)
                        })
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        ExecutorUtil.launchState({
                            // Called when ad fails to show.
                            Logger.d(
                                "MultiMediation:", "admob: rewarded: onAdFailedToShowFullScreenContent: ${adError.message}"
                            )
                            destroyRewardedAd()
                            rewardedController.onAdDisplayFailed(adUnitName, adError.message)
                        })
                    }

                    override fun onAdShowedFullScreenContent() {
                        ExecutorUtil.launchState({
                            Logger.d(
                                "MultiMediation:",
                                "admob: rewarded: onAdShowedFullScreenContent"
                            )
                            isCurrentlyBeingShown = true
                            // The ad is still stored at this point because only dismissal or
                            // failure clears it, so its response info is available.
                            val adInfo = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)

                            rewardedController.onAdOpened(adUnitName, adInfo)
                        })
                    }

                    override fun onAdClicked() {
                        ExecutorUtil.launchState({
                            Logger.d("MultiMediation:", "admob: rewarded: onAdClicked")
                            rewardedController.onAdClicked(adUnitName)
                        })
                    }

                    override fun onAdImpression() {
                        ExecutorUtil.launchState({
                            Logger.d("MultiMediation:", "admob: rewarded: onAdImpression")
                            val adInfo = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                            rewardedController.onAdImpression(adUnitName, adInfo)
                        })
                    }
                }
            }
            return field
        }

    /**
     * The listener converts micro-units to whole currency units before reporting; for example,
     * valueMicros 1500 becomes 0.0015.
     */
    private var revenueCallbacks: OnPaidEventListener? = null
        get() {
            if (field == null) {
                field = OnPaidEventListener { adValue ->
                    ExecutorUtil.launchState({
                        Logger.d("MultiMediation:", "adRevenueReceived for rewarded")
                        val adInfo = AdmobFunctionality.getAdInfoFromAdObj(rewardedAd?.responseInfo)
                        val microsAmount = adValue.valueMicros
                        val currencyCode = adValue.currencyCode
                        Logger.d(
                            "MultiMediation:",
                            "adRevenueReceived value:$microsAmount $currencyCode ${adValue.precisionType}"
                        )

                        rewardedController.onRevenuePaid(
                            adUnitName,
                            microsAmount.toDouble() / 1000000,
                            adInfo
                        )
                    })
                }
            }
            return field
        }


    /** This is the ad  */
    @Volatile
    @JvmField
    internal var rewardedAd: RewardedAd? = null

    /** This is the controller that received the events  */
    internal val rewardedController: AdmobRewardedController

    /**
     * Holds the controller that receives every event and the ad unit name that tags each report to
     * it.
     */
    constructor(rewardedController: AdmobRewardedController, adUnitName: String) {
        this.rewardedController = rewardedController

        this.adUnitName = adUnitName
    }



    /**
     * calls when this ad needs to be destroyed
     */
    fun destroyRewardedAd() {
        Logger.d("MultiMediation:", "admob: rewarded: destroyRewardedAd")
        
        // If there is no activity, the !! throws, and the catch below runs the same clearing
        // directly on the calling thread.
        try {
            val activity = AdmonMediationSettings.instance.activity
            activity!!.runOnUiThread {
                rewardedAd?.apply {
                    fullScreenContentCallback = null
                    onPaidEventListener = null
                }
                rewardedAd = null
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "admob: rewarded: Error during destroy, forcing cleanup", e)
            try {
                rewardedAd?.apply {
                    fullScreenContentCallback = null
                    onPaidEventListener = null
                }
                rewardedAd = null
            } catch (e2: Exception) {
                Logger.e("MultiMediation:", "admob: rewarded: Critical cleanup error: ${e2.message}")
            }
        }
        
        // These run at once, whichever path was taken above, so the flags are reset even while
        // clearing of the ad reference is still queued on the UI thread.
        loadCallbacks = null
        displayCallbacks = null
        revenueCallbacks = null
        isLoaded = false
        isCurrentlyBeingShown = false
        System.gc()
    }

    /**
     * Reports only the flag. An ad that has been shown stays "loaded" until destroyRewardedAd runs
     * after dismissal or a failure.
     */
    fun isRewardedAdLoaded() = isLoaded

    /**
     * Loads rewarded ad
     * @param adUnit Ad Unit to be loaded
     * @return true if ad is being loaded, false if the load could not be started
     */
    fun loadRewardedAd(adUnit: AdUnit?): Boolean {
        try {
            // With no activity or no ad unit, nothing is requested and false is returned.
            val activity = AdmonMediationSettings.instance.activity ?: return false
            if (adUnit == null) {
                Logger.d("MultiMediation:", "admob: rewarded: adUnitId is empty, returning. : $adUnitName")
                return false
            }
            // The ad request is built before destroyRewardedAd, and all of this runs later on the
            // UI thread. The true below only means the work was queued. The actual result arrives
            // through loadCallbacks.
            activity.runOnUiThread {
                val adRequest = AdmobFunctionality.createAdRequestWithConsentParams(adUnit.cpmFloor, adUnitName).build()
                // Called from the UI thread, so Activity.runOnUiThread inside destroy runs at once
                // and the old ad is cleared before the new load starts.
                destroyRewardedAd()
                // destroyRewardedAd has just nulled loadCallbacks, but the getter recreates it, so
                // the !! sees a fresh callback.
                RewardedAd.load(activity, adUnit.adUnitId, adRequest, loadCallbacks!!)
            }
            return true
        } catch (ex: Exception) {
            // Only failures raised before the UI work is queued are caught here. Errors inside the
            // queued block are not.
            destroyRewardedAd()
            Logger.d("MultiMediation:", "admob: rewarded: error - ${ex.message}")
            return false
        }
    }


    /**
     * Shows the loaded rewarded ad
     */
    fun showRewardedAd(): Boolean {
        Logger.d(
            "MultiMediation:",
            "admob: rewarded: gotShowCall to rewarded: $adUnitName"
        )
        // Both ad checks are needed: isLoaded can still be true while the queued clearing of
        // rewardedAd is pending, and the other way round. An ad already posted or on screen is
        // not shown again.
        if (rewardedAd != null && isLoaded && !isCurrentlyBeingShown) {
            try {
                val activity = AdmonMediationSettings.instance.activity ?: return false
                isCurrentlyBeingShown = true
                // true is returned as soon as the show is queued. A later exception inside the
                // block is handled by its own catch, which destroys the ad, but the caller has
                // already received true.
                activity.runOnUiThread {
                    try {
                        System.gc()
                        Logger.d(
                            "MultiMediation:",
                            "admob: rewarded: showing rewarded ad"
                        )
                        // The reward lambda forwards the SDK's amount and type unchanged to the
                        // controller, tagged with this ad unit name.
                        rewardedAd?.show(activity) { rewardItem ->
                            // Handle the reward.
                            Logger.d(
                                "MultiMediation:",
                                "admob: rewarded: user earned reward: ${rewardItem.amount} ${rewardItem.type}"
                            )
                            rewardedController.onUserEarnedReward(
                                adUnitName,
                                rewardItem.amount,
                                rewardItem.type
                            )
                        }
                        // Set here as well, so the flag is true as soon as show() returns, before
                        // onAdShowedFullScreenContent arrives.
                        isCurrentlyBeingShown = true
                    } catch (e: Exception) {
                        Logger.d(
                            "MultiMediation:",
                            "admob: rewarded: gotShowCall to rewarded: exception: $e"
                        )
                        destroyRewardedAd()
                    }
                }
                return true
            } catch (ex: Exception) {
                Logger.d("MultiMediation:", "admob: rewarded: gotShowCall to rewarded: exception $ex")
                destroyRewardedAd()
            }
        }
        // Reached when no ad is ready or a show is pending, or when queuing the show threw an
        // exception, in which case the ad was already destroyed above.
        return false
    }
}

/*
 * Adapts BidMachine rewarded-ad events to the mediation layer's NetworkCallbackInterface for one
 * placement id. Each SDK callback hands its work to ExecutorUtil.launchState, which gets a work
 * block and an error handler that only logs. The listener writes the loaded ad and its
 * per-impression revenue into the shared BidmachineNet, and later events reset that revenue to
 * zero. A reward flag is raised by onAdRewarded and read only when the ad closes. Until
 * setCallbacks supplies a non-null target, every event is logged and dropped, not queued.
 */
package `in`.mellavo.admon.networks

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.utils.BMError

/**
 * One instance serves a single networkPlacementId, and that id is forwarded on every callback. The
 * BidmachineNet it holds is also read and written by code outside this class, through rewardedAd,
 * rvLoadedRevenue and instanceRequestId.
 */
class BdRewardedListener(
    private val bidmachineNet: BidmachineNet,
    private val networkPlacementId: String
) : RewardedListener {

    /**
     * Null until setCallbacks is called; every handler checks it first and returns early, so
     * events that arrive before then are lost.
     */
    private var networkCallbacks: NetworkCallbackInterface? = null
    /**
     * Raised in onAdRewarded and checked in onAdClosed, so the reward is reported only when the ad
     * is dismissed, after the SDK has confirmed it.
     */
    private var shouldGrantReward = false

    override fun onAdLoaded(rewardedAd: RewardedAd) {
        // The first lambda does the work; the second only logs if launchState itself reports an
        // exception, since the inner try/catch already handles failures inside the block.
        ExecutorUtil.launchState(
            {
                try {
                    // return@launchState exits only this lambda, so the SDK callback still returns
                    // normally.
                    if (networkCallbacks == null) {
                        Logger.d(
                            "PostBid:",
                            "Bidmachine: rewarded: onAdLoaded, pbNetworkCallbacks is null, returning"
                        )
                        return@launchState
                    }
                    Logger.d("PostBid:", "Bidmachine: rewarded: onAdLoaded.")
                    // The ad is stored first because the fallback branch below reads the price
                    // back through bidmachineNet.rewardedAd, not through the parameter.
                    bidmachineNet.rewardedAd = rewardedAd
                    if (AdmonMediation.instance.isAutomationRunning() &&
                        AutomationData.instance.getPostBidAdUnitCpm("PB_RV_Bidmachine").isNotEmpty()
                    ) {
                        // Both branches divide by 1000: an automation value of "4.0" gives 0.004
                        // here.
                        bidmachineNet.rvLoadedRevenue =
                            AutomationData.instance.getPostBidAdUnitCpm("PB_RV_Bidmachine")
                                .toDouble() / 1000
                    } else {
                        // The auction price falls back to 0.0 when there is no auction result, so
                        // the revenue is then 0.0. A price of 2.5 becomes 0.0025 after the
                        // division on the next line.
                        bidmachineNet.rvLoadedRevenue =
                            if (bidmachineNet.rewardedAd?.auctionResult != null) bidmachineNet.rewardedAd!!.auctionResult!!.price else 0.0
                        bidmachineNet.rvLoadedRevenue /= 1000
                    }
                    Logger.d(
                        "PostBid:",
                        "Bidmachine: rewarded: onAdLoaded Revenue: ${bidmachineNet.rvLoadedRevenue}"
                    )
                    // The creative id may be null, and null is passed on unchanged.
                    val creativeId: String? = rewardedAd.auctionResult?.getCreativeId()
                    networkCallbacks!!.onAdLoaded(
                        networkPlacementId,
                        bidmachineNet.rvLoadedRevenue,
                        "bd",
                        creativeId
                    )
                } catch (e: Exception) {
                    // Any exception in the block is logged and swallowed, so the mediation layer
                    // gets no load callback for this event.
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            },
            { exception ->
                Logger.e("PostBid:", "Bidmachine: rewarded: onAdLoaded: launchState error", exception)
            }
        )
    }

    override fun onAdLoadFailed(rewardedAd: RewardedAd, bmError: BMError) {
        ExecutorUtil.launchState(
            {
                try {
                    if (networkCallbacks == null) {
                        Logger.d(
                            "PostBid:",
                            "Bidmachine: rewarded: onAdLoadFailed, pbNetworkCallbacks is null, returning"
                        )
                        return@launchState
                    }
                    Logger.d("PostBid:", "Bidmachine: rewarded: onAdLoadFail. Error: $bmError")
                    // Only the error message is forwarded, along with the current
                    // instanceRequestId read from the shared BidmachineNet.
                    networkCallbacks!!.onAdLoadFailed(
                        networkPlacementId,
                        "bd",
                        bmError.message,
                        bidmachineNet.instanceRequestId
                    )
                } catch (e: Exception) {
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            },
            { exception ->
                Logger.e("PostBid:", "Bidmachine: rewarded: onAdLoadFailed: launchState error", exception)
            }
        )
    }

    override fun onAdShowFailed(rewardedAd: RewardedAd, bmError: BMError) {
        ExecutorUtil.launchState(
            {
                try {
                    if (networkCallbacks == null) {
                        Logger.d(
                            "PostBid:",
                            "Bidmachine: rewarded: onAdDisplayFailed, pbNetworkCallbacks is null, returning"
                        )
                        return@launchState
                    }
                    Logger.d("PostBid:", "Bidmachine: rewarded: onAdDisplayFailed.")
                    // Revenue is cleared so that a failed show leaves no stale value on
                    // BidmachineNet for the next request.
                    bidmachineNet.rvLoadedRevenue = 0.0
                    // Unlike the load-failure path, this path forwards the whole
                    // BMError.toString() text, not just its message.
                    networkCallbacks!!.onAdDisplayFailed(
                        networkPlacementId,
                        bidmachineNet.instanceRequestId,
                        bmError.toString()
                    )
                } catch (e: Exception) {
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            },
            { exception ->
                Logger.e("PostBid:", "Bidmachine: rewarded: onAdShowFailed: launchState error", exception)
            }
        )
    }

    override fun onAdImpression(rewardedAd: RewardedAd) {
        ExecutorUtil.launchState(
            {
                try {
                    if (networkCallbacks == null) {
                        Logger.d(
                            "PostBid:",
                            "Bidmachine: rewarded: onAdDisplayed, pbNetworkCallbacks is null, returning"
                        )
                        return@launchState
                    }
                    Logger.d("PostBid:", "Bidmachine: rewarded: onAdDisplayed.")
                    // The revenue is worked out again at impression time, using the same
                    // automation-or-auction rule as onAdLoaded, so the displayed value follows the
                    // current automation setting.
                    bidmachineNet.rewardedAd = rewardedAd
                    if (AdmonMediation.instance.isAutomationRunning() &&
                        AutomationData.instance.getPostBidAdUnitCpm("PB_RV_Bidmachine").isNotEmpty()
                    ) {
                        bidmachineNet.rvLoadedRevenue =
                            AutomationData.instance.getPostBidAdUnitCpm("PB_RV_Bidmachine")
                                .toDouble() / 1000
                    } else {
                        bidmachineNet.rvLoadedRevenue =
                            if (bidmachineNet.rewardedAd?.auctionResult != null) bidmachineNet.rewardedAd!!.auctionResult!!.price else 0.0
                        bidmachineNet.rvLoadedRevenue /= 1000
                    }
                    // The revenue reported here is the value just computed, so onAdDisplayed and
                    // onAdLoaded can differ if the automation value changed in between.
                    networkCallbacks!!.onAdDisplayed(
                        networkPlacementId,
                        bidmachineNet.rvLoadedRevenue,
                        "bidmachine",
                        bidmachineNet.instanceRequestId
                    )
                } catch (e: Exception) {
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            },
            { exception ->
                Logger.e("PostBid:", "Bidmachine: rewarded: onAdImpression: launchState error", exception)
            }
        )
    }

    override fun onAdClicked(rewardedAd: RewardedAd) {
        ExecutorUtil.launchState(
            {
                try {
                    if (networkCallbacks == null) {
                        Logger.d(
                            "PostBid:",
                            "Bidmachine: rewarded: onAdClicked, pbNetworkCallbacks is null, returning"
                        )
                        return@launchState
                    }
                    Logger.d("PostBid:", "Bidmachine: rewarded: onAdClicked.")
                    networkCallbacks!!.onAdClicked(
                        networkPlacementId,
                        bidmachineNet.instanceRequestId
                    )
                } catch (e: Exception) {
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            },
            { exception ->
                Logger.e("PostBid:", "Bidmachine: rewarded: onAdClicked: launchState error", exception)
            }
        )
    }

    override fun onAdRewarded(rewardedAd: RewardedAd) {
        ExecutorUtil.launchState(
            {
                try {
                    if (networkCallbacks == null) {
                        Logger.d(
                            "PostBid:",
                            "Bidmachine: rewarded: onAdRewarded, pbNetworkCallbacks is null, returning"
                        )
                        return@launchState
                    }
                    Logger.d("PostBid:", "Bidmachine: rewarded: onAdRewarded.")
                    // Nothing is forwarded yet; the flag is acted on in onAdClosed.
                    shouldGrantReward = true
                } catch (e: Exception) {
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            },
            { exception ->
                Logger.e("PostBid:", "Bidmachine: rewarded: onAdRewarded: launchState error", exception)
            }
        )
    }

    override fun onAdExpired(rewardedAd: RewardedAd) {
        ExecutorUtil.launchState(
            {
                try {
                    if (networkCallbacks == null) {
                        Logger.d(
                            "PostBid:",
                            "Bidmachine: rewarded: onAdExpired, pbNetworkCallbacks is null, returning"
                        )
                        return@launchState
                    }
                    Logger.d("PostBid:", "Bidmachine: rewarded: onAdExpired:")
                    // An expired ad can no longer earn its loaded revenue, so the value is zeroed;
                    // no callback is forwarded for expiry.
                    bidmachineNet.rvLoadedRevenue = 0.0
                } catch (e: Exception) {
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            },
            { exception ->
                Logger.e("PostBid:", "Bidmachine: rewarded: onAdExpired: launchState error", exception)
            }
        )
    }

    override fun onAdClosed(rewardedAd: RewardedAd, finished: Boolean) {
        ExecutorUtil.launchState(
            {
                try {
                    if (networkCallbacks == null) {
                        Logger.d(
                            "PostBid:",
                            "Bidmachine: rewarded: onAdHidden, pbNetworkCallbacks is null, returning"
                        )
                        return@launchState
                    }
                    Logger.d("PostBid:", "Bidmachine: rewarded: onAdHidden.")
                    // Closing ends this ad's life, so its revenue is cleared before the close
                    // callbacks run.
                    bidmachineNet.rvLoadedRevenue = 0.0
                    // onUserRewarded is sent before onAdHidden, so listeners see the reward before
                    // the hide event. The finished argument from the SDK plays no part in this
                    // decision.
                    if (shouldGrantReward) {
                        shouldGrantReward = false
                        networkCallbacks!!.onUserRewarded(
                            networkPlacementId,
                            bidmachineNet.instanceRequestId
                        )
                    }
                    networkCallbacks!!.onAdHidden(
                        networkPlacementId,
                        bidmachineNet.instanceRequestId
                    )
                } catch (e: Exception) {
                    Logger.e("MultiMediation:", "Exception occurred", e)
                }
            },
            { exception ->
                Logger.e("PostBid:", "Bidmachine: rewarded: onAdClosed: launchState error", exception)
            }
        )
    }

    /**
     * This may be called with null, which makes every later event log and return without
     * forwarding anything.
     */
    fun setCallbacks(networkCallbacks: NetworkCallbackInterface?) {
        this.networkCallbacks = networkCallbacks
    }
}

/*
 * Turns InMobi interstitial events for a rewarded placement into calls on a
 * NetworkCallbackInterface. Each call carries the placement id and, usually, InmobiNet's current
 * instanceRequestId. Every SDK callback is moved onto ExecutorUtil.launchState, and when no
 * callbacks are set it only logs, so setCallbacks must run before events arrive for any of them to
 * be forwarded. Revenue lives in the shared InmobiNet.rvLoadedRevenue: load and display set it
 * from either an automation CPM override or the bid, and display failure and dismissal reset it to
 * zero. onRewardsUnlocked records the reward, and dismissal delivers it just before onAdHidden.
 */
package `in`.mellavo.admon.networks

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

/**
 * One instance serves one network placement id, and every handler reads and writes revenue and the
 * request id on the InmobiNet it was given.
 */
class ImRewardedListener(
    private val inmobiNet: InmobiNet,
    private val networkPlacementId: String
) :
    InterstitialAdEventListener() {
    /**
     * Stays null until setCallbacks runs, and each handler checks it first.
     */
    private var networkCallbacks: NetworkCallbackInterface? = null
    /**
     * onRewardsUnlocked sets this to true, and onAdDismissed reads it to decide whether
     * onUserRewarded fires.
     */
    private var shouldGrantReward = false


    override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
        ExecutorUtil.launchState(block = {
            try {
                if (networkCallbacks != null) {
                    Logger.d("PostBid:", "Inmobi: rewarded: onAdLoaded.")

                    // The override is used only when automation is running and the PB_RV_Inmobi
                    // CPM string is non-empty; otherwise the SDK bid is used.
                    if (AdmonMediation.instance.isAutomationRunning() &&
                        AutomationData.instance.getPostBidAdUnitCpm("PB_RV_Inmobi").isNotEmpty()
                    ) {
                        inmobiNet.rvLoadedRevenue = AutomationData.instance
                            .getPostBidAdUnitCpm("PB_RV_Inmobi").toDouble() / 1000
                    } else {
                        // The bid is treated as a CPM in the same way, so a bid of 4.0 stores
                        // 0.004.
                        inmobiNet.rvLoadedRevenue = info.bid / 1000
                    }

                    Logger.d("PostBid:", "Inmobi: rewarded: onAdLoaded Revenue: ${inmobiNet.rvLoadedRevenue}")

                    // The load report sends creativeID, not instanceRequestId, and uses the
                    // network tag "im".
                    networkCallbacks?.onAdLoaded(
                        networkPlacementId,
                        inmobiNet.rvLoadedRevenue,
                        "im",
                        info.creativeID
                    )
                } else Logger.d(
                    "PostBid:",
                    "Inmobi: rewarded: onAdLoaded, pbNetworkCallbacks is null, returning"
                )
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }, onError = {
            Logger.e("PostBid:", "Inmobi: rewarded: onAdLoadSucceeded: launchState error", it)
        })
    }

    override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
        ExecutorUtil.launchState(block = {
            try {
                if (networkCallbacks != null) {
                    Logger.d("PostBid:", "Inmobi: rewarded: onAdLoadFail. Error: ${status.message}")

                    // If the SDK gives no message, "request_failed" is reported instead.
                    val statusMessage = status.message ?: "request_failed"

                    networkCallbacks?.onAdLoadFailed(
                        networkPlacementId,
                        "im",
                        statusMessage,
                        inmobiNet.instanceRequestId
                    )
                } else Logger.d(
                    "PostBid:",
                    "Inmobi: rewarded: onAdLoadFail, pbNetworkCallbacks is null, returning"
                )
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }, onError = {
            Logger.e("PostBid:", "Inmobi: rewarded: onAdLoadFailed: launchState error", it)
        })
    }

    override fun onAdDisplayFailed(ad: InMobiInterstitial) {
        ExecutorUtil.launchState(block = {
            try {
                if (networkCallbacks != null) {
                    Logger.d("PostBid:", "Inmobi: rewarded: onAdDisplayFailed.")

                    // Zeroing this means a failed show keeps no revenue from the load.
                    inmobiNet.rvLoadedRevenue = 0.0

                    networkCallbacks?.onAdDisplayFailed(
                        networkPlacementId,
                        inmobiNet.instanceRequestId,
                        "error_unspecified"
                    )
                } else Logger.d(
                    "PostBid:",
                    "Inmobi: rewarded: onAdDisplayFailed, pbNetworkCallbacks is null, returning"
                )
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }, onError = {
            Logger.e("PostBid:", "Inmobi: rewarded: onAdDisplayFailed: launchState error", it)
        })
    }

    override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
        ExecutorUtil.launchState(block = {
            try {
                if (networkCallbacks != null) {
                    Logger.d("PostBid:", "Inmobi: rewarded: onAdDisplayed.")

                    // Revenue is worked out again at display time by the same rule as at load, so
                    // an override or bid that changed in between is the one reported here.
                    if (AdmonMediation.instance.isAutomationRunning() &&
                        AutomationData.instance.getPostBidAdUnitCpm("PB_RV_Inmobi").isNotEmpty()
                    ) {
                        inmobiNet.rvLoadedRevenue = AutomationData.instance
                            .getPostBidAdUnitCpm("PB_RV_Inmobi").toDouble() / 1000
                    } else {
                        inmobiNet.rvLoadedRevenue = info.bid / 1000
                    }

                    // This call uses the network tag "inmobi", while the other forwarded calls use
                    // "im" or none.
                    networkCallbacks?.onAdDisplayed(
                        networkPlacementId,
                        inmobiNet.rvLoadedRevenue,
                        "inmobi",
                        inmobiNet.instanceRequestId
                    )
                } else Logger.d(
                    "PostBid:",
                    "Inmobi: rewarded: onAdDisplayed, pbNetworkCallbacks is null, returning"
                )
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }, onError = {
            Logger.e("PostBid:", "Inmobi: rewarded: onAdDisplayed: launchState error", it)
        })
    }

    override fun onAdDismissed(ad: InMobiInterstitial) {
        // This block has no inner try/catch, so any exception thrown here goes to the onError
        // handler.
        ExecutorUtil.launchState(block = {
            if (networkCallbacks != null) {
                Logger.d("PostBid:", "Inmobi: rewarded: onAdHidden.")

                // Revenue is cleared on close so that the next load starts from zero.
                inmobiNet.rvLoadedRevenue = 0.0

                // The reward is reported before onAdHidden, so listeners see the grant before the
                // close.
                if (shouldGrantReward) {
                    shouldGrantReward = false
                    networkCallbacks?.onUserRewarded(
                        networkPlacementId,
                        inmobiNet.instanceRequestId
                    )
                }

                networkCallbacks?.onAdHidden(
                    networkPlacementId,
                    inmobiNet.instanceRequestId
                )
            } else Logger.d(
                "PostBid:",
                "Inmobi: rewarded: onAdHidden, pbNetworkCallbacks is null, returning"
            )
        }, onError = {
            Logger.e("PostBid:", "Inmobi: rewarded: onAdDismissed: launchState error", it)
        })
    }

    /**
     * A click only forwards the placement and request id; it does not change revenue or reward
     * state.
     */
    override fun onAdClicked(ad: InMobiInterstitial, map: Map<Any, Any>?) {
        ExecutorUtil.launchState(block = {
            try {
                if (networkCallbacks != null) {
                    Logger.d("PostBid:", "Inmobi: rewarded: onAdClicked.")

                    networkCallbacks?.onAdClicked(
                        networkPlacementId,
                        inmobiNet.instanceRequestId
                    )
                } else Logger.d(
                    "PostBid:",
                    "Inmobi: rewarded: onAdClicked, pbNetworkCallbacks is null, returning"
                )
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }, onError = {
            Logger.e("PostBid:", "Inmobi: rewarded: onAdClicked: launchState error", it)
        })
    }

    override fun onRewardsUnlocked(ad: InMobiInterstitial, map: Map<Any, Any>?) {
        ExecutorUtil.launchState(block = {
            if (networkCallbacks != null) {
                Logger.d("PostBid:", "Inmobi: rewarded: onRewardsUnlocked.")

                // This only records that the reward is due; it is paid in onAdDismissed. If
                // callbacks were null when the unlock arrived, the flag stays false and no reward
                // is sent.
                shouldGrantReward = true
            } else Logger.d(
                "PostBid:",
                "Inmobi: rewarded: onRewardsUnlocked, pbNetworkCallbacks is null, returning"
            )
        }, onError = {
            Logger.e("PostBid:", "Inmobi: rewarded: onRewardsUnlocked: launchState error", it)
        })
    }

    /**
     * Passing null detaches this listener, and after that every handler only logs.
     */
    fun setCallbacks(networkCallbacks: NetworkCallbackInterface?) {
        this.networkCallbacks = networkCallbacks
    }
}

/*
 * Relays BidMachine interstitial events to a mediation callback interface and records the current
 * ad's revenue on the shared BidmachineNet. Each handler runs its work through
 * ExecutorUtil.launchState and returns early when no callbacks are set. Exceptions inside a
 * handler are caught and logged, not rethrown. Load and impression compute revenue per impression
 * from either an automation CPM override or the auction price, divided by 1000. Show failure,
 * expiry and close reset the revenue to zero. setCallbacks must run before events arrive, or those
 * events are dropped.
 */
package `in`.mellavo.admon.networks

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.utils.BMError

/**
 * bidmachineNet holds the state every handler reads or writes: the ad, its revenue and the request
 * id. networkPlacementId is passed back unchanged in every forwarded callback.
 */
class BdInterstitialListener(private val bidmachineNet: BidmachineNet, private val networkPlacementId: String) :
    InterstitialListener {
    /**
     * Stays null until setCallbacks is called. Events that arrive while it is null are discarded,
     * not queued.
     */
    private var networkCallbacks: NetworkCallbackInterface? = null

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        ExecutorUtil.launchState({
            try {
                if (networkCallbacks == null) {
                    Logger.d("PostBid:", "Bidmachine: interstitial: onAdLoaded, pbNetworkCallbacks is null, returning")
                    // This return exits only the launchState lambda, so nothing below runs for
                    // this event.
                    return@launchState
                }

                Logger.d("PostBid:", "Bidmachine: interstitial: onAdLoaded.")
                // Stores the ad first, because the price fallback below reads it back through
                // bidmachineNet.
                bidmachineNet.interstitialAd = interstitialAd

                if (AdmonMediation.instance.isAutomationRunning() && AutomationData.instance.getPostBidAdUnitCpm("PB_IT_Bidmachine").isNotEmpty()) {
                    bidmachineNet.itLoadedRevenue = AutomationData.instance.getPostBidAdUnitCpm("PB_IT_Bidmachine").toDouble() / 1000
                } else {
                    // Falls back to 0.0 when there is no auction result. An auction price of 4.0
                    // becomes 0.004 after the division on the next line.
                    bidmachineNet.itLoadedRevenue = (if (bidmachineNet.interstitialAd?.auctionResult != null) bidmachineNet.interstitialAd?.auctionResult!!.price else 0.0)
                    bidmachineNet.itLoadedRevenue /= 1000
                }
                Logger.d("PostBid:", "Bidmachine: interstitial: onAdLoaded Revenue: " + bidmachineNet.itLoadedRevenue)
                var creativeId: String? = null
                // creativeId stays null when BidMachine gives no auction result.
                if (interstitialAd.auctionResult != null) creativeId = interstitialAd.auctionResult?.creativeId
                // The network is tagged "bd" here, while the impression callback uses
                // "bidmachine".
                networkCallbacks!!.onAdLoaded(networkPlacementId, bidmachineNet.itLoadedRevenue, "bd", creativeId)
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }) { e -> Logger.e("PostBid:", "Bidmachine: interstitial: onAdLoaded: launchState error", e) }
    }

    override fun onAdImpression(interstitialAd: InterstitialAd) {
        ExecutorUtil.launchState({
            try {
                if (networkCallbacks == null) {
                    Logger.d("PostBid:", "Bidmachine: interstitial: onAdDisplayed, pbNetworkCallbacks is null, returning")
                    return@launchState
                }

                Logger.d("PostBid:", "Bidmachine: interstitial: onAdDisplayed.")
                // Revenue is computed again rather than reused from load, so an automation CPM set
                // after loading still applies to the reported impression.
                bidmachineNet.interstitialAd = interstitialAd

                if (AdmonMediation.instance.isAutomationRunning() && AutomationData.instance.getPostBidAdUnitCpm("PB_IT_Bidmachine").isNotEmpty()) {
                    bidmachineNet.itLoadedRevenue = AutomationData.instance.getPostBidAdUnitCpm("PB_IT_Bidmachine").toDouble() / 1000
                } else {
                    bidmachineNet.itLoadedRevenue = (if (bidmachineNet.interstitialAd?.auctionResult != null) bidmachineNet.interstitialAd?.auctionResult!!.price else 0.0)
                    bidmachineNet.itLoadedRevenue /= 1000
                }
                // instanceRequestId is read from bidmachineNet and is not assigned anywhere in
                // this listener.
                networkCallbacks!!.onAdDisplayed(networkPlacementId, bidmachineNet.itLoadedRevenue, "bidmachine", bidmachineNet.instanceRequestId)
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }) { e -> Logger.e("PostBid:", "Bidmachine: interstitial: onAdImpression: launchState error", e) }
    }

    override fun onAdLoadFailed(interstitialAd: InterstitialAd, bmError: BMError) {
        ExecutorUtil.launchState({
            try {
                if (networkCallbacks == null) {
                    Logger.d("PostBid:", "Bidmachine: interstitial: onAdLoadFailed, pbNetworkCallbacks is null, returning")
                    return@launchState
                }

                Logger.d("PostBid:", "Bidmachine: interstitial: onAdLoadFail. Error: " + bmError)
                // Only the error message is forwarded. Revenue is left as it was, unlike the
                // show-failure, expiry and close handlers.
                networkCallbacks!!.onAdLoadFailed(networkPlacementId, "bd", bmError.message, bidmachineNet.instanceRequestId)
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }) { e -> Logger.e("PostBid:", "Bidmachine: interstitial: onAdLoadFailed: launchState error", e) }
    }

    override fun onAdShowFailed(interstitialAd: InterstitialAd, bmError: BMError) {
        ExecutorUtil.launchState({
            try {
                if (networkCallbacks == null) {
                    Logger.d("PostBid:", "Bidmachine: interstitial: onAdDisplayFailed, pbNetworkCallbacks is null, returning")
                    return@launchState
                }

                Logger.d("PostBid:", "Bidmachine: interstitial: onAdDisplayFailed.")
                // Clears revenue before reporting, so a failed show leaves no stale value for
                // later reads.
                bidmachineNet.itLoadedRevenue = 0.0
                networkCallbacks!!.onAdDisplayFailed(networkPlacementId, bidmachineNet.instanceRequestId, bmError.toString())
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }) { e -> Logger.e("PostBid:", "Bidmachine: interstitial: onAdShowFailed: launchState error", e) }
    }

    override fun onAdExpired(interstitialAd: InterstitialAd) {
        ExecutorUtil.launchState({
            try {
                if (networkCallbacks == null) {
                    Logger.d("PostBid:", "Bidmachine: interstitial: onAdExpired, pbNetworkCallbacks is null, returning")
                    return@launchState
                }

                Logger.d("PostBid:", "Bidmachine: interstitial: onAdExpired:")
                // Expiry only clears revenue. No event goes to the callbacks, although a null
                // callbacks field still skips the reset.
                bidmachineNet.itLoadedRevenue = 0.0
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }) { e -> Logger.e("PostBid:", "Bidmachine: interstitial: onAdExpired: launchState error", e) }
    }

    override fun onAdClosed(interstitialAd: InterstitialAd, b: Boolean) {
        ExecutorUtil.launchState({
            try {
                if (networkCallbacks == null) {
                    Logger.d("PostBid:", "Bidmachine: interstitial: onAdHidden, pbNetworkCallbacks is null, returning")
                    return@launchState
                }

                Logger.d("PostBid:", "Bidmachine: interstitial: onAdHidden.")
                // Resetting revenue on close means the next load must set it again before any
                // impression report.
                bidmachineNet.itLoadedRevenue = 0.0
                networkCallbacks!!.onAdHidden(networkPlacementId, bidmachineNet.instanceRequestId)
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }) { e -> Logger.e("PostBid:", "Bidmachine: interstitial: onAdClosed: launchState error", e) }
    }

    override fun onAdClicked(interstitialAd: InterstitialAd) {
        ExecutorUtil.launchState({
            try {
                if (networkCallbacks == null) {
                    Logger.d("PostBid:", "Bidmachine: interstitial: onAdClicked, pbNetworkCallbacks is null, returning")
                    return@launchState
                }

                Logger.d("PostBid:", "Bidmachine: interstitial: onAdClicked.")
                // The click is forwarded with the placement and request id only, and revenue is
                // untouched.
                networkCallbacks!!.onAdClicked(networkPlacementId, bidmachineNet.instanceRequestId)
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }) { e -> Logger.e("PostBid:", "Bidmachine: interstitial: onAdClicked: launchState error", e) }
    }

    /**
     * Passing null detaches the listener, after which every handler returns without doing
     * anything.
     */
    fun setCallbacks(networkCallbacks: NetworkCallbackInterface?) {
        this.networkCallbacks = networkCallbacks
    }
}

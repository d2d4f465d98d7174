/*
 * Forwards InMobi interstitial SDK events for one placement to the mediation layer's
 * NetworkCallbackInterface. Each handler hands its work to ExecutorUtil.launchState and drops the
 * event if no receiver has been set. Otherwise it forwards the event with networkPlacementId and a
 * value read from the shared InmobiNet, usually the request id. Load and display events store a
 * revenue value in InmobiNet before forwarding it, while dismissal and display failure reset that
 * value to 0.0. setCallbacks must run before the SDK fires events, or they are discarded with only
 * a debug log.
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

class ImInterstitialListener(
    private val inmobiNet: InmobiNet,
    private val networkPlacementId: String
) : InterstitialAdEventListener() {

    /**
     * Stays null until setCallbacks runs. Every handler checks it first and returns without
     * forwarding while it is null; a later change affects only events processed after it.
     */
    private var networkCallbacks: NetworkCallbackInterface? = null

    /**
     * Passing null is accepted and makes every later event log and return.
     */
    fun setCallbacks(networkCallbacks: NetworkCallbackInterface?) {
        this.networkCallbacks = networkCallbacks
    }

    override fun onAdClicked(ad: InMobiInterstitial, map: Map<Any, Any>?) {
        // The inner try catches exceptions thrown while forwarding, and the second lambda receives
        // errors reported by launchState itself; every handler below follows this same pattern.
        ExecutorUtil.launchState({
            try {
                if (networkCallbacks == null) {
                    Logger.d(
                        "PostBid:",
                        "Inmobi: interstitial: onAdClicked, pbNetworkCallbacks is null, returning"
                    )
                    return@launchState
                }

                Logger.d("PostBid:", "Inmobi: interstitial: onAdClicked.")
                // The ?. call is still required because a mutable var property cannot be
                // smart-cast after the null check above.
                networkCallbacks?.onAdClicked(
                    networkPlacementId,
                    inmobiNet.instanceRequestId
                )
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }

        }, { e ->
            Logger.e("PostBid:", "Inmobi: interstitial: onAdClicked: launchState error", e)
        })

    }

    override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
        ExecutorUtil.launchState({
            try {


                if (networkCallbacks == null) {
                    Logger.d(
                        "PostBid:",
                        "Inmobi: interstitial: onAdLoadFail, pbNetworkCallbacks is null, returning"
                    )
                    return@launchState
                }

                Logger.d("PostBid:", "Inmobi: interstitial: onAdLoadFail. Error: $status")


               // Falls back to "request_failed" when the status carries no message, so the
               // receiver always gets a non-null reason; "im" is the network label used for load
               // events.
               val errorMessage = status.message ?: "request_failed"
                networkCallbacks?.onAdLoadFailed(
                    networkPlacementId,
                    "im",

                    errorMessage,
                    inmobiNet.instanceRequestId
                )
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }, { e ->
            Logger.e("PostBid:", "Inmobi: interstitial: onAdLoadFailed: launchState error", e)
        })

    }

    override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
        ExecutorUtil.launchState({
            try {
                if (networkCallbacks == null) {
                    Logger.d(
                        "PostBid:",
                        "Inmobi: interstitial: onAdLoaded, pbNetworkCallbacks is null, returning"
                    )
                    return@launchState
                }

                Logger.d("PostBid:", "Inmobi: interstitial: onAdLoaded.")

                // Automation runs take a configured CPM instead of the bid; both are per thousand
                if (AdmonMediation.instance.isAutomationRunning() && AutomationData.instance.getPostBidAdUnitCpm(
                        "PB_IT_Inmobi"
                    ).isNotEmpty()
                ) {
                    inmobiNet.itLoadedRevenue =
                        (AutomationData.instance.getPostBidAdUnitCpm(
                            "PB_IT_Inmobi"
                        ).toDouble() / 1000)
                } else {
                    // The SDK bid gets the same scaling, so a bid of 1.2 is stored as 0.0012.
                    inmobiNet.itLoadedRevenue = info.bid / 1000
                }

                Logger.d(
                    "PostBid:",
                    "Inmobi: interstitial: onAdLoaded Revenue: " + inmobiNet.itLoadedRevenue
                )
                // Revenue is read back from InmobiNet and so is the value just stored. This call
                // passes the creative id rather than the request id that the other handlers send.
                networkCallbacks?.onAdLoaded(
                    networkPlacementId,
                    inmobiNet.itLoadedRevenue,
                    "im",
                    info.creativeID


                )
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }, { e ->
            Logger.e("PostBid:", "Inmobi: interstitial: onAdLoadSucceeded: launchState error", e)
        })

    }

    override fun onAdDismissed(ad: InMobiInterstitial) {
        ExecutorUtil.launchState({
            try {
                if (networkCallbacks == null) {
                    Logger.d(
                        "PostBid:",
                        "Inmobi: interstitial: onAdHidden, pbNetworkCallbacks is null, returning"
                    )
                    return@launchState
                }

                Logger.d("PostBid:", "Inmobi: interstitial: onAdHidden.")
                    // Clears the stored revenue so InmobiNet holds 0.0 until the next load or
                    // display event sets it again.
                    inmobiNet.itLoadedRevenue = 0.0
                networkCallbacks?.onAdHidden(
                    networkPlacementId,
                        inmobiNet.instanceRequestId
                )
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }

        }, { e ->
            Logger.e("PostBid:", "Inmobi: interstitial: onAdDismissed: launchState error", e)
        })

    }

    override fun onAdDisplayFailed(ad: InMobiInterstitial) {
        ExecutorUtil.launchState({
            try {
                if (networkCallbacks == null) {
                    Logger.d(
                        "PostBid:",
                        "Inmobi: interstitial: onAdDisplayFailed, pbNetworkCallbacks is null, returning"
                    )
                    return@launchState
                }

                Logger.d("PostBid:", "Inmobi: interstitial: onAdDisplayFailed.")
                    // Display failure clears revenue the same way. Its reason is the fixed
                    // "error_unspecified" because this SDK callback supplies only the ad object
                    // and no error detail.
                    inmobiNet.itLoadedRevenue = 0.0

                networkCallbacks?.onAdDisplayFailed(
                    networkPlacementId,
                        inmobiNet.instanceRequestId,
                    "error_unspecified"
                )
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }

        }, { e ->
            Logger.e("PostBid:", "Inmobi: interstitial: onAdDisplayFailed: launchState error", e)
        })

    }

    override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
        ExecutorUtil.launchState({
            try {
                if (networkCallbacks == null) {
                    Logger.d(
                        "PostBid:",
                        "Inmobi: interstitial: onAdDisplayed, pbNetworkCallbacks is null, returning"
                    )
                    return@launchState
                }

                Logger.d("PostBid:", "Inmobi: interstitial: onAdDisplayed.")
                // Revenue is recomputed from the display-time meta info with the same automation
                // rule as on load, overwriting the value stored at load time.
                if (AdmonMediation.instance.isAutomationRunning() && AutomationData.instance.getPostBidAdUnitCpm(
                        "PB_IT_Inmobi"
                    ).isNotEmpty()
                ) {
                    inmobiNet.itLoadedRevenue =
                        AutomationData.instance.getPostBidAdUnitCpm("PB_IT_Inmobi")
                            .toDouble() / 1000
                } else {
                    inmobiNet.itLoadedRevenue = info.bid / 1000
                }
                // This event uses the label "inmobi", while the load events use "im", so receivers
                // that match on the label see two different strings.
                networkCallbacks?.onAdDisplayed(
                    networkPlacementId,
                        inmobiNet.itLoadedRevenue,
                    "inmobi",
                        inmobiNet.instanceRequestId
                )
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }

        }, { e ->
            Logger.e("PostBid:", "Inmobi: interstitial: onAdDisplayed: launchState error", e)
        })

    }
}

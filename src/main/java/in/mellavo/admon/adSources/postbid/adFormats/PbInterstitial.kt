/*
 * Runs the post-bid interstitial flow on top of PbAdModel, using format code 1, which is also sent
 * with every tracking event here. getRuntimeString picks a runtime string from the "admon_postbid"
 * experiment variant. sendRequestToNetworks sends a load at requestFloor to every network in
 * networkObj and counts the accepted ones in liveRequestCount. showRequest then cancels those live
 * loads and asks loadedNetwork to show. Both request methods do nothing unless isUserEligible and
 * networkInitCompleted are already true.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.adSources.postbid.networks.PbNetworkModel
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger

class PbInterstitial(postBidAdsCallback: PostBidAds.PostBidAdsCallback, historicClient: HistoricalClient, decisionMaker: MultiMediationDecisionMaker) :
    PbAdModel(MediationConstants.AD_TYPE_INTERSTITIAL,historicClient, postBidAdsCallback, decisionMaker) {
    /**
     * Kept so that showRequest can look up the "pb_it_adUnit" unit.
     */
    private val decisionMaker: MultiMediationDecisionMaker

    /*
     Summary :
       interstitial constructor with call back and decision maker references
       Execution :
       1. Initialization of vars
  */
    init {
        this.decisionMaker = decisionMaker
        Logger.d("PostBid:", "1: starting IT initialization")
    }
    override fun getRuntimeString(): String {
        try{
            val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_postbid")
            // Variant 0 is control and gets an empty string, while variants 1 and 2 each read
            // their own key; any other value, or a thrown exception, falls through to the empty
            // string at the end.
            if (experimentVariant == 0) {
                Logger.d("PostBid:", "1: experiment in control, Returning..")
                return ""
            }
            if (experimentVariant == 1) {
                return AdmonMediation.instance.admonConfig.getRuntime("admon_pb_it_var1")
            }
            if (experimentVariant == 2) {
                return AdmonMediation.instance.admonConfig.getRuntime("admon_pb_it_var2")
            }
        } catch (exc: Exception) {
            Logger.e("MultiMediation:","Exception occurred",exc)
        }
        return ""
    }

    override suspend fun initialize() {
        super.initialize()
    }

    /* Send load request with floor "requestFloor"
        to every enabled network
*/
    override suspend fun sendRequestToNetworks() {
        if (!isUserEligible || !networkInitCompleted) {
            return;
        }
        Logger.d("Mediation:", "1: sending request to networks")
        super.sendRequestToNetworks()
        // One map serves every network, so requestTrackO is rewritten each pass, e.g. "x@netA"
        // then "x@netB" when requestTrackO is "x"; error and network entries added on a failure
        // are removed after use.
        val commonTrackingValues = getCommonTrackingValues()
        commonTrackingValues.put("requestId", requestId.toString())
        commonTrackingValues.put("requestTrackG", requestTrackG)
        commonTrackingValues.put("requestReason", requestReason)
        for (networkName in networkObj.keys) {
            Logger.d("Mediation:", "1: sending request to $networkName")
            commonTrackingValues.put("requestTrackO", "$requestTrackO@$networkName")
            PostBidAds.sendPostBidTracking(
                "request",
                MediationConstants.AD_TYPE_INTERSTITIAL,
                commonTrackingValues
            )
            // A true result makes the network's load count as live, and a false one is tracked as
            // load_fail with that network's name.
            if ((networkObj.get(networkName) as PbNetworkModel).sendInterLoadRequest(
                    requestFloor,
                    requestId
                )
            ) {
                liveRequestCount++
            } else {
                commonTrackingValues.put("error", "sdk_not_initialized")
                commonTrackingValues.put("network", networkName)
                PostBidAds.sendPostBidTracking(
                    "load_fail",
                    MediationConstants.AD_TYPE_INTERSTITIAL,
                    commonTrackingValues
                )
                commonTrackingValues.remove("error")
                commonTrackingValues.remove("network")
            }
        }
    }

    /* Send the interstitial show request to the
            loaded network
        return :
            -> interstitial show initiation.

*/
    override fun showRequest(): Boolean {
        var result = false
        if (isUserEligible && networkInitCompleted) {
            try {
                if (loadedNetwork.isNotEmpty()) {
                    Logger.d("PostBid:", " 1: sending show request to $loadedNetwork")
                    // Pending loads are cancelled only while at least one is still counted, and
                    // before the winner is asked to show.
                    if(liveRequestCount > 0) {
                        terminateAllLiveRequests()
                    }
                    result =
                        (networkObj.get(loadedNetwork) as PbNetworkModel).sendInterShowRequest()
                }
                Logger.d("PostBid:", " 1: final inter show status returning to game $result")
                if (result) isAdShowCompleted = false
                // The view request is tracked and the unit is reset to not loaded with 0.0 revenue
                // even when nothing was loaded or the show failed.
                val itAdUnit =
                    decisionMaker.getAdUnitForAdUnitId("pb_it_adUnit")
                if (itAdUnit != null) {
                    AdmonMediation.instance
                        .featureController.unifiedTrackingFeature
                        .viewRequest(itAdUnit)
                    itAdUnit.loaded = false
                    itAdUnit.revenue = 0.0
                }
            } catch (exc: Exception) {
                Logger.e("MultiMediation:","Exception occurred",exc)
                // Any exception, such as a networkObj entry that is not a PbNetworkModel, reports
                // false.
                return false
            }
        }
        return result
    }
}

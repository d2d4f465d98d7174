/*
 * Runs the post-bid rewarded flow on PbAdModel, using format code 3, which is also sent with each
 * tracking event here. getRuntimeString chooses a runtime string from the "admon_postbid" variant.
 * sendRequestToNetworks sends a load at requestFloor to each network in networkObj and counts the
 * accepted ones in liveRequestCount. showRequest cancels those loads and shows through
 * loadedNetwork. Nothing is sent unless isUserEligible and networkInitCompleted are both true.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.adSources.postbid.networks.PbNetworkModel
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger

class PbRewarded(postBidAdsCallback: PostBidAds.PostBidAdsCallback, historicClient: HistoricalClient, decisionMaker: MultiMediationDecisionMaker) :
    PbAdModel(MediationConstants.AD_TYPE_REWARDED,historicClient, postBidAdsCallback, decisionMaker) {
    /**
     * Held here so that showRequest can look up the "pb_rv_adUnit" unit.
     */
    private val decisionMaker: MultiMediationDecisionMaker

    /*
         rewarded constructor with call back and decision maker references
           Execution :
           1. Initialization of vars
      */
    init {
        this.decisionMaker = decisionMaker
        Logger.d("PostBid:", "3: starting RV initialization");
    }

    override fun getRuntimeString(): String {
        try{
            val experimentVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_postbid")
            // Only variants 1 and 2 map to a rewarded runtime key; control, unknown variants and
            // exceptions all yield an empty string.
            if (experimentVariant == 0) {
                Logger.d("PostBid:", "3: experiment in control, Returning..")
                return ""
            }
            if (experimentVariant == 1) {
                return AdmonMediation.instance.admonConfig.getRuntime("admon_pb_rv_var1")
            }
            if (experimentVariant == 2) {
                return AdmonMediation.instance.admonConfig.getRuntime("admon_pb_rv_var2")
            }
        } catch (exc: Exception) {
            Logger.e("MultiMediation:","Exception occurred",exc)
        }
        return ""
    }

    override suspend fun initialize() {
        super.initialize()
    }

    /*
        Send load request with floor "requestFloor"
            to every enabled network
    */
    override suspend fun sendRequestToNetworks() {
        if (!isUserEligible || !networkInitCompleted) {
            return;

        }
        Logger.d("PostBid:", "3: sending request to networks")
        super.sendRequestToNetworks()
        // Every network shares this map, so requestTrackO becomes "r@netA" and then "r@netB" when
        // requestTrackO is "r"; error and network entries written on a failure are removed after use.
        val commonTrackingValues = getCommonTrackingValues()
        commonTrackingValues.put("requestId", requestId.toString())
        commonTrackingValues.put("requestTrackG", requestTrackG)
        commonTrackingValues.put("requestReason", requestReason)
        for (networkName in networkObj.keys) {
            Logger.d("PostBid:", "3: sending request to $networkName")
            commonTrackingValues.put("requestTrackO", "$requestTrackO@$networkName")
            PostBidAds.sendPostBidTracking("request", MediationConstants.AD_TYPE_REWARDED, commonTrackingValues)
            // Each accepted load adds one to liveRequestCount, and a refusal is tracked as
            // load_fail with error sdk_not_initialized.
            if ((networkObj.get(networkName) as PbNetworkModel).sendRewardedLoadRequest(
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
                    MediationConstants.AD_TYPE_REWARDED,
                    commonTrackingValues
                )
                commonTrackingValues.remove("error")
                commonTrackingValues.remove("network")
            }
        }
    }

    /*
        Send the rewarded show request to the
                loaded network
            return :
                -> rewarded show initiation.

    */
    override fun showRequest(): Boolean {
        var result = false
        if (isUserEligible && networkInitCompleted) {
            try {
                if (loadedNetwork.isNotEmpty()) {
                    Logger.d("PostBid:", "3: sending rewarded show request to $loadedNetwork")
                    // Unlike the interstitial path, this always terminates live requests without
                    // first checking liveRequestCount.
                    terminateAllLiveRequests()
                    result =
                        (networkObj.get(loadedNetwork) as PbNetworkModel).sendRewardedShowRequest()
                }
                Logger.d("PostBid:", "3: final rewarded show status returning to game $result")
                // adShowCompleted is cleared only when the network has started the show.
                if (result) isAdShowCompleted = false
                // If the unit exists, the view is tracked and the unit is reset to not loaded with
                // 0.0 revenue, whether or not a show happened.
                val rvAdUnit =
                    decisionMaker.getAdUnitForAdUnitId("pb_rv_adUnit")
                if (rvAdUnit != null) {
                    AdmonMediation.instance
                        .featureController.unifiedTrackingFeature
                        .viewRequest(rvAdUnit)
                    rvAdUnit.loaded = false
                    rvAdUnit.revenue = 0.0
                }
            } catch (exc: Exception) {
                Logger.e("MultiMediation:","Exception occurred",exc)
                // Exceptions, such as a failed cast of the networkObj entry, make the call return
                // false.
                return false
            }
        }
        return result
    }
}

/*
 * External-flow manager for the "bidmachine" network (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

class BidMachineAdsManager(currentWFRid: String) : ExternalNetworkAdsManager("bidmachine", currentWFRid) {
    companion object : ExternalNetworkAdsManager.Starter("bidmachine")
}

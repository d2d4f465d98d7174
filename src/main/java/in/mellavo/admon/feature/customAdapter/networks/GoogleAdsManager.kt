/*
 * External-flow manager for the "gam" network (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

class GoogleAdsManager(currentWFRid: String) : ExternalNetworkAdsManager("gam", currentWFRid) {
    companion object : ExternalNetworkAdsManager.Starter("gam")
}

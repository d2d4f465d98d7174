/*
 * External-flow manager for the "verve" network (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

class VerveAdsManager(currentWFRid: String) : ExternalNetworkAdsManager("verve", currentWFRid) {
    companion object : ExternalNetworkAdsManager.Starter("verve")
}

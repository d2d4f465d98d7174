/*
 * External-flow manager for the "ironsource" network (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

class IronSourceAdsManager(currentWFRid: String) : ExternalNetworkAdsManager("ironsource", currentWFRid) {
    companion object : ExternalNetworkAdsManager.Starter("ironsource")
}

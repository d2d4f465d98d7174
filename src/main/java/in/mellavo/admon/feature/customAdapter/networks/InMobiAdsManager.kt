/*
 * External-flow manager for the "inmobi" network (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

class InMobiAdsManager(currentWFRid: String) : ExternalNetworkAdsManager("inmobi", currentWFRid) {
    companion object : ExternalNetworkAdsManager.Starter("inmobi")
}

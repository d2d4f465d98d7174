/*
 * External-flow manager for the "vungle" network (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

class VungleAdsManager(currentWFRid: String) : ExternalNetworkAdsManager("vungle", currentWFRid) {
    companion object : ExternalNetworkAdsManager.Starter("vungle")
}

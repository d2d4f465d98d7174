/*
 * External-flow manager for the "fyber" network (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

class FyberAdsManager(currentWFRid: String) : ExternalNetworkAdsManager("fyber", currentWFRid) {
    companion object : ExternalNetworkAdsManager.Starter("fyber")
}

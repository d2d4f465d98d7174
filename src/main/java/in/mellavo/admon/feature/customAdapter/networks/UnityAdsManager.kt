/*
 * External-flow manager for the "unity" network (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

class UnityAdsManager(currentWFRid: String) : ExternalNetworkAdsManager("unity", currentWFRid) {
    companion object : ExternalNetworkAdsManager.Starter("unity")
}

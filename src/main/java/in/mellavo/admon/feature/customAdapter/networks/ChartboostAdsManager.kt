/*
 * External-flow manager for the "chartboost" network (see ExternalNetworkAdsManager).
 */
package `in`.mellavo.admon.feature.customAdapter.networks

class ChartboostAdsManager(currentWFRid: String) : ExternalNetworkAdsManager("chartboost", currentWFRid) {
    companion object : ExternalNetworkAdsManager.Starter("chartboost")
}

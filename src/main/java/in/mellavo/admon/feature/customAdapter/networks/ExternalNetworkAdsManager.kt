/*
 * Common part of the external-flow network managers. This build ships none of the networks' own
 * SDKs, so a manager never sends a request: every load returns false (the listener keeps no live
 * request for it) and show and destroy have nothing to act on. initialize of each manager's
 * companion records that the network was asked to start.
 */
package `in`.mellavo.admon.feature.customAdapter.networks

import `in`.mellavo.admon.feature.customAdapter.config.PlacementInfo
import `in`.mellavo.admon.util.Logger

abstract class ExternalNetworkAdsManager(private val networkName: String, protected val currentWFRid: String) : NetworkInterface {

    private fun notSent(placementInfo: PlacementInfo): Boolean {
        Logger.d("customAdapter: ", "mediation log: max: customAdapter: external: $networkName SDK not in this build: ${placementInfo.placementId} $currentWFRid")
        return false
    }

    override fun loadInterstitialAd(placementInfo: PlacementInfo): Boolean = notSent(placementInfo)
    override fun showInterstitialAd(placementId: String) {}
    override fun destroyInterstitial() {}
    override fun loadRewardedAd(placementInfo: PlacementInfo): Boolean = notSent(placementInfo)
    override fun showRewardedAd(placementId: String) {}
    override fun destroyRewarded() {}
    override fun loadBannerAd(placementInfo: PlacementInfo): Boolean = notSent(placementInfo)
    override fun destroyBanner() {}
    override fun getExtraInfo(): Map<String, String> = mapOf("network" to networkName)

    /** Companion part: remembers the networks asked to initialize. */
    open class Starter(private val networkName: String) {
        fun initialize() {
            startedNetworks.add(networkName)
        }
    }

    companion object {
        val startedNetworks = mutableSetOf<String>()
    }
}

/*
 * Answers BidMachine post-bid ads during a QA automation run instead of the network: a load
 * request is reported loaded at once (the listener then takes the CPM from AutomationData), and a
 * show plays the impression and close (and reward) on the listener kept from that load.
 */
package `in`.mellavo.admon.automation

import `in`.mellavo.admon.networks.BdInterstitialListener
import `in`.mellavo.admon.networks.BdRewardedListener
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.rewarded.RewardedAd

object PostBidAutomationAdsManager {
    private var interstitialListener: BdInterstitialListener? = null
    private var rewardedListener: BdRewardedListener? = null

    fun sendBidMachineItLoadRequest(interstitialAd: InterstitialAd, listener: BdInterstitialListener) {
        interstitialListener = listener
        listener.onAdLoaded(interstitialAd)
    }

    fun sendBidMachineRvLoadRequest(rewardedAd: RewardedAd, listener: BdRewardedListener) {
        rewardedListener = listener
        listener.onAdLoaded(rewardedAd)
    }

    fun showBidMachineItAd(interstitialAd: InterstitialAd): Boolean {
        val listener = interstitialListener ?: return false
        interstitialListener = null
        listener.onAdImpression(interstitialAd)
        listener.onAdClosed(interstitialAd, true)
        return true
    }

    fun showBidMachineRvAd(rewardedAd: RewardedAd): Boolean {
        val listener = rewardedListener ?: return false
        rewardedListener = null
        listener.onAdImpression(rewardedAd)
        listener.onAdRewarded(rewardedAd)
        listener.onAdClosed(rewardedAd, true)
        return true
    }
}

/*
 * Runs interstitial caching setup only when its config flag is on, and after each interstitial
 * impression rechecks dynamic-bid eligibility in the background while dynamic bids are still off.
 */
package `in`.mellavo.admon.mediation.max.feature.interstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3.ITCachingV3
import `in`.mellavo.admon.util.ExecutorUtil

class MaxInterstitialFeatureController {
    val itCachingV3 = ITCachingV3()

    suspend fun initialize() {
        if (AdmonMediation.instance.admonConfig.featureITCachingV3Enabled()) itCachingV3.initialize()
    }

    fun onInterstitialImpressionReceived(){
        // Once dynamic bids are enabled, later impressions skip the recheck.
        if(itCachingV3.isFeatureEnabled && !itCachingV3.isDynamicBidsEnabled){
            ExecutorUtil.launchDefault({  itCachingV3.updateDynamicBidsEligibility() })
        }
    }
}

/*
 * Handles a load-success event for a named ad unit, and does nothing if the name matches no unit.
 * The unit is marked as no longer loading and as loaded, with the reported revenue, before load
 * tracking runs. It is then timestamped and its retry count is reset. Units whose own
 * mediationSource is not 3 also update the historical client feature, and for ad types 1, 3 and 4
 * the post-bid logic. Load counts and external request tracking are updated for every unit. The
 * event is finally routed by mediationAdType, not by gamePlacement as onAdDisplayed does.
 */
package `in`.mellavo.admon.multiMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.feature.customAdapter.networks.ExternalCustomAdapterController
import `in`.mellavo.admon.util.Logger

suspend fun MultiMediationDecisionMaker.onAdLoaded(mediationSource: Int, adUnitName: String, revenue: Double) {

    Logger.d("MultiMediation:", "decisionMaker: onAdLoaded. mediationSource: $mediationSource adUnitName: $adUnitName revenue: $revenue")
    val adunit = getAdUnitForAdUnitName(adUnitName)

    adunit?.let { unit ->
        unit.setLoadInProgress(false)
        unit.setRevenue(revenue)
        unit.setLoaded(true)

        AdmonMediation.getInstance().featureController.unifiedTrackingFeature.loadTracking(unit)

        unit.setLoadTimeStamp()
        unit.resetRetryCount()

        // This checks the unit's stored mediationSource, not the mediationSource parameter, which
        // is only logged.
        if (unit.mediationSource != 3) {
            AdmonMediation.getInstance().featureController.historicalClientFeature.onAdLoaded(unit.name)

            // The post-bid callback for this placement runs before checkReloadRequired, so the
            // reload check sees the new load.
            if (unit.mediationAdType == 1 || unit.mediationAdType == 3 || unit.mediationAdType == 4) {
                // post bid
                AdmonMediation.getInstance().mediation.postBidAds.adLoadedOtherSourcesCallback(unit.gamePlacement)
                AdmonMediation.getInstance().mediation.postBidAds.checkReloadRequired()
            }
        }

        // These two updates run for every source, including source 3.
        CustomAdapterController.getInstance().incrementLoadCountForAdUnit(unit.adUnitId)
        ExternalCustomAdapterController.getInstance().fireRequestTrackingForExternalFlowLogic(unit.mediationAdType, unit.adUnitId, true)

        Logger.d("MultiMediation:", "onAdLoaded4 mediationSource: $mediationSource adUnitName: $adUnitName revenue: $revenue")
        // Only types 1, 2 and 3 reach a placement controller, and type 4 and any other type stop
        // here.
        when {
            unit.mediationAdType == 1 -> {
                interstitialPlacementController.onAdLoaded(adUnitName)
                // Rewarded availability is queried inside the interstitial callback, so the
                // listener fires only after both answers arrive and gets them together.
                AdmonMediation.getInstance().mediation.isInterstitialAvailable { interstitialAvailable ->
                    AdmonMediation.getInstance().mediation.isRewardedVideoAvailable { rewardedAvailable ->
                        AdmonMediation.getInstance().mediationListeners?.onAdAvailabilityChanged(interstitialAvailable, rewardedAvailable)
                    }
                }
            }
            unit.mediationAdType == 2 -> bannerPlacementController.onAdLoaded(adUnitName)

            unit.mediationAdType == 3 -> {
                rewardedPlacementController.onAdLoaded(adUnitName)
                AdmonMediation.getInstance().mediation.isInterstitialAvailable { interstitialAvailable ->
                    AdmonMediation.getInstance().mediation.isRewardedVideoAvailable { rewardedAvailable ->
                        AdmonMediation.getInstance().mediationListeners?.onAdAvailabilityChanged(interstitialAvailable, rewardedAvailable)
                    }
                }
            }
        }
    }
}

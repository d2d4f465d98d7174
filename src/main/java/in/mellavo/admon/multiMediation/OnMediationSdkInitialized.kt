/*
 * Reacts to a mediation SDK's init callback. Until controller init has started it calls
 * checkAndInitAdTypeControllers, and after that it passes the source to each ad model.
 */
package `in`.mellavo.admon.multiMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger

suspend fun MultiMediationDecisionMaker.onMediationSdkInitialized(mediationSource: Int) {
    Logger.d("MultiMediation:","initializingMediation: gotInitCallback: $mediationSource")

    AdmonMediation.getInstance().featureController.unifiedTrackingFeature.initCallback()

    if (!controllerInitStarted) {
        checkAndInitAdTypeControllers()
    } else {
        bannerAdModel.onSdkInitialized(mediationSource)
        interstitialAdModel.onSdkInitialized(mediationSource)
        rewardedAdModel.onSdkInitialized(mediationSource)
        audioAdRewardedModel.onSdkInitialized(mediationSource)
        audioAdSkippableModel.onSdkInitialized(mediationSource)
    }
}

/*
 * Screen-transition ads on the MAX path: the candidates are the interstitial placements and
 * APP_OPEN, tried by weighted revenue (revenue x getCpmComparisonMultiplier), highest first,
 * through MaxController.showAnyStaAvailable. App-open units are weighted by the runtime
 * "admon_sta_handler" ("appOpenMultiplier", default 1.0). The ad break screen counts as visible
 * from a shown screen-transition ad until it is hidden (onAdHidden).
 */
package `in`.mellavo.admon.mediation.max.feature.screenTransitionAds

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.feature.FeatureRuntimeParser
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

class MediationStaHandler {
    private val appOpenMultiplier: Double by lazy { FeatureRuntimeParser("admon_sta_handler").double(0, 1.0) }
    private var adBreakScreenVisible = false

    private val maxController: MaxController?
        get() = AdmonMediation.instance.mediation.singleMediationDecisionMaker?.maxController

    private fun getCandidateNames(controller: MaxController): List<String> {
        val names = (controller.getInterstitialPlacementNames() + "APP_OPEN").distinct()
        return names.sortedByDescending { name ->
            val adUnit = controller.getAdUnitForName(name)
            if (adUnit == null) 0.0 else adUnit.revenue * getCpmComparisonMultiplier(adUnit)
        }
    }

    val isAnyAdAvailable: Boolean
        get() {
            val controller = maxController ?: return false
            return getCandidateNames(controller).any { controller.getAdUnitForName(it)?.loaded == true }
        }

    fun getCpmComparisonMultiplier(adUnit: AdUnit): Double {
        return if (adUnit.mediationAdType == MediationConstants.AD_TYPE_APP_OPEN) appOpenMultiplier else 1.0
    }

    suspend fun showAnyAdAvailable(): Boolean {
        val controller = maxController ?: return false
        val shown = controller.showAnyStaAvailable(getCandidateNames(controller).toTypedArray())
        Logger.d("Mediation: Max: Feature:", "MediationStaHandler: showAnyAdAvailable $shown")
        if (shown) adBreakScreenVisible = true
        return shown
    }

    fun onAdHidden() {
        adBreakScreenVisible = false
    }

    fun isAdBreakScreenVisibleForSta(): Boolean = adBreakScreenVisible
}

/*
 * Price ceiling for banners (PCB): sets a banner unit's CPM ceil and floor from the historic
 * banner CPM and the multipliers of the banner caching runtime ("pcb_ceil_multiplier",
 * "pcb_floor_multiplier"). Without history the unit gets no ceil and no floor.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.placementController.bannerController.BannerCaching
import `in`.mellavo.admon.util.MediationUtil

class PcbCalculation(private val decisionMaker: MultiMediationDecisionMaker) {

    suspend fun calculateAndSetCeilFloor(adUnitBanner: AdUnitBanner, bannerCaching: BannerCaching) {
        val impRev = AdmonMediation.instance.featureController.historicalClientFeature
            .getImpsRevenueSumForAdType(MediationConstants.AD_TYPE_BANNER, 20)
        if (impRev.first == 0) {
            adUnitBanner.setNoFloor(0.0)
            adUnitBanner.setNoCeil()
            return
        }
        val avgCpm = impRev.second.toDouble() / impRev.first * 1000
        val ceilMultiplier = bannerCaching.pcbCeilMultiplier
        val floorMultiplier = bannerCaching.pcbFloorMultiplier
        adUnitBanner.ceilType = "pcb_ceil"
        adUnitBanner.cpmCeilMultiplier = ceilMultiplier.toString()
        adUnitBanner.cpmCeil = MediationUtil.toNonScientificString(avgCpm * ceilMultiplier)
        adUnitBanner.floorType = "pcb_floor"
        adUnitBanner.cpmFloorMultiplier = floorMultiplier.toString()
        adUnitBanner.cpmFloor = MediationUtil.toNonScientificString(avgCpm * floorMultiplier)
        adUnitBanner.userAvgCpmAtRequest = MediationUtil.toNonScientificString(avgCpm)
    }
}

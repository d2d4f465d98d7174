/*
 * Rewarded ad units (ad type 3) of multi-mediation; see FullScreenAdModel.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker

/**
 * Passes ad type 3, so initAdUnit accepts only rewarded unit names.
 */
class RewardedModel(decisionMaker: MultiMediationDecisionMaker) :
    FullScreenAdModel<AdUnitRv>(decisionMaker, 3) {

    fun getNumberOfLoadedAdUnits(): Int = countLoadedAdUnits()

    /**
     * Every unit is built as "w2e" with the given source; the post-bid unit gets source 3.
     */
    override fun createAdUnit(adUnitName: String, adUnitId: String, mediationSource: Int) =
        AdUnitRv(adUnitName, 3, 3, adUnitId, "w2e", mediationSource)

    /**
     * The rewarded placement controller supplies the floor multipliers, indexed by the number of
     * loaded units.
     */
    override fun getFloorMultipliers(bucketIndex: Int) =
        decisionMaker.getRewardedPlacementController().getFloorMultipliers(bucketIndex)

    fun initPostBidAdUnits() {
        // Adds nothing if the name is already mapped, so repeated calls keep the first unit.
        initPostBidAdUnit(PostBidConstants.INSTANCE.getPB_REWARDED_AD_UNIT_NAME(), PostBidConstants.PB_REWARDED_AD_UNIT_ID)
    }
}

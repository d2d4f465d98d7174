/*
 * Interstitial ad units (ad type 1) of multi-mediation; see FullScreenAdModel.
 */
package `in`.mellavo.admon.multiMediation.adTypeModels

import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker

/**
 * Passes ad type 1 to the base class, so initAdUnit refuses any unit name whose ad type is not 1.
 */
class InterstitialModel(decisionMaker: MultiMediationDecisionMaker) :
    FullScreenAdModel<AdUnitIt>(decisionMaker, 1) {

    val numberOfLoadedAdUnits: Int
        get() = countLoadedAdUnits()

    val sortedInterstitialAdUnits: MutableList<String>
        get() = sortedLoadedAdUnits

    /**
     * Every unit is built as "interstitial" with the given source; the post-bid unit gets source 3
     * here.
     */
    override fun createAdUnit(adUnitName: String, adUnitId: String, mediationSource: Int) =
        AdUnitIt(adUnitName, 1, 1, adUnitId, "interstitial", mediationSource)

    /**
     * The interstitial placement controller supplies the multipliers for a bucket index; with two
     * units loaded, bucket 2's first multiplier scales the historic CPM.
     */
    override fun getFloorMultipliers(bucketIndex: Int) =
        decisionMaker.getInterstitialPlacementController().getFloorMultipliers(bucketIndex)

    fun initPostBidAdUnits() {
        // Adds nothing if the name is already mapped, so repeated calls keep the first unit.
        initPostBidAdUnit(PostBidConstants.INSTANCE.getPB_INTERSTITIAL_AD_UNIT_NAME(), PostBidConstants.PB_INTERSTITIAL_AD_UNIT_ID)
    }
}

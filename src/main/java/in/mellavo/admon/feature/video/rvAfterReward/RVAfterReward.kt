/*
 * RV-after-reward popup: after a rewarded video grants its reward, the game may show a popup that
 * offers another rewarded video. The runtime "rv_after_reward_var1"/"_var2" (picked by the
 * "admon_rv_after_reward" variant) reads "popupVariant:puzzleGap", for example "3:2": popup
 * variant 3 (FeatureConstants.AD_POPUP_WITH_W2E_BUTTON_1), offered again only after 2 puzzle
 * clears. A popup stays open from getRvAfterRewardData until onPopupDismissed ends it.
 */
package `in`.mellavo.admon.feature.video.rvAfterReward

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.FeatureConstants
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class RVAfterReward : FeatureInterface {

    var isFeatureEnabled = false
        private set
    var popupVariant = 0
        private set
    var puzzleGap = 0
        private set
    var isPopupShowing = false
        private set
    private var puzzlesSincePopup = Int.MAX_VALUE

    override suspend fun initialize() {
        if (loadRuntime()) updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val config = AdmonMediation.instance.admonConfig
        val runtime = when (config.getExperimentVariant("admon_rv_after_reward")) {
            1 -> config.getRuntime("rv_after_reward_var1")
            2 -> config.getRuntime("rv_after_reward_var2")
            else -> ""
        }
        if (!MediationUtil.isValidString(runtime)) return false
        val parts = runtime.split(":")
        val variant = parts[0].toIntOrNull() ?: -1
        val gap = parts.getOrNull(1)?.toIntOrNull() ?: -1
        val loaded = variant in FeatureConstants.AD_POPUP_WITH_W2E_METER_1..FeatureConstants.AD_POPUP_WITH_W2E_BUTTON_2 && gap >= 0
        if (loaded) {
            popupVariant = variant
            puzzleGap = gap
        }
        FeatureHealth.checkRuntime("RVAfterReward", loaded, runtime, "$popupVariant@$puzzleGap")
        return loaded
    }

    override suspend fun updateEligibility() {
        FeatureHealth.checkEligibility("RVAfterReward", true, "", "")
        isFeatureEnabled = true
    }

    /**
     * Called when a rewarded video grants its reward. Returns the popup to show, or null when no
     * popup is due (feature off, a popup already open, or fewer puzzle clears than the gap).
     */
    fun getRvAfterRewardData(data: JsonObject): JsonObject? {
        if (!isFeatureEnabled || isPopupShowing || puzzlesSincePopup < puzzleGap) return null
        isPopupShowing = true
        return JsonObject(data.toMutableMap().apply {
            put("popup", JsonPrimitive(FeatureConstants.AD_POPUP_TYPE_RV_AFTER_REWARD))
            put("popupVariant", JsonPrimitive(popupVariant))
        })
    }

    fun getSessionData(data: JsonObject): JsonObject? {
        if (!isFeatureEnabled) return null
        return JsonObject(data.toMutableMap().apply {
            put("rvar", buildJsonObject {
                put("pv", JsonPrimitive(popupVariant))
                put("pg", JsonPrimitive(puzzleGap))
            })
        })
    }

    /**
     * Ends the open popup; "dismissType" tells whether the user closed it ("close") or started
     * another rewarded video from it ("w2e_trigger").
     */
    fun onPopupDismissed(data: JsonObject) {
        val dismissType = data["dismissType"]?.jsonPrimitive?.contentOrNull ?: FeatureConstants.AD_POPUP_DISMISS_CLOSE
        Logger.d("Feature:", "RVAfterReward: popup dismissed: $dismissType")
        isPopupShowing = false
        puzzlesSincePopup = 0
        AdmonMediation.instance.mediation.trackAd("w2e", "rv_after_reward_dismiss", AdmonMediation.instance.applicationData.screen, dismissType, popupVariant.toString(), "")
    }

    fun onPuzzleClear() {
        if (puzzlesSincePopup < Int.MAX_VALUE) puzzlesSincePopup++
    }
}

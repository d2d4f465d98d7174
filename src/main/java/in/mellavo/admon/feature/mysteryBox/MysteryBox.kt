/*
 * Mystery box: a rewarded video started from the mystery box grants the next reward of a fixed
 * sequence. The runtime "admon_w2e_mystery_box_var1"/"_var2" (picked by the "admon_w2e_mystery_box"
 * variant) lists the rewards separated by ":", for example "coins_50:hint_1:coins_200". The
 * position in the sequence is kept in the settings store under MYSTERY_BOX_DATA_STORE, so it
 * survives restarts; after the last reward the sequence starts again.
 */
package `in`.mellavo.admon.feature.mysteryBox

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.FeatureConstants
import `in`.mellavo.admon.constants.FileConstants
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MysteryBox : FeatureInterface {

    private var rewards: List<String> = listOf()
    var isFeatureEnabled = false
        private set

    override suspend fun initialize() {
        if (loadRuntime()) updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val config = AdmonMediation.instance.admonConfig
        val runtime = when (config.getExperimentVariant("admon_w2e_mystery_box")) {
            1 -> config.getRuntime("admon_w2e_mystery_box_var1")
            2 -> config.getRuntime("admon_w2e_mystery_box_var2")
            else -> ""
        }
        rewards = if (MediationUtil.isValidString(runtime)) runtime.split(":").filter { it.isNotEmpty() } else listOf()
        val loaded = rewards.isNotEmpty()
        FeatureHealth.checkRuntime("MysteryBox", loaded, runtime, rewards.toString())
        return loaded
    }

    override suspend fun updateEligibility() {
        FeatureHealth.checkEligibility("MysteryBox", true, "", "")
        isFeatureEnabled = true
    }

    /**
     * Returns the reward for this completed video and moves the box one step on, or null when the
     * video did not come from the mystery box or the feature is off.
     */
    fun onRvCompleted(source: String): String? {
        if (!isFeatureEnabled || source != FeatureConstants.RV_SOURCE_MYSTERY_BOX) return null
        val step = DataBaseHelper.getFromSettings(FileConstants.MYSTERY_BOX_DATA_STORE)?.toIntOrNull() ?: 0
        val reward = rewards[step % rewards.size]
        DataBaseHelper.saveToSettings(FileConstants.MYSTERY_BOX_DATA_STORE, ((step + 1) % rewards.size).toString())
        Logger.d("Feature:", "MysteryBox: step $step reward $reward")
        return reward
    }
}

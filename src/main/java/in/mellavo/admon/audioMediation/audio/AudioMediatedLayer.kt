/*
 * How OdeeoController prices its ad. The experiment "admon_audio_mediation" picks the runtime
 * "admon_audio_mediation_var1" or "_var2" of the form impsCountForOdeeo:odeeoCPMMultiplier:
 * mediationLogicSwitch; without one, the reported CPM is used (switch 1).
 */
package `in`.mellavo.admon.audioMediation.audio

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.ExperimentConstants
import `in`.mellavo.admon.constants.RuntimeConstants
import `in`.mellavo.admon.util.Logger

class AudioMediatedLayer {
    var impsCountForOdeeo = 0
    var odeeoCPMMultiplier = 1.0
    var mediationLogicSwitch = 1

    fun initialize() {
        val config = AdmonMediation.instance.admonConfig
        val key = when (config.getExperimentVariant(ExperimentConstants.ADMON_AUDIO_MEDIATION)) {
            1 -> RuntimeConstants.ADMON_AUDIO_MEDIATION_VAR_1
            2 -> RuntimeConstants.ADMON_AUDIO_MEDIATION_VAR_2
            else -> return
        }
        val runtime: String? = config.getRuntime(key)
        try {
            val values = runtime!!.split(":")
            val imps = values[0].trim().toInt()
            val multiplier = values[1].trim().toDouble()
            mediationLogicSwitch = values[2].trim().toInt()
            impsCountForOdeeo = imps
            odeeoCPMMultiplier = multiplier
        } catch (e: Exception) {
            Logger.e("Audio:", "AudioMediatedLayer: could not read runtime $runtime", e)
        }
    }
}

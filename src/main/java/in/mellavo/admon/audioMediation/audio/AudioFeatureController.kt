/*
 * Holds the audio ad runtime that AudioController's rules read. The experiment "admon_audioads"
 * picks the runtime "admon_audio_var1" or "admon_audio_var2" (the "_ios" keys off Android);
 * variant 0, an empty runtime or one that does not parse leaves audioSurfacingEligibility false,
 * and audio ads stay off. The runtime has the form
 * network:startPuzzle:puzzleGap:adsPerPuzzle:cooldown:optOutCooldown:destroyCount, with the network
 * type of AudioConstants (1 Odeeo, 2 EvtaVio) and both cooldowns in seconds; "1:5:1:2:60:300:3"
 * plays Odeeo from puzzle 5 on, after every cleared puzzle, at most twice a puzzle, 60 seconds
 * apart, 300 seconds after the user cancels one, and destroys the ads after 3 plays in a row.
 */
package `in`.mellavo.admon.audioMediation.audio

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.ExperimentConstants
import `in`.mellavo.admon.constants.RuntimeConstants
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class AudioFeatureController {
    var audioSurfacingEligibility = false
        private set
    var runtime = ""
        private set
    var network = 0
    var startPuzzle = 0
    var puzzleGap = 0
    var adsPerPuzzle = 0
    var cooldown = 0L
    var optOutCooldown = 0
    var destroyCount = 0
    val audioMediatedLayer = AudioMediatedLayer()

    fun initialize() {
        val config = AdmonMediation.instance.admonConfig
        val key = when (config.getExperimentVariant(ExperimentConstants.ADMON_AUDIO_ADS)) {
            1 -> if (MediationUtil.isAndroid()) RuntimeConstants.ADMON_AUDIO_ADS_VAR_1 else RuntimeConstants.ADMON_AUDIO_ADS_VAR_1_IOS
            2 -> if (MediationUtil.isAndroid()) RuntimeConstants.ADMON_AUDIO_ADS_VAR_2 else RuntimeConstants.ADMON_AUDIO_ADS_VAR_2_IOS
            else -> return
        }
        val raw: String? = config.getRuntime(key)
        if (!MediationUtil.isValidString(raw)) return
        runtime = raw!!
        try {
            val values = runtime.split(":").map { it.trim().toInt() }
            network = values[0]
            startPuzzle = values[1]
            puzzleGap = values[2]
            adsPerPuzzle = values[3]
            cooldown = values[4].toLong()
            optOutCooldown = values[5]
            destroyCount = values[6]
        } catch (e: Exception) {
            Logger.e("Audio:", "AudioFeatureController: could not read runtime $runtime", e)
            return
        }
        audioSurfacingEligibility = true
        audioMediatedLayer.initialize()
    }

    /**
     * Adds the rules the game side shows to the user under "audioSurfacing" once eligible.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        if (!audioSurfacingEligibility) return data
        val mutableData = data.toMutableMap()
        mutableData["audioSurfacing"] = buildJsonObject {
            put("sp", JsonPrimitive(startPuzzle))
            put("pg", JsonPrimitive(puzzleGap))
            put("app", JsonPrimitive(adsPerPuzzle))
            put("cd", JsonPrimitive(cooldown))
            put("occ", JsonPrimitive(optOutCooldown))
        }
        return JsonObject(mutableData)
    }
}

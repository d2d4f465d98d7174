/*
 * Decides whether this user runs multi-mediation and which mediation sources are eligible. The
 * user's variant n (1 to 3) of the experiment ADMON_MULTI_MEDIATION (ADMON_MULTI_MEDIATION_DT in a
 * DT build) picks the runtime "admon_multimed_var<n>" (RuntimeConstants.ADMON_MULTIMED_VAR1..3),
 * which holds the settings, for example
 * {"mediations":["AM","MX"],"default_ad_units":{"1":"AM_IT_DEFAULT","2":"AM_BN_DEFAULT","3":"AM_RV_DEFAULT"}};
 * the user is eligible when at least one mediation code is listed. Variant 0 (control) leaves
 * multi-mediation off.
 */
package `in`.mellavo.admon.multiMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.ExperimentConstants
import `in`.mellavo.admon.constants.RuntimeConstants
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MultiMediationEligibility private constructor() {
    companion object {
        @JvmField
        val instance: MultiMediationEligibility = MultiMediationEligibility()

        @JvmStatic
        fun getInstance(): MultiMediationEligibility = instance
    }

    private var runtimesLoaded = false
    private var isEligible = false

    var eligibleMediationList: List<String> = listOf()
        private set

    private var defaultAdUnitNames: Map<Int, String> = mapOf()

    fun loadRuntimesAndCheckEligible(): Boolean {
        try {
            val config = AdmonMediation.instance.admonConfig
            val variant = config.getExperimentVariant(
                if (config.dtBuild()) ExperimentConstants.ADMON_MULTI_MEDIATION_DT else ExperimentConstants.ADMON_MULTI_MEDIATION
            )
            val runtimeKey = when (variant) {
                1 -> RuntimeConstants.ADMON_MULTIMED_VAR1
                2 -> RuntimeConstants.ADMON_MULTIMED_VAR2
                3 -> RuntimeConstants.ADMON_MULTIMED_VAR3
                else -> ""
            }
            val runtime = if (runtimeKey.isEmpty()) "" else config.getRuntime(runtimeKey)
            if (MediationUtil.isValidString(runtime)) {
                val json: JsonObject = Json.parseToJsonElement(runtime).jsonObject
                eligibleMediationList = json["mediations"]?.jsonArray?.map { it.jsonPrimitive.content.uppercase() } ?: listOf()
                defaultAdUnitNames = json["default_ad_units"]?.jsonObject?.entries
                    ?.associate { it.key.toInt() to it.value.jsonPrimitive.content } ?: mapOf()
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "eligibility: failed to load runtimes", e)
            eligibleMediationList = listOf()
        }
        isEligible = eligibleMediationList.isNotEmpty()
        runtimesLoaded = true
        Logger.d("MultiMediation:", "eligibility: eligible: $isEligible, mediations: $eligibleMediationList")
        return isEligible
    }

    fun checkIsMultiMediationEnabled(): Boolean {
        if (!runtimesLoaded) {
            loadRuntimesAndCheckEligible()
        }
        return isEligible
    }

    /**
     * An ad unit is eligible when the mediation code its name starts with is eligible; post-bid
     * units ("PB") are eligible with any source.
     */
    fun isAdUnitMediationEligible(adUnitName: String): Boolean {
        val code = MediationUtil.getMediationCodeForAdUnitName(adUnitName).uppercase()
        return code == "PB" || eligibleMediationList.contains(code)
    }

    /**
     * The configured default name, else the first eligible code with the ad type's marker, for
     * example "AM_IT_DEFAULT".
     */
    fun getDefaultAdUnitName(adType: Int): String {
        return defaultAdUnitNames[adType]
            ?: "${eligibleMediationList.firstOrNull() ?: "AM"}_${MediationUtil.getIdentifierForAdType(adType)}_DEFAULT"
    }
}

/*
 * The flow-switch runtime "admon_custom_adapter_flow_switch", a JSON object giving each format's
 * flow per user variant and each ad type's external-flow tracking sampling percentage:
 *   {"banner": {"1": "external_flow"}, "interstitial": {"2": "internal_flow"}, "rewarded": {},
 *    "sampling": {"1": 100, "2": 10, "3": 50}}
 * A variant without an entry runs no flow ("").
 */
package `in`.mellavo.admon.feature.customAdapter.config.runtime

import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Per-format maps from variant (as a string key) to flow name, plus ad type to sampling
 * percentage. Every map starts empty, so all getters return "" or 0 until a runtime loads.
 */
class CustomAdapterRuntimes {
    private var banner: Map<String, String> = mapOf()
    private var interstitial: Map<String, String> = mapOf()
    private var rewarded: Map<String, String> = mapOf()
    private var sampling: Map<String, Int> = mapOf()

    fun loadCustomAdapterRuntimes(runtime: String, userBnVariant: Int, userItVariant: Int, userVideoVariant: Int) {
        // An empty runtime keeps whatever was loaded before.
        if (runtime.isEmpty()) return
        try {
            val json = Json.parseToJsonElement(runtime) as JsonObject
            // A flow value that isn't a JSON primitive throws here, after any earlier format's map
            // was already replaced, so a failed parse can leave some formats updated and others as
            // they were.
            fun flows(key: String) = (json[key] as? JsonObject)?.mapValues { it.value.jsonPrimitive.content } ?: mapOf()
            banner = flows("banner")
            interstitial = flows("interstitial")
            rewarded = flows("rewarded")
            // A sampling value that isn't an int reads as 0.
            sampling = (json["sampling"] as? JsonObject)?.mapValues { it.value.jsonPrimitive.intOrNull ?: 0 } ?: mapOf()
        } catch (e: Exception) {
            // The variants are used only in this log line.
            Logger.e("customAdapter: ", "ECA: could not parse runtime for variants $userBnVariant $userItVariant $userVideoVariant", e)
        }
    }

    fun getFlowToUseForBanners(user_bn_variant: Int): String = banner[user_bn_variant.toString()] ?: ""

    fun getFlowToUseForInterstitials(user_it_variant: Int): String = interstitial[user_it_variant.toString()] ?: ""

    fun getFlowToUseForRewarded(user_video_variant: Int): String = rewarded[user_video_variant.toString()] ?: ""

    /**
     * Keyed by ad type, not variant: with {"sampling": {"2": 10}}, ad type 2 gets 10 and every
     * other ad type gets 0.
     */
    fun getExternalFlowTrackingSamplingRate(adType: Int): Int = sampling[adType.toString()] ?: 0

    override fun toString(): String = "banner:$banner interstitial:$interstitial rewarded:$rewarded sampling:$sampling"
}

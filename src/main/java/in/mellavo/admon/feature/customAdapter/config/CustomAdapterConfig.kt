/*
 * The custom adapter config, a JSON object:
 *   {"appIds": {"<network>": "<app id>", ...},
 *    "externalFlow": {"banner" | "interstitial" | "rewarded": {"<variant>" | "default":
 *        [{"network": "inmobi", "placementId": "im_150_a", "cpm": 150}, ...]}}}
 * Each format's waterfall is the list of the user's variant, else the "default" list.
 */
package `in`.mellavo.admon.feature.customAdapter.config

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One waterfall entry; cpm is the value every waterfall is sorted by, highest first.
 */
data class PlacementInfo(val networkName: String, val placementId: String, val cpm: Int)

class AppIdConfig(val appIds: Map<String, String>) {
    fun getAppId(networkName: String): String? = appIds[networkName]
}

/** The waterfall (placements, highest cpm first) of each format for this user. */
class ExternalFlowWCConfig(
    private val banner: List<PlacementInfo>,
    private val interstitial: List<PlacementInfo>,
    private val rewarded: List<PlacementInfo>,
) {
    fun getBannerConfig(): List<PlacementInfo> = banner
    fun getInterstitialConfig(): List<PlacementInfo> = interstitial
    fun getRewardedConfig(): List<PlacementInfo> = rewarded
}

/**
 * The three variants choose, per format, which list under externalFlow becomes that format's
 * waterfall; they are read only while the object is built.
 */
class CustomAdapterConfig(json: JsonObject, userBnVariant: Int, userItVariant: Int, userVideoVariant: Int) {
    private var appIdConfig: AppIdConfig? = null
    private var externalFlowWCConfig: ExternalFlowWCConfig? = null

    init {
        // appIds and externalFlow are read separately, so either can be missing while the other
        // loads. An appIds value that isn't a JSON primitive makes the constructor throw.
        appIdConfig = (json["appIds"] as? JsonObject)?.let { ids -> AppIdConfig(ids.mapValues { it.value.jsonPrimitive.content }) }
        (json["externalFlow"] as? JsonObject)?.let { flow ->
            externalFlowWCConfig = ExternalFlowWCConfig(
                waterfall(flow["banner"] as? JsonObject, userBnVariant),
                waterfall(flow["interstitial"] as? JsonObject, userItVariant),
                waterfall(flow["rewarded"] as? JsonObject, userVideoVariant),
            )
        }
    }

    private fun waterfall(byVariant: JsonObject?, variant: Int): List<PlacementInfo> {
        // The variant's key is tried first and "default" only when that key is absent. For
        // example, variant 2 with keys "1" and "default" gets the default list. A missing format,
        // or a chosen value that isn't an array, gives an empty waterfall.
        val list = (byVariant?.get(variant.toString()) ?: byVariant?.get("default")) as? JsonArray ?: return listOf()
        return list.map {
            val p = it.jsonObject
            // network, placementId and cpm are required: a placement missing one, or with a cpm
            // that isn't an int, makes the constructor throw. Equal cpms keep config order,
            // because the sort is stable.
            PlacementInfo(p["network"]!!.jsonPrimitive.content, p["placementId"]!!.jsonPrimitive.content, p["cpm"]!!.jsonPrimitive.int)
        }.sortedByDescending { it.cpm }
    }

    /**
     * True whenever externalFlow was an object, even if every format's waterfall came out empty.
     */
    fun isCustomAdapterConfigLoaded(): Boolean = externalFlowWCConfig != null

    fun getAppIdConfig(): AppIdConfig? = appIdConfig

    fun getExternalFlowWCConfig(): ExternalFlowWCConfig? = externalFlowWCConfig
}

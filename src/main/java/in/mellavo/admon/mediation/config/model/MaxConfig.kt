/*
 * This client's entry of the downloaded "maxAds" config, one object per ad format, each keyed by
 * variant:
 * {"banner": {"0": {"order": "pc^ec", "buildNum": 120, "default": ["id1", "id2"], ...}}, "interstitial": {...},
 *  "video": {...}, "appOpen": {...}}
 * A variant holds its order string, its minimum build and its ad-unit lists; list keys are the
 * getter names without "get" and "Config" ("baseDefault", "priceCeilingDT", "itDefault",
 * "rvbEarlyCohort", ...). Anything absent reads as null, and a missing build number as -1.
 */
package `in`.mellavo.admon.mediation.config.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Holds one MaxAdTypeConfig per ad format, all wrapping null until parseJson runs, so before that
 * every list and order getter returns null and every build number -1. parseJson swaps in wrappers
 * around the format objects, and each wrapper reads its variant from that JsonObject on every
 * getter call, with no copy or cache. Callers pick a format getter, then ask it for a variant's
 * order, build number or ad-unit list.
 */
class MaxConfig {
    private var bannerConfig = MaxAdTypeConfig(null)
    private var interstitialConfig = MaxAdTypeConfig(null)
    private var videoConfig = MaxAdTypeConfig(null)
    private var appOpenConfig = MaxAdTypeConfig(null)

    /**
     * Each call replaces all four wrappers, so a format absent from this json, or one that is not
     * an object (such as an array), falls back to a null wrapper and loses what an earlier call
     * set.
     */
    fun parseJson(json: JsonObject) {
        bannerConfig = MaxAdTypeConfig(json["banner"] as? JsonObject)
        interstitialConfig = MaxAdTypeConfig(json["interstitial"] as? JsonObject)
        videoConfig = MaxAdTypeConfig(json["video"] as? JsonObject)
        appOpenConfig = MaxAdTypeConfig(json["appOpen"] as? JsonObject)
    }

    fun getAppOpenConfig(): MaxAdTypeConfig = appOpenConfig

    fun getBannerConfig(): MaxAdTypeConfig = bannerConfig

    fun getInterstitialConfig(): MaxAdTypeConfig = interstitialConfig

    fun getVideoConfig(): MaxAdTypeConfig = videoConfig

    class MaxAdTypeConfig(private val variants: JsonObject?) {
        /**
         * The variant number is looked up by its decimal text, so 0 reads key "0"; a missing or
         * non-object variant gives null.
         */
        private fun variant(variant: Int): JsonObject? = variants?.get(variant.toString()) as? JsonObject

        /**
         * Keeps the text of each primitive element and drops nulls, objects and arrays: ["id1",
         * null, 5] gives ["id1", "5"]. An empty array gives an empty list, while a missing key or
         * a non-array value gives null.
         */
        private fun list(variant: Int, key: String): List<String>? =
            (variant(variant)?.get(key) as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

        fun getOrder(variant: Int): String? = (variant(variant)?.get("order") as? JsonPrimitive)?.contentOrNull

        /**
         * A quoted "120" parses as well as 120, but a fraction such as 120.5 or any non-number
         * falls back to -1.
         */
        fun getBuildNum(variant: Int): Int = (variant(variant)?.get("buildNum") as? JsonPrimitive)?.intOrNull ?: -1

        fun getBaseDefaultConfig(variant: Int) = list(variant, "baseDefault")
        fun getDefaultConfig(variant: Int) = list(variant, "default")
        fun getPriceCeilingConfig(variant: Int) = list(variant, "priceCeiling")
        fun getEarlyCohortConfig(variant: Int) = list(variant, "earlyCohort")
        fun getBaseDefaultDTConfig(variant: Int) = list(variant, "baseDefaultDT")
        fun getDefaultDTConfig(variant: Int) = list(variant, "defaultDT")
        fun getPriceCeilingDTConfig(variant: Int) = list(variant, "priceCeilingDT")
        fun getEarlyCohortDTConfig(variant: Int) = list(variant, "earlyCohortDT")

        fun getItBaseDefaultConfig(variant: Int) = list(variant, "itBaseDefault")
        fun getItDefaultConfig(variant: Int) = list(variant, "itDefault")
        fun getItPriceCeilingConfig(variant: Int) = list(variant, "itPriceCeiling")
        fun getItEarlyCohortConfig(variant: Int) = list(variant, "itEarlyCohort")
        fun getItBaseDefaultDTConfig(variant: Int) = list(variant, "itBaseDefaultDT")
        fun getItDefaultDTConfig(variant: Int) = list(variant, "itDefaultDT")
        fun getItPriceCeilingDTConfig(variant: Int) = list(variant, "itPriceCeilingDT")
        fun getItEarlyCohortDTConfig(variant: Int) = list(variant, "itEarlyCohortDT")

        fun getRvbBaseDefaultConfig(variant: Int) = list(variant, "rvbBaseDefault")
        fun getRvbDefaultConfig(variant: Int) = list(variant, "rvbDefault")
        fun getRvbEarlyCohortConfig(variant: Int) = list(variant, "rvbEarlyCohort")
        fun getRvbBaseDefaultDTConfig(variant: Int) = list(variant, "rvbBaseDefaultDT")
        fun getRvbDefaultDTConfig(variant: Int) = list(variant, "rvbDefaultDT")
        fun getRvbEarlyCohortDTConfig(variant: Int) = list(variant, "rvbEarlyCohortDT")
    }
}

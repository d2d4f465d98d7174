/*
 * Reads the MAX feature runtimes: colon-separated fields, list fields joined by "_". A field that
 * is missing or does not parse gives the default passed in.
 */
package `in`.mellavo.admon.mediation.max.feature

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.MediationUtil

/**
 * Reads the runtime once, when constructed, and keeps its colon-split fields; the typed getters
 * index into them. For "1_2:3::50", ints(0) gives [1, 2], int(1) gives 3, ints(2) gives its
 * default and int(3) gives 50.
 */
internal class FeatureRuntimeParser(key: String) {
    private val fields: List<String> = AdmonMediation.instance.admonConfig.getRuntime(key).let {
        if (MediationUtil.isValidString(it)) it.split(":") else emptyList()
    }

    /**
     * True for any valid runtime, even "::", whose fields are all empty.
     */
    val isLoaded: Boolean get() = fields.isNotEmpty()

    fun int(index: Int, default: Int): Int = fields.getOrNull(index)?.trim()?.toIntOrNull() ?: default
    fun long(index: Int, default: Long): Long = fields.getOrNull(index)?.trim()?.toLongOrNull() ?: default
    fun double(index: Int, default: Double): Double = fields.getOrNull(index)?.trim()?.toDoubleOrNull() ?: default
    /**
     * Only "1" is true; any other present text, the empty field included, is false rather than the
     * default.
     */
    fun flag(index: Int, default: Boolean): Boolean = fields.getOrNull(index)?.trim()?.let { it == "1" } ?: default
    fun string(index: Int, default: String): String = fields.getOrNull(index)?.takeIf { it.isNotEmpty() } ?: default
    /**
     * Unparsable parts are skipped: "1_x_3" gives [1, 3].
     */
    fun ints(index: Int, default: List<Int>): List<Int> =
        fields.getOrNull(index)?.split("_")?.mapNotNull { it.trim().toIntOrNull() }?.takeIf { it.isNotEmpty() } ?: default
    fun doubles(index: Int, default: List<Double>): List<Double> =
        fields.getOrNull(index)?.split("_")?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.isNotEmpty() } ?: default
}

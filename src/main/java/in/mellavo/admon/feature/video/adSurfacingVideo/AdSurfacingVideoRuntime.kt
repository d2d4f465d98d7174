/*
 * Parses a colon-separated runtime string into named values keyed by a game-specific key list. The
 * first two entries can define payer and non-payer cohort buckets, whose sizes and chosen indices
 * pick one underscore-separated option from each later entry. loadRuntime must run before
 * runtimeMap is read. The validListData flag, shared across entries, decides its return value.
 */
package `in`.mellavo.admon.feature.video.adSurfacingVideo

import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class AdSurfacingVideoRuntime {
    /**
     * Keeps insertion order, so keys follow the runtime key list. Entries from earlier loads are
     * never cleared.
     */
    var runtimeMap: MutableMap<String, String>

    private var cohortSizePayer = 0
    private var cohortSizeNonPayer = 0
    private var cohortIndexPayer = 0
    private var cohortIndexNonPayer  = 0
    private var validListData = true

    init {
        runtimeMap = linkedMapOf()
    }

    /**
     * Keys starting with p use the payer cohort and all others the non-payer cohort. With cohort
     * size 3 and index 1, "5_10_15" yields "10", and a value without underscores yields itself.
     * Once a multi-option entry's count differs from the cohort size, validListData stays false
     * and later entries use their first option.
     */
    private fun getRuntimeValue (runtimeString: String, runtimeToPrefixMappingKey: String): String {
        val isPayer = runtimeToPrefixMappingKey.startsWith("p")
        val substringList = runtimeString.split("_")
        val cohortSize = if (isPayer) cohortSizePayer else cohortSizeNonPayer
        val cohortBucketIndex = if (isPayer) cohortIndexPayer else cohortIndexNonPayer
        return if(substringList.size > 1 && validListData) {
            validListData = substringList.size == cohortSize
            substringList[cohortBucketIndex]
        } else {
            substringList[0]
        }
    }

    /**
     * Each bucket entry is split on underscores and parsed to Int. A non-numeric part throws,
     * which loadRuntime catches and turns into a false result.
     */
    private fun initialiseCohortBuckets(runtimeKeys: List<String>) {

        val cohortBucketPayer = runtimeKeys[0].split("_").map { it.toInt() }
        val cohortBucketNonPayer = runtimeKeys[1].split("_").map { it.toInt() }
        cohortSizePayer = cohortBucketPayer.size
        cohortSizeNonPayer = cohortBucketNonPayer.size
        cohortIndexPayer = FeatureUtil.getCohortBucketIndex(cohortBucketPayer)
        cohortIndexNonPayer = FeatureUtil.getCohortBucketIndex(cohortBucketNonPayer)
        Logger.d("Feature:","AdSurfacing: Video: cohortBucketPayer $cohortBucketPayer cohortIndex $cohortIndexPayer")
        Logger.d("Feature:","AdSurfacing: Video: cohortBucketNonPayer $cohortBucketNonPayer cohortIndex $cohortIndexNonPayer")
    }

    fun loadRuntime(runtimeData: String): Boolean {
        Logger.d("Feature:","AdSurfacing: Video: loadRuntime: runtimeData - $runtimeData")
        try {
            if (!MediationUtil.isValidString(runtimeData)) {
                return false
            }

            val runtimeList = runtimeData.split(":")

            val runtimeKeys = GameSpecificUtil.adInfraVideoRuntimeKey().split(":")

            // Extra entries beyond the key list are ignored, but too few entries reject the whole
            // string.
            if (runtimeList.size < runtimeKeys.size) {
                return false
            }

            // The first two entries hold the payer and non-payer cohort buckets
            if (GameSpecificUtil.adInfraVideoCohort() == "1") {
                initialiseCohortBuckets(runtimeList)
            }

            // Starts at 2 because the first two key and runtime positions are reserved for the
            // cohort buckets.
            for (i in 2 until runtimeKeys.size) {
                val runtimeToPrefixMappingKey = runtimeKeys[i]
                val runtimeValue = getRuntimeValue(runtimeList[i], runtimeToPrefixMappingKey)
                runtimeMap[runtimeToPrefixMappingKey] = runtimeValue
                Logger.d("Feature:","AdSurfacing: Video: $runtimeToPrefixMappingKey $runtimeValue")
            }
        }
        catch (exception: Exception) {
            Logger.e("Feature:","AdSurfacing: Video: error while reading runtime values ", exception)
            return false
        }
        return validListData
    }

    override fun toString(): String {
        return runtimeMap.toString()
    }
}

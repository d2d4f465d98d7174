/*
 * Holds the tuning values for surfacing app open ads and refreshes them from one colon-delimited
 * config string. Every field starts with a default, so callers get usable values before a
 * successful loadRuntime, or without one. loadRuntime reads the fields by position, fills
 * enabledScreens from screenEnableInfo according to the platform, and logs each result. toString
 * writes the values back out, colon-joined, in the same positional order.
 */
package `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing

import `in`.mellavo.admon.constants.FeatureConstants
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class SurfacingAppOpenRuntime {

    var launchSwitch: Int = 1
    var minCohort: Int = 14
    var payerFlag: MutableList<Int> = mutableListOf(0, 1)
    var minPuzzle: Int = 50
    var launchCoolDownTime: Long = 10
    var frequencyGap: Int = 1
    var timeLastAds: MutableList<Int> = mutableListOf(120, 60)
    var minSessionDay: Int = 2
    var puzzleGap: Int = 1

    var itCompareSwitch: Int = 0
    var itCompareMultiplier: Double = 1.2
    /**
     * One 0/1 flag per position; on iOS each 1 selects the entry at the same index of
     * AD_APP_OPEN_SURFACE_SCREEN_MAP.
     */
    private var screenEnableInfo: MutableList<Int> = mutableListOf(1, 0, 0, 0, 0)
    var trackingSamplingRate: Double = 1.0

    var appOpenBackfillSwitch: Int = 0
    /**
     * Starts empty and is cleared and refilled by loadRuntime.
     */
    var enabledScreens: MutableList<String?> = mutableListOf()

    /**
     * Returns true only when the string splits into at least 14 fields and every field parses;
     * fields past index 13 are ignored. For example,
     * "1:14:0_1:50:10:1:120_60:2:1:0:1.2:1_0_0_0_0:0:1.0" gives payerFlag [0, 1] and timeLastAds
     * [120, 60].
     */
    fun loadRuntime(runtimeData: String): Boolean {
        try {
            // Colon-separated fields; list fields are separated by underscores
            val underscored = runtimeData.split(":")
            // This check runs before any assignment, so a string that is too short leaves every
            // field unchanged.
            if (underscored.size < 14) {
                return false
            }

            launchSwitch = underscored[0].toInt()
            minCohort = underscored[1].toInt()
            // Every underscore-separated piece must be an integer; "0_x" throws and ends in the
            // catch below.
            payerFlag = underscored[2].split("_").map { it.toInt() }.toMutableList()
            minPuzzle = underscored[3].toInt()
            launchCoolDownTime = underscored[4].toLong()
            frequencyGap = underscored[5].toInt()
            timeLastAds = underscored[6].split("_").map { it.toInt() }.toMutableList()
            minSessionDay = underscored[7].toInt()
            puzzleGap = underscored[8].toInt()
            itCompareSwitch = underscored[9].toInt()
            itCompareMultiplier = underscored[10].toDouble()
            screenEnableInfo = underscored[11].split("_").map { it.toInt() }.toMutableList()
            appOpenBackfillSwitch = underscored[12].toInt()
            trackingSamplingRate = underscored[13].toDouble()
            enabledScreens.clear()

            // On iOS, enable every screen flagged in screenEnableInfo; elsewhere only the first screen
            if (!MediationUtil.isIOS) {
                enabledScreens.add(FeatureConstants.INSTANCE.getAD_APP_OPEN_SURFACE_SCREEN_MAP()[0])
            } else {
                // With screenEnableInfo [1, 0, 1, 0, 0], entries 0 and 2 of the map are added.
                screenEnableInfo.forEachIndexed { index, value ->
                    if (value == 1) {
                        enabledScreens.add(FeatureConstants.INSTANCE.getAD_APP_OPEN_SURFACE_SCREEN_MAP()[index])
                    }
                }
            }

            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: launchSwitch ${launchSwitch}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: minCohort ${minCohort}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: payerFlag ${payerFlag}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: minPuzzle ${minPuzzle}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: launchCoolDownTime ${launchCoolDownTime}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: frequencyGap ${frequencyGap}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: timeLastAds ${timeLastAds}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: minSessionDay ${minSessionDay}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: puzzleGap ${puzzleGap}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: itCompareSwitch ${itCompareSwitch}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: itCompareMultiplier ${itCompareMultiplier}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: screenEnableInfo ${screenEnableInfo}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: appOpenBackfillSwitch ${appOpenBackfillSwitch}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: trackingSamplingRate ${trackingSamplingRate}")
            Logger.d("Mediation: Max: Feature:", "AppOpen: Runtime: enabledScreens ${enabledScreens}")

            return true
        } catch (e: Exception) {
            Logger.e("Mediation: Max: Feature:", "AppOpen: Could not parse runtime of App Open Runtime", e)
            return false
        }
    }

    // Serialize config to a string
    override fun toString(): String {
        // Lists print in Kotlin's bracketed form, such as [120, 60], and the values follow the
        // parse order up to appOpenBackfillSwitch.
        return "$launchSwitch:$minCohort:$payerFlag:$minPuzzle:$launchCoolDownTime:$frequencyGap:$timeLastAds:$minSessionDay:$puzzleGap:$itCompareSwitch:$itCompareMultiplier:$screenEnableInfo:$appOpenBackfillSwitch"
    }
}

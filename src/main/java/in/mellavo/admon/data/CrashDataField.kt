/*
 * Crash-phase markers of the app record: the current and previous phase and the phase logic to
 * run next (-1 for none). Saved with the application data.
 */
package `in`.mellavo.admon.data

import androidx.annotation.Keep

@Keep class CrashDataField {
    var currentPhase: Int = 0
    var previousPhase: Int = 0
    var phaseLogicToRun: Int = -1
}

/*
 * The puzzle in play: its number, type, when it was opened, its clear time and whether the clear
 * threshold was reached. Kept in memory only.
 */
package `in`.mellavo.admon.data

import androidx.annotation.Keep

@Keep class PuzzleDataField {
    var puzzle: Int = 0
    var puzzleClearThresholdStatus: Boolean = false
    var puzzleClearTime: Int = 0
    var puzzleOpenTime: Long = 0L
    var puzzleType: String = ""
}

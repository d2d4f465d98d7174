/*
 * Queries on AggregatedGameData: per day and puzzle type, the puzzles cleared, their clear time and
 * the wallet balance.
 */
package queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * incrementData changes nothing while the (day, puzzleType) row is missing. Use getData to check
 * whether that row exists, and insert it first if it does not.
 */
class AggregatedGameDataQueries(driver: SqlDriver) : TransacterImpl(driver) {

    /**
     * Reads the columns by position: midnight, puzzleType, puzzleCount, puzzleClearTime,
     * walletBalance. getLatestNDaysData maps its aggregate SELECT through this too, with the ''
     * literal filling puzzleType.
     */
    private fun row(cursor: SqlCursor) = AggregatedGameData(
        cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getLong(3)!!, cursor.getLong(4)!!,
    )

    /**
     * Returns the newest days first, at most limit rows. Puzzle types within one day come back in
     * no set order.
     */
    fun get(limit: Long): Query<AggregatedGameData> = TableQuery(
        driver, "AggregatedGameData",
        "SELECT * FROM AggregatedGameData ORDER BY midNightTimeStamp DESC LIMIT ?", 1,
        { bindLong(0, limit) }, ::row,
    )

    /**
     * Returns an empty result when that day has no row of this type, which is the case where
     * insert has to run before incrementData.
     */
    fun getData(midNightTimeStamp: Long, puzzleType: String): Query<AggregatedGameData> = TableQuery(
        driver, "AggregatedGameData",
        "SELECT * FROM AggregatedGameData WHERE midNightTimeStamp = ? AND puzzleType = ?", 2,
        { bindLong(0, midNightTimeStamp); bindString(1, puzzleType) }, ::row,
    )

    /**
     * One row per day in [start, end], all puzzle types of the day added up (puzzleType "",
     * walletBalance the day's highest).
     */
    fun getLatestNDaysData(startTimeStamp: Long, endTimeStamp: Long): Query<AggregatedGameData> = TableQuery(
        driver, "AggregatedGameData", """
            |SELECT midNightTimeStamp, '', SUM(puzzleCount), SUM(puzzleClearTime), MAX(walletBalance)
            |FROM AggregatedGameData WHERE midNightTimeStamp BETWEEN ? AND ?
            |GROUP BY midNightTimeStamp ORDER BY midNightTimeStamp DESC
            """.trimMargin(), 2,
        { bindLong(0, startTimeStamp); bindLong(1, endTimeStamp) }, ::row,
    )

    /**
     * The latest day with game data before the given midnight (null when there is none).
     */
    fun getLastDauDayTimeStamp(midNightTimeStamp: Long): Query<GetLastDauDayTimeStamp> = TableQuery(
        driver, "AggregatedGameData",
        "SELECT MAX(midNightTimeStamp) AS MAX FROM AggregatedGameData WHERE midNightTimeStamp < ?", 1,
        { bindLong(0, midNightTimeStamp) }, { cursor -> GetLastDauDayTimeStamp(cursor.getLong(0)) },
    )

    /**
     * Writes the starting values of a day and type, and incrementData adds to them afterwards.
     */
    fun insert(midNightTimeStamp: Long, puzzleType: String, puzzleCount: Long, puzzleClearTime: Long, walletBalance: Long) {
        driver.execute(null, """
            |INSERT INTO AggregatedGameData (midNightTimeStamp, puzzleType, puzzleCount, puzzleClearTime, walletBalance)
            |VALUES (?, ?, ?, ?, ?)
            """.trimMargin(), 5) {
            bindLong(0, midNightTimeStamp)
            bindString(1, puzzleType)
            bindLong(2, puzzleCount)
            bindLong(3, puzzleClearTime)
            bindLong(4, walletBalance)
        }
        // Notifies the listeners of AggregatedGameData on every call, whether or not a row was
        // written.
        notifyQueries(0) { it("AggregatedGameData") }
    }

    fun incrementData(puzzleCount: Long, puzzleClearTime: Long, walletBalance: Long, midNightTimeStamp: Long, puzzleType: String) {
        // All three columns are added to, including walletBalance, so a change is passed rather
        // than a new balance. For example, a row with 4, 300, 50 and a call with (1, 60, -10)
        // leaves 5, 360, 40.
        driver.execute(null, """
            |UPDATE AggregatedGameData SET puzzleCount = puzzleCount + ?, puzzleClearTime = puzzleClearTime + ?,
            |walletBalance = walletBalance + ? WHERE midNightTimeStamp = ? AND puzzleType = ?
            """.trimMargin(), 5) {
            // The counts come before the day and type because the placeholders run in the order of
            // SET and then WHERE.
            bindLong(0, puzzleCount)
            bindLong(1, puzzleClearTime)
            bindLong(2, walletBalance)
            bindLong(3, midNightTimeStamp)
            bindString(4, puzzleType)
        }
        notifyQueries(0) { it("AggregatedGameData") }
    }

    fun deletePreviousData(midNightTimeStamp: Long) {
        // Only strictly older days are deleted, and the day passed in is kept.
        driver.execute(null, "DELETE FROM AggregatedGameData WHERE midNightTimeStamp < ?", 1) {
            bindLong(0, midNightTimeStamp)
        }
        notifyQueries(0) { it("AggregatedGameData") }
    }
}

/*
 * Queries on ImpressionLevelData: one row per impression with its revenue, time and multiplier.
 */
package queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Every query this class returns is a TableQuery on the table name "ImpressionLevelData". insert
 * and checkImpressionLimit notify listeners under that same name, so a listening Query learns of
 * each write.
 */
class ImpressionLevelDataQueries(driver: SqlDriver) : TransacterImpl(driver) {

    /**
     * Reads columns by position 0 to 5. Every SELECT that maps through row must list adType,
     * gamePlacement, mediationSource, revenue, timeStamp and multiplier in that order. Because of
     * the !! calls, a NULL in any column throws a NullPointerException instead of producing a row.
     */
    private fun row(cursor: SqlCursor) = ImpressionLevelData(
        cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getDouble(3)!!, cursor.getLong(4)!!, cursor.getDouble(5)!!,
    )

    /**
     * Binds the three key columns to consecutive 0-based indices starting at first. The default of
     * 0 fills indices 0 to 2; first = 3 fills 3 to 5.
     */
    private fun SqlPreparedStatement.bindType(adType: Long, gamePlacement: Long, mediationSource: Long, first: Int = 0) {
        bindLong(first, adType)
        bindLong(first + 1, gamePlacement)
        bindLong(first + 2, mediationSource)
    }

    /**
     * Covers impressions of every type, newest timeStamp first, with at most limit rows.
     */
    fun get(limit: Long): Query<ImpressionLevelData> = TableQuery(
        driver, "ImpressionLevelData",
        "SELECT adType, gamePlacement, mediationSource, revenue, timeStamp, multiplier FROM ImpressionLevelData ORDER BY timeStamp DESC LIMIT ?", 1,
        { bindLong(0, limit) }, ::row,
    )

    /**
     * Matches all three keys exactly, so -1 has no wildcard meaning here. When no row matches, the
     * count is 0.
     */
    fun getRecordCount(adType: Long, gamePlacement: Long, mediationSource: Long): Query<Long> = TableQuery(
        driver, "ImpressionLevelData",
        "SELECT COUNT(*) FROM ImpressionLevelData WHERE adType = ? AND gamePlacement = ? AND mediationSource = ?", 3,
        { bindType(adType, gamePlacement, mediationSource) }, { cursor -> cursor.getLong(0)!! },
    )

    /**
     * The comparison is inclusive, so a row stamped exactly at timeStamp is counted.
     */
    fun getImpsCountSinceTimeStamp(adType: Long, gamePlacement: Long, mediationSource: Long, timeStamp: Long): Query<Long> = TableQuery(
        driver, "ImpressionLevelData",
        "SELECT COUNT(*) FROM ImpressionLevelData WHERE adType = ? AND gamePlacement = ? AND mediationSource = ? AND timeStamp >= ?", 4,
        { bindType(adType, gamePlacement, mediationSource); bindLong(3, timeStamp) }, { cursor -> cursor.getLong(0)!! },
    )

    /**
     * Nothing here makes the key and timeStamp unique, so the query can return several rows.
     */
    fun getImpression(adType: Long, gamePlacement: Long, mediationSource: Long, timeStamp: Long): Query<ImpressionLevelData> = TableQuery(
        driver, "ImpressionLevelData", """
            |SELECT adType, gamePlacement, mediationSource, revenue, timeStamp, multiplier FROM ImpressionLevelData
            |WHERE adType = ? AND gamePlacement = ? AND mediationSource = ? AND timeStamp = ?
            """.trimMargin(), 4,
        { bindType(adType, gamePlacement, mediationSource); bindLong(3, timeStamp) }, ::row,
    )

    /**
     * The latest count impressions of the type, newest first.
     */
    fun getNImpressionsOfType(adType: Long, gamePlacement: Long, mediationSource: Long, count: Long): Query<ImpressionLevelData> = TableQuery(
        driver, "ImpressionLevelData", """
            |SELECT adType, gamePlacement, mediationSource, revenue, timeStamp, multiplier FROM ImpressionLevelData
            |WHERE adType = ?1 AND (?2 = -1 OR gamePlacement = ?2) AND (?3 = -1 OR mediationSource = ?3) ORDER BY timeStamp DESC LIMIT ?
            """.trimMargin(), 4,
        { bindType(adType, gamePlacement, mediationSource); bindLong(3, count) }, ::row,
    )

    /**
     * Averages revenue over the newest count matching rows. Passing -1 for gamePlacement or
     * mediationSource drops that filter, because "?2 = -1" is then true for every row. The bare ?
     * after ?3 is SQL parameter 4, which gets 0-based index 3. For example, revenues 0.5, 0.3 and
     * 0.1 from newest to oldest with count 2 give (0.5 + 0.3) / 2 = 0.4. When no row matches, AVG
     * gives NULL.
     */
    fun getNImpressionRevenueAverage(adType: Long, gamePlacement: Long, mediationSource: Long, count: Long): Query<GetNImpressionRevenueAverage> = TableQuery(
        driver, "ImpressionLevelData", """
            |SELECT AVG(revenue) AS average_revenue FROM (SELECT revenue FROM ImpressionLevelData
            |WHERE adType = ?1 AND (?2 = -1 OR gamePlacement = ?2) AND (?3 = -1 OR mediationSource = ?3) ORDER BY timeStamp DESC LIMIT ?)
            """.trimMargin(), 4,
        { bindType(adType, gamePlacement, mediationSource); bindLong(3, count) },
        { cursor -> GetNImpressionRevenueAverage(cursor.getDouble(0)) },
    )

    fun insert(adType: Long, gamePlacement: Long, mediationSource: Long, revenue: Double, timeStamp: Long, multiplier: Double) {
        driver.execute(null, """
            |INSERT INTO ImpressionLevelData (adType, gamePlacement, mediationSource, revenue, timeStamp, multiplier)
            |VALUES (?, ?, ?, ?, ?, ?)
            """.trimMargin(), 6) {
            // Indices 0 to 2 hold the keys and 3 to 5 the remaining columns, in the order of the
            // INSERT column list.
            bindType(adType, gamePlacement, mediationSource)
            bindDouble(3, revenue)
            bindLong(4, timeStamp)
            bindDouble(5, multiplier)
        }
        // Without this notification, a Query from get or the other methods that has listeners
        // attached through TableQuery would not be told to re-run.
        notifyQueries(0) { it("ImpressionLevelData") }
    }

    /**
     * Makes room for one more impression of the type by deleting its oldest one.
     */
    fun checkImpressionLimit(adType: Long, gamePlacement: Long, mediationSource: Long) {
        // The subquery finds the smallest timeStamp for the key, and the outer WHERE deletes every
        // row of that key with that stamp, so rows sharing the oldest stamp all go. When the key
        // has no rows, MIN is NULL, "timeStamp = NULL" matches nothing, and nothing is deleted.
        driver.execute(null, """
            |DELETE FROM ImpressionLevelData WHERE adType = ? AND gamePlacement = ? AND mediationSource = ?
            |AND timeStamp = (SELECT MIN(timeStamp) FROM ImpressionLevelData WHERE adType = ? AND gamePlacement = ? AND mediationSource = ?)
            """.trimMargin(), 6) {
            bindType(adType, gamePlacement, mediationSource)
            // The subquery's plain ? markers are separate parameters, so the same key is bound a
            // second time at indices 3 to 5.
            bindType(adType, gamePlacement, mediationSource, 3)
        }
        // Listeners on the table are told that a delete may have changed their results.
        notifyQueries(0) { it("ImpressionLevelData") }
    }
}

/*
 * Queries on AggregatedImpressionData: per day, ad type, placement, source and ad unit, the
 * revenue, impressions and clicks. The lifetime totals of an ad type, placement and source are
 * kept in the same table as one row with midNightTimeStamp LIFETIME_TIMESTAMP (0) and adUnitName
 * LIFETIME_AD_UNIT; day ranges and the cleanup of old days leave that row out.
 */
package queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * There is one lifetime row per adType, gamePlacement and mediationSource. insertLifetime creates
 * it, updateLifetime adds to it, and getLifetime's null columns show that it does not exist yet.
 */
class AggregatedImpressionDataQueries(driver: SqlDriver) : TransacterImpl(driver) {

    /**
     * Reads the columns by position in the upsert's order: midnight, adType, gamePlacement,
     * mediationSource, adUnitName, revenueSum, countOfImpressions, clicks.
     */
    private fun row(cursor: SqlCursor) = AggregatedImpressionData(
        cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getLong(3)!!,
        cursor.getString(4)!!, cursor.getDouble(5)!!, cursor.getLong(6)!!, cursor.getLong(7)!!,
    )

    /**
     * Unlike the range queries, this includes the lifetime rows, which sort after every later day
     * because their timestamp is 0.
     */
    fun get(limit: Long): Query<AggregatedImpressionData> = TableQuery(
        driver, "AggregatedImpressionData",
        "SELECT * FROM AggregatedImpressionData ORDER BY midNightTimeStamp DESC LIMIT ?", 1,
        { bindLong(0, limit) }, ::row,
    )

    /**
     * ?1 to ?3 are numbered so each can be used twice, and the bare ? after them become ?4 to ?6.
     * A -1 for gamePlacement or mediationSource drops that filter, so (adType 2, -1, 5) matches
     * every placement of source 5.
     */
    fun getLatestNDaysData(adType: Long, gamePlacement: Long, mediationSource: Long, startTimeStamp: Long, endTimeStamp: Long): Query<AggregatedImpressionData> = TableQuery(
        driver, "AggregatedImpressionData", """
            |SELECT * FROM AggregatedImpressionData WHERE adType = ?1 AND (?2 = -1 OR gamePlacement = ?2) AND (?3 = -1 OR mediationSource = ?3)
            |AND midNightTimeStamp BETWEEN ? AND ? AND midNightTimeStamp != ?
            """.trimMargin(), 6,
        {
            bindLong(0, adType); bindLong(1, gamePlacement); bindLong(2, mediationSource)
            // The != check leaves out the lifetime rows even when the range reaches 0, for example
            // with a start of 0.
            bindLong(3, startTimeStamp); bindLong(4, endTimeStamp); bindLong(5, LIFETIME_TIMESTAMP)
        }, ::row,
    )

    /**
     * Always one row; its columns are null while no lifetime row exists.
     */
    fun getLifetime(adType: Long, gamePlacement: Long, mediationSource: Long): Query<GetLifetime> = TableQuery(
        driver, "AggregatedImpressionData", """
            |SELECT SUM(revenueSum), SUM(countOfImpressions), SUM(clicks) FROM AggregatedImpressionData
            |WHERE adType = ? AND gamePlacement = ? AND mediationSource = ? AND midNightTimeStamp = ? AND adUnitName = ?
            """.trimMargin(), 5,
        {
            // Matches the exact lifetime row with no -1 wildcard, so the placement and source must
            // be the stored values.
            bindLong(0, adType); bindLong(1, gamePlacement); bindLong(2, mediationSource)
            bindLong(3, LIFETIME_TIMESTAMP); bindString(4, LIFETIME_AD_UNIT)
        },
        { cursor -> GetLifetime(cursor.getDouble(0), cursor.getLong(1), cursor.getLong(2)) },
    )

    /**
     * Creates the lifetime row when getLifetime returns null columns. Once the row exists,
     * updateLifetime adds to it instead.
     */
    fun insertLifetime(revenueSum: Double, countOfImpressions: Long, clicks: Long, adType: Long, gamePlacement: Long, mediationSource: Long) {
        driver.execute(null, """
            |INSERT INTO AggregatedImpressionData (revenueSum, countOfImpressions, clicks, adType, gamePlacement, mediationSource, midNightTimeStamp, adUnitName)
            |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(), 8) {
            bindDouble(0, revenueSum); bindLong(1, countOfImpressions); bindLong(2, clicks)
            bindLong(3, adType); bindLong(4, gamePlacement); bindLong(5, mediationSource)
            bindLong(6, LIFETIME_TIMESTAMP); bindString(7, LIFETIME_AD_UNIT)
        }
        notifyQueries(0) { it("AggregatedImpressionData") }
    }

    /**
     * Changes nothing while no lifetime row exists. Otherwise it adds to the stored totals, so a
     * revenueSum of 1.5 and a call with 0.25 leaves 1.75.
     */
    fun updateLifetime(revenueSum: Double, countOfImpressions: Long, clicks: Long, adType: Long, gamePlacement: Long, mediationSource: Long) {
        driver.execute(null, """
            |UPDATE AggregatedImpressionData SET revenueSum = revenueSum + ?, countOfImpressions = countOfImpressions + ?, clicks = clicks + ?
            |WHERE adType = ? AND gamePlacement = ? AND mediationSource = ? AND midNightTimeStamp = ? AND adUnitName = ?
            """.trimMargin(), 8) {
            bindDouble(0, revenueSum); bindLong(1, countOfImpressions); bindLong(2, clicks)
            bindLong(3, adType); bindLong(4, gamePlacement); bindLong(5, mediationSource)
            bindLong(6, LIFETIME_TIMESTAMP); bindString(7, LIFETIME_AD_UNIT)
        }
        notifyQueries(0) { it("AggregatedImpressionData") }
    }

    /**
     * Adds revenue, impressions and clicks to the day's row of that ad unit, creating it if needed.
     */
    fun upsertData(midNightTimeStamp: Long, adType: Long, gamePlacement: Long, mediationSource: Long, adUnitName: String, revenueSum: Double, countOfImpressions: Long, clicks: Long) {
        // A conflict on the five key columns adds the new values to the stored ones. For example,
        // calls of 0.5 and 0.25 revenue with 1 impression each, for the same day and unit, leave
        // 0.75 and 2.
        driver.execute(null, """
            |INSERT INTO AggregatedImpressionData (midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName, revenueSum, countOfImpressions, clicks)
            |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            |ON CONFLICT (midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName) DO UPDATE SET
            |revenueSum = revenueSum + excluded.revenueSum,
            |countOfImpressions = countOfImpressions + excluded.countOfImpressions,
            |clicks = clicks + excluded.clicks
            """.trimMargin(), 8) {
            bindLong(0, midNightTimeStamp); bindLong(1, adType); bindLong(2, gamePlacement); bindLong(3, mediationSource)
            bindString(4, adUnitName); bindDouble(5, revenueSum); bindLong(6, countOfImpressions); bindLong(7, clicks)
        }
        notifyQueries(0) { it("AggregatedImpressionData") }
    }

    fun deletePreviousData(midNightTimeStamp: Long) {
        // Old days are deleted, but the lifetime rows at 0 stay, even though 0 is below any
        // positive cutoff such as today's midnight.
        driver.execute(null, "DELETE FROM AggregatedImpressionData WHERE midNightTimeStamp < ? AND midNightTimeStamp != ?", 2) {
            bindLong(0, midNightTimeStamp)
            bindLong(1, LIFETIME_TIMESTAMP)
        }
        notifyQueries(0) { it("AggregatedImpressionData") }
    }

    companion object {
        /**
         * A day row stored at timestamp 0 would be left out of the range queries and kept by the
         * cleanup, just like the lifetime rows.
         */
        const val LIFETIME_TIMESTAMP = 0L
        const val LIFETIME_AD_UNIT = "lifetime"
    }
}

/*
 * Queries on AdUnitData: per ad unit and day, the request, load and load-fail counts.
 */
package queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Each write runs its SQL through the driver and then notifies the listeners of the AdUnitData
 * table, even when no row changed.
 */
class AggregatedAdUnitDataQueries(driver: SqlDriver) : TransacterImpl(driver) {

    /**
     * Reads the columns by position in the order the AdUnitData constructor takes them: name,
     * midnight, then the three counts. The !! throws if any column is NULL.
     */
    private fun row(cursor: SqlCursor) = AdUnitData(
        cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getLong(3)!!, cursor.getLong(4)!!,
    )

    /**
     * Returns the newest days first, at most limit rows. Rows of the same day come back in no set
     * order.
     */
    fun get(limit: Long): Query<AdUnitData> = TableQuery(
        driver, "AdUnitData",
        "SELECT * FROM AdUnitData ORDER BY midNightTimeStamp DESC LIMIT ?", 1,
        { bindLong(0, limit) }, ::row,
    )

    /**
     * Returns at most one row, because the upsert's conflict target requires (adUnitName,
     * midNightTimeStamp) to be unique.
     */
    fun getData(adUnitName: String, midNightTimeStamp: Long): Query<AdUnitData> = TableQuery(
        driver, "AdUnitData",
        "SELECT * FROM AdUnitData WHERE adUnitName = ? AND midNightTimeStamp = ?", 2,
        { bindString(0, adUnitName); bindLong(1, midNightTimeStamp) }, ::row,
    )

    /**
     * Adds the counts to the ad unit's row of that day, creating the row first if needed.
     */
    fun upsertData(adUnitName: String, midNightTimeStamp: Long, requestCount: Long, loadCount: Long, loadFailCount: Long) {
        // On a conflict, excluded holds the rejected insert's values, so the counts add up. For
        // example, a row with requestCount 3 and a call with 2 leaves 5, and repeating the same
        // call counts it twice.
        driver.execute(null, """
            |INSERT INTO AdUnitData (adUnitName, midNightTimeStamp, requestCount, loadCount, loadFailCount)
            |VALUES (?, ?, ?, ?, ?)
            |ON CONFLICT (adUnitName, midNightTimeStamp) DO UPDATE SET
            |requestCount = requestCount + excluded.requestCount,
            |loadCount = loadCount + excluded.loadCount,
            |loadFailCount = loadFailCount + excluded.loadFailCount
            """.trimMargin(), 5) {
            bindString(0, adUnitName)
            bindLong(1, midNightTimeStamp)
            bindLong(2, requestCount)
            bindLong(3, loadCount)
            bindLong(4, loadFailCount)
        }
        notifyQueries(0) { it("AdUnitData") }
    }

    fun deletePreviousData(midNightTimeStamp: Long) {
        // Only strictly older days are deleted. Passing today's midnight keeps today and any later
        // day.
        driver.execute(null, "DELETE FROM AdUnitData WHERE midNightTimeStamp < ?", 1) {
            bindLong(0, midNightTimeStamp)
        }
        notifyQueries(0) { it("AdUnitData") }
    }
}

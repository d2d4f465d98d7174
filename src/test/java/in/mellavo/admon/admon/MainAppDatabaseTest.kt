/*
 * Checks the SQLDelight queries of MainAppDatabase and the settings and truncate paths of
 * DataBaseHelper under Robolectric. The first test works on its own database over a file named
 * test.db; the other two go through DataBaseHelper's shared instance, which needs an activity set
 * on AdmonMediationSettings for its writes.
 */
package `in`.mellavo.admon.admon

import android.app.Activity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.createDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainAppDatabaseTest {
    private val database = MainAppDatabase(
        AndroidSqliteDriver(MainAppDatabase.Schema, RuntimeEnvironment.getApplication(), "test.db")
    )

    @Test
    fun historicalQueriesKeepDaysLifetimeAndLatestImpressions() {
        val impressions = database.aggregatedImpressionDataQueries
        // With no row yet the lifetime revenue reads as null, not zero.
        assertNull(impressions.getLifetime(1, 2, 0).executeAsOne().revenueSum)
        impressions.insertLifetime(0.5, 1, 0, 1, 2, 0)
        // Adds to the row inserted above: revenue 0.5 + 0.25 = 0.75 and impressions 1 + 1 = 2, as
        // the asserts below check.
        impressions.updateLifetime(0.25, 1, 1, 1, 2, 0)
        impressions.upsertData(86_400, 1, 2, 0, "IT0", 0.5, 1, 0)
        impressions.upsertData(86_400, 1, 2, 0, "IT0", 0.25, 1, 1)
        // Removes day rows before the two-day mark; the lifetime row is untouched, which is why it
        // still reads 0.75.
        impressions.deletePreviousData(2 * 86_400)
        val lifetime = impressions.getLifetime(1, 2, 0).executeAsOne()
        assertEquals(0.75, lifetime.revenueSum!!, 1e-9)
        assertEquals(2L, lifetime.countOfImpressions)
        // The only day row, at 86 400, went with the delete, so the last-days lookup finds none.
        assertEquals(0, impressions.getLatestNDaysData(1, 2, 0, 1, 10 * 86_400).executeAsList().size)

        val levels = database.impressionLevelDataQueries
        // Three rows with revenue 1, 2 and 3 at times 100, 101 and 102.
        listOf(1.0, 2.0, 3.0).forEachIndexed { i, revenue -> levels.insert(1, 2, 0, revenue, 100L + i, 1.0) }
        // Average of the latest two: (3 + 2) / 2 = 2.5.
        assertEquals(2.5, levels.getNImpressionRevenueAverage(1, 2, 0, 2).executeAsOne().average_revenue!!, 1e-9)
        // After the limit check only 3.0 and 2.0 remain, newest first, even when five are asked
        // for.
        levels.checkImpressionLimit(1, 2, 0)
        assertEquals(listOf(3.0, 2.0), levels.getNImpressionsOfType(1, 2, 0, 5).executeAsList().map { it.revenue })
        // Counts from 102 inclusive: only the row at 102.
        assertEquals(1L, levels.getImpsCountSinceTimeStamp(1, 2, 0, 102).executeAsOne())

        val game = database.aggregatedGameDataQueries
        game.insert(86_400, "main", 0, 0, 10)
        game.insert(86_400, "daily", 1, 30, 0)
        // Adds one puzzle and 20 to the daily row: count 1 + 1 = 2, clear time 30 + 20 = 50.
        game.incrementData(1, 20, 0, 86_400, "daily")
        val days = game.getLatestNDaysData(0, 2 * 86_400).executeAsList()
        // Both types on the same day come back as one row: count 0 + 2 = 2 and time 0 + 50 = 50.
        assertEquals(1, days.size)
        assertEquals(2L, days[0].puzzleCount)
        assertEquals(50L, days[0].puzzleClearTime)
        assertEquals(86_400L, game.getLastDauDayTimeStamp(2 * 86_400).executeAsOne().MAX)
    }

    @Test
    fun settingsReadBeforeTheActivityDoNotStopLaterWrites() {
        // A read before any activity is set gives null rather than failing, and must not stop the
        // write that follows.
        assertNull(DataBaseHelper.getFromSettings("early"))
        AdmonMediationSettings.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        DataBaseHelper.saveToSettings("early", "1")
        assertEquals("1", DataBaseHelper.getFromSettings("early"))
    }

    @Test
    fun rowsWrittenAfterATruncateStayInTheDatabaseFile() {
        // The helper stays open across this class's tests, on the file of the activity first set.
        AdmonMediationSettings.instance.activity
            ?: AdmonMediationSettings.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        val games = DataBaseHelper.instance.database.aggregatedGameDataQueries
        games.insert(86_400, "main", 0, 0, 10)
        // Truncating empties the tables, yet the helper keeps writing to the same file: a driver
        // opened anew from createDriver sees only the row written after it.
        DataBaseHelper.truncateDatabase()
        games.insert(2 * 86_400, "main", 0, 0, 20)
        val reopened = MainAppDatabase(createDriver()!!).aggregatedGameDataQueries
        assertEquals(listOf(2 * 86_400L), reopened.getLatestNDaysData(0, 3 * 86_400).executeAsList().map { it.midNightTimeStamp })
    }
}

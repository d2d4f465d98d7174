/*
 * Implements the generated database interface on top of one SqlDriver: the transacter and all four
 * query holders are built over the same driver, so a transaction started here covers statements
 * run through any of them. The nested Schema creates every table and index in their version-3
 * shape for a fresh database. migrate moves an older database forward and can run caller callbacks
 * between version steps. The two extension functions on the interface's KClass are the entry
 * points that return this schema and new instances.
 */
package `in`.mellavo.admon.admon

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import `in`.mellavo.admon.MainAppDatabase
import queries.AggregatedAdUnitDataQueries
import queries.AggregatedGameDataQueries
import queries.AggregatedImpressionDataQueries
import queries.ImpressionLevelDataQueries
import kotlin.reflect.KClass

internal class MainAppDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), MainAppDatabase {
  override val aggregatedAdUnitDataQueries: AggregatedAdUnitDataQueries = AggregatedAdUnitDataQueries(driver)

  override val aggregatedGameDataQueries: AggregatedGameDataQueries = AggregatedGameDataQueries(driver)

  override val aggregatedImpressionDataQueries: AggregatedImpressionDataQueries =
      AggregatedImpressionDataQueries(driver)

  override val impressionLevelDataQueries: ImpressionLevelDataQueries = ImpressionLevelDataQueries(driver)

  /**
   * create builds the current shape directly, so a fresh database never goes through
   * migrateInternal.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 3

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE AdUnitData (
          |    adUnitName TEXT NOT NULL,
          |    midNightTimeStamp INTEGER NOT NULL,
          |    requestCount INTEGER NOT NULL,
          |    loadCount INTEGER NOT NULL,
          |    loadFailCount INTEGER NOT NULL,
          |    PRIMARY KEY (adUnitName, midNightTimeStamp)
          |)
          """.trimMargin(), 0)
      // puzzleType defaults to the empty string, so the composite key still has a value for rows
      // inserted without that column; the version-1 migration fills older rows the same way.
      driver.execute(null, """
          |CREATE TABLE AggregatedGameData (
          |    midNightTimeStamp INTEGER NOT NULL,
          |    puzzleType TEXT NOT NULL DEFAULT '',
          |    puzzleCount INTEGER NOT NULL,
          |    puzzleClearTime INTEGER NOT NULL,
          |    walletBalance INTEGER NOT NULL,
          |    PRIMARY KEY (midNightTimeStamp, puzzleType)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE AggregatedImpressionData (
          |    midNightTimeStamp INTEGER NOT NULL,
          |    adType INTEGER NOT NULL,
          |    gamePlacement INTEGER NOT NULL,
          |    mediationSource INTEGER NOT NULL,
          |    adUnitName TEXT NOT NULL,
          |    revenueSum REAL NOT NULL,
          |    countOfImpressions INTEGER NOT NULL,
          |    clicks INTEGER NOT NULL,
          |    PRIMARY KEY (midNightTimeStamp, adType, gamePlacement, mediationSource, adUnitName)
          |)
          """.trimMargin(), 0)
      // WITHOUT ROWID stores rows ordered by the primary key (timeStamp, adType). timeStamp
      // defaults to the current Unix time in whole seconds, so two default-stamped inserts of the
      // same adType within one second share a key.
      driver.execute(null, """
          |CREATE TABLE ImpressionLevelData (
          |    adType INTEGER NOT NULL,
          |    gamePlacement INTEGER NOT NULL,
          |    mediationSource INTEGER NOT NULL,
          |    revenue REAL NOT NULL,
          |    timeStamp INTEGER NOT NULL DEFAULT (strftime('%s', 'now')),
          |    multiplier REAL NOT NULL DEFAULT 1.0,
          |    PRIMARY KEY(timeStamp, adType)
          |) WITHOUT ROWID
          """.trimMargin(), 0)
      // The descending indexes let SQLite walk these tables newest-first by their time column
      // without scanning every row.
      driver.execute(null,
          "CREATE INDEX AggregatedImpressionData_midNightTimeStamp_idx ON AggregatedImpressionData (midNightTimeStamp DESC)",
          0)
      driver.execute(null, "CREATE INDEX ImpressionLevelData_timeStamp_idx ON ImpressionLevelData (timeStamp DESC)", 0)
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // lastVersion records how far the schema has moved. Each callback whose afterVersion lies in
      // [oldVersion, newVersion) runs as soon as the database reaches afterVersion + 1. Example:
      // old 1, new 3, one callback at afterVersion 1: migrateInternal(1, 2) runs, then the
      // callback, then lastVersion becomes 2.
      var lastVersion = oldVersion
      callbacks.filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Covers the steps no callback reached; in the example above this runs migrateInternal(2,
      // 3). With no callbacks it is a single migrateInternal(oldVersion, newVersion).
      if (lastVersion < newVersion) migrateInternal(driver, lastVersion, newVersion)
      return QueryResult.Unit
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // The test matches any range that crosses version 1, whether 1 to 2 or 1 to 3. migrate
      // passes consecutive, non-overlapping ranges, so this step runs once per upgrade. ALTER
      // TABLE cannot change a primary key, so AggregatedGameData is rebuilt: copy into a table
      // keyed with puzzleType, drop the old table, rename.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
            |CREATE TABLE AggregatedGameData_new (
            |    midNightTimeStamp INTEGER NOT NULL,
            |    puzzleType TEXT NOT NULL DEFAULT '',
            |    puzzleCount INTEGER NOT NULL,
            |    puzzleClearTime INTEGER NOT NULL,
            |    walletBalance INTEGER NOT NULL,
            |    PRIMARY KEY (midNightTimeStamp, puzzleType)
            |)
            """.trimMargin(), 0)
        // Old rows get the same puzzleType value the column defaults to. Each day then keeps the
        // single row it had, so the new key stays unique.
        driver.execute(null, """
            |INSERT INTO AggregatedGameData_new (midNightTimeStamp, puzzleType, puzzleCount, puzzleClearTime, walletBalance)
            |SELECT midNightTimeStamp, '', puzzleCount, puzzleClearTime, walletBalance FROM AggregatedGameData
            """.trimMargin(), 0)
        driver.execute(null, "DROP TABLE AggregatedGameData", 0)
        driver.execute(null, "ALTER TABLE AggregatedGameData_new RENAME TO AggregatedGameData", 0)
        // Existing impression rows take multiplier 1.0 from the default, matching what create
        // gives new rows.
        driver.execute(null, "ALTER TABLE ImpressionLevelData ADD COLUMN multiplier REAL NOT NULL DEFAULT 1.0", 0)
      }
      return QueryResult.Unit
    }
  }
}

/**
 * Returns the shared Schema object, so every caller sees the same version and migration path.
 */
public fun KClass<MainAppDatabase>.getSchema(): SqlSchema<QueryResult.Value<Unit>> = MainAppDatabaseImpl.Schema

public fun KClass<MainAppDatabase>.newInstance(driver: SqlDriver): MainAppDatabase =
    MainAppDatabaseImpl(driver)

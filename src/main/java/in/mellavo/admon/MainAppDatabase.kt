/*
 * The historical-client database: four query holders over one driver, built by
 * admon.MainAppDatabaseImpl, whose Schema creates and migrates the tables.
 */
package `in`.mellavo.admon

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import `in`.mellavo.admon.admon.getSchema
import `in`.mellavo.admon.admon.newInstance
import queries.AggregatedAdUnitDataQueries
import queries.AggregatedGameDataQueries
import queries.AggregatedImpressionDataQueries
import queries.ImpressionLevelDataQueries

/**
 * Transacter lets callers run writes from the four query holders in one transaction over the
 * shared driver.
 */
interface MainAppDatabase : Transacter {
    val aggregatedAdUnitDataQueries: AggregatedAdUnitDataQueries

    val aggregatedGameDataQueries: AggregatedGameDataQueries

    val aggregatedImpressionDataQueries: AggregatedImpressionDataQueries

    val impressionLevelDataQueries: ImpressionLevelDataQueries

    companion object {
        /**
         * A getter, so each read calls getSchema again. Hand the schema to the driver so the
         * tables exist before any query runs.
         */
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = MainAppDatabase::class.getSchema()

        /**
         * Lets callers write MainAppDatabase(driver) like a constructor; newInstance builds the
         * implementation over that driver.
         */
        operator fun invoke(driver: SqlDriver): MainAppDatabase = MainAppDatabase::class.newInstance(driver)
    }
}

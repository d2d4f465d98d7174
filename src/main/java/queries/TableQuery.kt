/*
 * A query over one table with bound parameters: listeners are registered on that table, and each
 * run reads the rows through the driver with the given binder.
 */
package queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

internal class TableQuery<out T : Any>(
    private val driver: SqlDriver,
    private val table: String,
    private val sql: String,
    private val parameters: Int,
    private val binders: SqlPreparedStatement.() -> Unit,
    mapper: (SqlCursor) -> T,
) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
        driver.addListener(table, listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
        driver.removeListener(table, listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, sql, mapper, parameters, binders)
}

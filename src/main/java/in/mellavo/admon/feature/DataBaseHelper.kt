/*
 * Holds a single lazily built owner of the app's SQL database and its key-value settings, plus
 * static file and settings helpers that log and swallow exceptions. Construction creates the
 * settings first, because the one-time column migration reads and writes flags in them. It then
 * opens the driver, wraps it in MainAppDatabase and runs the migration. isInitialized becomes true
 * only when both lateinit fields were assigned, and the settings helpers check it first.
 */
package `in`.mellavo.admon.feature

import app.cash.sqldelight.db.SqlDriver

import com.russhwolf.settings.Settings as PrimitiveSettings

import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.Logger
import kotlin.jvm.Synchronized

internal class DataBaseHelper {
    /**
     * Assigned only when createDriver returns a driver, so reading it earlier throws and callers
     * should check isInitialized first.
     */
    lateinit var database: MainAppDatabase
    lateinit var primitiveSettings: PrimitiveSettings
    private var driver: SqlDriver? = null
    var isInitialized = false

    companion object {
        private var cachedInstance: DataBaseHelper? = null

        /**
         * Built on first access, and built again on a later access while the previous build did
         * not initialize, so the caller that builds it runs the whole init block, including any
         * migration.
         */
        val instance: DataBaseHelper
            @Synchronized get() {
                cachedInstance?.let { if (it.isInitialized) return it }
                cachedInstance?.driver?.close()
                return DataBaseHelper().also { cachedInstance = it }
            }

        /**
         * Returns false instead of throwing when the write fails or no activity exists.
         */
        fun saveToFile(fileName: String, content: String): Boolean {
            return try {
                saveToFileNative(fileName, content)
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: saveToFile: Exception: fileName:$fileName, Exception: $e", e)
                false
            }
        }

        fun getFromFile(fileName: String): String? {
            return try {
                getFromFileNative(fileName)
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: getFromFile: Exception: fileName:$fileName, Exception: $e", e)
                null
            }
        }

        fun saveToSettings(store: String, value: String) {
            try {
                val dbHelper = instance
                // Quietly drops the write when init did not complete.
                if (!dbHelper.isInitialized) return
                dbHelper.primitiveSettings.putString(store, value)
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: saveToSettings: Exception: store:$store, data:$value", e)
            }
        }

        fun getFromSettings(store: String): String? {
            return try {
                val dbHelper = instance
                // A null result means either the key is missing or the helper is not initialized,
                // and callers cannot tell these apart.
                if (!dbHelper.isInitialized) return null
                dbHelper.primitiveSettings.getStringOrNull(store)
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: getFromSettings: Exception: store:$store", e)
                null
            }
        }

        /**
         * Empties the local database: through the open driver when there is one, so that later
         * writes still reach the file; else by deleting the file.
         */
        fun truncateDatabase() {
            val driver = cachedInstance?.driver ?: return truncateDatabaseNative()
            listOf("AdUnitData", "AggregatedGameData", "AggregatedImpressionData", "ImpressionLevelData")
                .forEach { driver.execute(null, "DELETE FROM $it", 0) }
        }
    }

    init {
        try {
            // Initialize settings first
            createSettings()?.let { primitiveSettings = it }

            // Then initialize database
            driver = createDriver()
            driver?.let { sqlDriver ->
                database = MainAppDatabase(sqlDriver)
                // A failed migration is only logged here, so the database stays assigned and the
                // helper can still count as initialized.
                try {
                    runMigrationFixes(sqlDriver)
                } catch (e: Exception) {
                    Logger.e(
                        "Feature:",
                        "HistoricalClient: DataBaseHelper failed to run Migration Fix",
                        e
                    )
                }
            }

            // Mark as initialized only if both succeed
            val settingsOk = ::primitiveSettings.isInitialized
            val dbOk = ::database.isInitialized

            if (settingsOk && dbOk) {
                isInitialized = true
            } else {
                Logger.e("Feature:", "HistoricalClient: DataBaseHelper partially initialized - settings:$settingsOk database:$dbOk")
            }

        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: DataBaseHelper initialization", e)
        }
    }

    private fun runMigrationFixes(driver: SqlDriver) {
        // Once the migration_column_addition flag is true, the check never runs again, and without
        // settings the whole method does nothing.
        if (::primitiveSettings.isInitialized &&
            (primitiveSettings.getBooleanOrNull("migration_column_addition") ?: false)
        ) {
            return
        }

        // Check if database already exists by checking for a key that should always be present
        // If it exists, we're upgrading. If not, it's a fresh install.
        if (::primitiveSettings.isInitialized) {
            // A missing LAST_DAU_MIDNIGHT_TIME_STORE value is taken to mean no earlier install
            // wrote data, so the current schema is assumed.
            val existingDbMarker = primitiveSettings.getStringOrNull("LAST_DAU_MIDNIGHT_TIME_STORE")
            if (existingDbMarker == null) {
                // Fresh install - schema already has multiplier column, no migration needed
                Logger.d("Feature:", "DataBaseHelper: Fresh install detected, skipping migration (schema already has column)")
                primitiveSettings.putBoolean("migration_column_addition", true)
                return
            }

            // Upgrade from old version - add the multiplier column
            try {
                val alterQuery = "ALTER TABLE ImpressionLevelData ADD COLUMN multiplier REAL NOT NULL DEFAULT 1.0"
                // Runs with no identifier and zero bound parameters, and if the column already
                // exists the statement throws and the catch logs it.
                driver.execute(null, alterQuery, 0)
                Logger.d("Feature:", "DataBaseHelper: Added missing multiplier column")
            } catch (e: Exception) {
                Logger.d("Feature:", "DataBaseHelper: column already exists")
            }

            // Set whether the ALTER succeeded or threw, so the upgrade is attempted at most once
            // per settings store.
            primitiveSettings.putBoolean("migration_column_addition", true)
        }
    }
}

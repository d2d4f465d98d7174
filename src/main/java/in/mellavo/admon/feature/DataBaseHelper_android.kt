/*
 * Android versions of the storage hooks. Each gets its context from
 * AdmonMediationSettings.instance.activity and returns null, false or nothing when that activity
 * is absent.
 */
package `in`.mellavo.admon.feature

import app.cash.sqldelight.db.SqlDriver

import com.russhwolf.settings.Settings as PrimitiveSettings
import com.russhwolf.settings.SharedPreferencesSettings

import android.content.Context

import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.MainAppDatabase

import java.io.File

fun createDriver(): SqlDriver? {
    val activity = AdmonMediationSettings.instance.activity ?: return null
    // Uses the same file name that truncateDatabaseNative deletes.
    return AndroidSqliteDriver(MainAppDatabase.Schema, activity, "admonData.db")
}

fun createSettings(): PrimitiveSettings? {
    val activity = AdmonMediationSettings.instance.activity ?: return null
    val context = activity
    // A private preferences file named admon, which DataBaseHelper reads and writes through the
    // settings wrapper.
    val prefs = context.getSharedPreferences("admon", Context.MODE_PRIVATE)
    return SharedPreferencesSettings(prefs)
}

fun saveToFileNative(fileName: String, content: String): Boolean {
    return try {
        val context = AdmonMediationSettings.instance.activity ?: return false
        val file = File(context.filesDir, fileName)
        // Overwrites any existing file with that name in the app's internal files directory.
        file.writeText(content)
        true
    } catch (_: Exception) {
        false
    }
}

fun getFromFileNative(fileName: String): String? {
    return try {
        val context = AdmonMediationSettings.instance.activity ?: return null
        val file = File(context.filesDir, fileName)
        // A missing file and a read error both give null.
        if (file.exists()) file.readText() else null
    } catch (_: Exception) {
        null
    }
}

fun truncateDatabaseNative() {
    val context = AdmonMediationSettings.instance.activity ?: return
    context.deleteDatabase("admonData.db")
}

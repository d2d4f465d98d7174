/*
 * Android file access for UtilPlatform. Relative names are kept in the app's internal files
 * directory (the activity's filesDir); a file that is missing or cannot be read gives "".
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediationSettings
import java.io.File

object AndroidFileManager {

    private fun fileFor(name: String): File {
        val file = File(name)
        if (file.isAbsolute) return file
        val activity = AdmonMediationSettings.instance.activity!!
        return File(activity.filesDir, name)
    }

    fun readFile(source: String): String {
        return try {
            val file = fileFor(source)
            if (file.exists()) file.readText() else ""
        } catch (e: Exception) {
            ""
        }
    }

    fun writeFile(destination: String, content: String) {
        val file = fileFor(destination)
        file.parentFile?.mkdirs()
        file.writeText(content)
    }
}

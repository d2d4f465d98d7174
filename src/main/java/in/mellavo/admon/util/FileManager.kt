/*
 * Passes file reads and writes straight to the platform layer held by AdmonMediation.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation

object FileManager {
    fun readFile(source: String): String {
        return AdmonMediation.instance.utilPlatform.readFile(source)
    }

    fun writeFile(destination: String, content: String) {
        AdmonMediation.instance.utilPlatform.writeFile(destination, content)
    }
}

/*
 * Writes info and error messages to the Android log under the tag CruxSdk.
 */
package co.mellavo.crux_sdk_android.utils

import android.util.Log

public class UtilLogger {
    fun info(message: String) {
        Log.i("CruxSdk", message)
    }

    fun error(message: String) {
        Log.e("CruxSdk", message)
    }
}

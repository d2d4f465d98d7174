/*
 * Sends messages to the platform logger held by the AdmonMediation singleton, each prefixed with
 * "Admon:", a level marker and a filter string chosen by the caller. Messages with the DEBUGGING
 * filter are dropped unless the config reports test mode. Error calls also pass an exception to
 * the config's exception logger. Every call goes through AdmonMediation.instance, so logging
 * relies on that instance, its config and its utilPlatform.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonConfig
import `in`.mellavo.admon.AdmonMediation

object Logger {

    private const val TAG = "Admon"

    /**
     * Filters are placed word for word after the level marker, so w(HEALTH_FEATURE, "x") logs
     * "Admon: WARN: Health: Feature: x".
     */
    const val ADMON_MEDIATION = "AdmonMediation:"
    const val MULTI_MEDIATION = "MultiMediation:"
    const val TRACKING = "Tracking:"
    const val AUDIO = "Audio:"
    const val POSTBID = "PostBid:"
    const val CONFIG = "Config:"
    const val DEBUGGING = "Debug:"
    const val MEDIATION = "Mediation:"
    const val UTIL = "Util:"

    const val FEATURE = "Feature:"
    const val AUDIO_FEATURE = "Audio: Feature:"

    const val DATA = "Data:"

    const val HEALTH_FEATURE = "Health: Feature:"
    const val HEALTH_CONFIG = "Health: Config:"
    const val HEALTH_MEDIATION = "Health: Mediation:"

    const val MAX = "Mediation: Max:"
    const val MAX_FEATURE = "Mediation: Max: Feature:"

    /**
     * The host config, or null before initialize assigns it (nothing is passed to the host's
     * exception logger then).
     */
    private fun config(): AdmonConfig? =
        AdmonMediation.instance.let { if (it.hasAdmonConfig) it.admonConfig else null }

    enum class LogLevel {
        DEBUG, WARN, ERROR
    }

    fun e(filter: String, message: String) {
        // The match is plain string equality, so any filter equal to "Debug:" is dropped outside
        // test mode, even if it is not this constant.
        if (filter == DEBUGGING && !(config()?.testMode() ?: false)) {
            return
        }
        AdmonMediation.instance.utilPlatform.log(LogLevel.ERROR, TAG, "Admon: ERR: $filter $message")
        // A new Exception is built from the message so the exception logger always receives a
        // throwable. Its stack trace begins inside this method.
        val e = Exception(message)
        config()?.logException(e)
    }

    fun e(filter: String, message: String, exception: Exception) {
        if (filter == DEBUGGING && !(config()?.testMode() ?: false)) {
            return
        }
        AdmonMediation.instance.utilPlatform.log(LogLevel.ERROR, TAG, "Admon: ERR: $filter $message. Reason - ${exception.message}")
        config()?.logException(exception)
    }

    fun d(filter: String, message: String) {
        if (filter == DEBUGGING && !(config()?.testMode() ?: false)) {
            return
        }
        AdmonMediation.instance.utilPlatform.log(LogLevel.DEBUG, TAG, "Admon: $filter $message")
    }

    fun w(filter: String, message: String) {
        if (filter == DEBUGGING && !(config()?.testMode() ?: false)) {
            return
        }
        AdmonMediation.instance.utilPlatform.log(LogLevel.WARN, TAG, "Admon: WARN: $filter $message")
    }
}

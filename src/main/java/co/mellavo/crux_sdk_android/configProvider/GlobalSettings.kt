/*
 * Two string settings stored by initialiseSDKConfig and copied into the singleton's config.
 */
package co.mellavo.crux_sdk_android.configProvider

public data class GlobalSettings(
    var gid: String,
    var cli: String
)

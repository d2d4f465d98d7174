/*
 * Response model carrying a TC string together with its settings map.
 */
package co.mellavo.crux_sdk_android.compliance.models

class GetTCStringResponse(
    var ucSettings: MutableMap<String, String>,
    var tcString: String
)

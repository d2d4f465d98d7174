/*
 * Holds a TC string and settings plus a nullable user response, filled by the builder of the same
 * name.
 */
package co.mellavo.crux_sdk_android.compliance.models

class OnUserResponseResponse(
    var tcString: String,
    var ucSettings: MutableMap<String, String>,
    var response: ComplianceUserResponse?
)

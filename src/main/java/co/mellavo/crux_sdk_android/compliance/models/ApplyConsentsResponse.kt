/*
 * Holds the result of applying consents: a TC string, a settings map and a list of consents.
 */
package co.mellavo.crux_sdk_android.compliance.models

data class ApplyConsentsResponse(
    var tcString: String,
    var ucSettings: MutableMap<String, String>,
    var consents: MutableList<ComplianceConsents>
)

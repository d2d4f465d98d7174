/*
 * Holds a consent list, a controller id and an interaction name taken from one library response.
 */
package co.mellavo.crux_sdk_android.compliance.models

class ComplianceUserResponse (
   val consents: MutableList<ComplianceConsents>,
   val controllerId: String,
   val userInteraction: String)

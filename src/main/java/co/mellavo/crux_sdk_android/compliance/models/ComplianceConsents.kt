/*
 * Plain mutable record for one service's consent, filled positionally by the builders in
 * ComplianceModels.
 */
package co.mellavo.crux_sdk_android.compliance.models

class ComplianceConsents(
   var  dataProcessor: String,
   var isEssential: Boolean,
   var status: Boolean,
   var templateId: String,
   var  version: String
)

package co.mellavo.crux_sdk_android.compliance.models

/**
 * ucSettings is the caller's map itself, not a snapshot.
 */
class InitialiseCompleteResponse(
    var ucSettings: MutableMap<String, String>,
    // value to indicate success/failure of initialisation.
    var status: Boolean,
    // value to indicate whether to show user the consent dialog.
    var shouldCollectConsent: Boolean
)

/*
 * UID integration: fetches an identity token for the user's email through the feature platform and
 * hands it to the ad networks (AppLovin, InMobi, MobileFuse; Odeeo reads it through getUidToken).
 * initialize starts the identity client; once it reports onInitialized, the advertising token is
 * fetched; onAdvertisingTokenSuccess passes it to the networks. Each outcome is tracked.
 */
package `in`.mellavo.admon.feature.uidIntegration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.FeatureConstants
import `in`.mellavo.admon.util.Logger

class UIDIntegration {

    var isInitialized = false
        private set
    var isProcessComplete = false
        private set

    private val featurePlatform
        get() = AdmonMediation.instance.featureController.featurePlatform

    private fun track(event: String, detail: String) {
        AdmonMediation.instance.mediation.trackAd("uid", event, AdmonMediation.instance.applicationData.screen, detail, "", "")
    }

    fun initialize() {
        Logger.d("Feature:", "UIDIntegration: initialize")
        try {
            featurePlatform.initializeUID()
        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: could not initialize the identity client", e)
            track("init_fail", e.toString())
        }
    }

    fun onInitialized() {
        isInitialized = true
        featurePlatform.updateUIDAdvertisingToken()
    }

    fun onGenerateIdentitySuccess(identityStatus: String) {
        track("generate_success", identityStatus)
    }

    fun onGenerateIdentityFailure(error: String) {
        track("generate_fail", error)
    }

    fun onAdvertisingTokenSuccess() {
        track("token_success", "")
        setUidTokenToNetworks()
    }

    fun onAdvertisingTokenFailure() {
        track("token_fail", "")
    }

    fun onProcessComplete() {
        isProcessComplete = true
        Logger.d("Feature:", "UIDIntegration: process complete, token present: ${featurePlatform.getUIDToken() != null}")
    }

    /**
     * Hands the current token to each network; nothing is sent while no token exists.
     */
    fun setUidTokenToNetworks() {
        if (featurePlatform.getUIDToken() == null) return
        try {
            featurePlatform.setUIDTokenAppLovin()
            featurePlatform.setUIDTokenInMobi()
            featurePlatform.setUIDTokenMobileFuse()
        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: could not set the token to networks", e)
        }
    }

    /**
     * The token for the network with this notation (FeatureConstants.AD_UID_*_NOTATION), or null.
     */
    fun getUidToken(networkNotation: String): String? {
        return when (networkNotation) {
            FeatureConstants.AD_UID_APPLOVIN_NOTATION, FeatureConstants.AD_UID_INMOBI_NOTATION,
            FeatureConstants.AD_UID_MOBILEFUSE_NOTATION, FeatureConstants.AD_UID_ODEEO_NOTATION -> featurePlatform.getUIDToken()
            else -> null
        }
    }
}

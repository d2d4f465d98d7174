/*
 * Gets an ad-targeting identity token from a normalized, SHA-256 hashed user email and passes it
 * to the AppLovin, InMobi and MobileFuse SDKs. initialize must run first. It loads the email and
 * either the staging or the production config, then starts IdentityClient. updateAdvertisingToken
 * then reuses a saved token or asks IdentityClient to generate a new one, reports each outcome to
 * uidIntegration and ends with onProcessComplete.
 */
package `in`.mellavo.admon.feature

import uid.identity.IdentityClient

import com.applovin.sdk.AppLovinSdk
import com.inmobi.sdk.InMobiSdk
import com.mobilefuse.sdk.MobileFuseTargetingData

import uid.identity.IdentityRequest

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.constants.FeatureConstants
import `in`.mellavo.admon.feature.uidIntegration.UIDIntegration
import `in`.mellavo.admon.util.Logger

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import android.util.Base64

import org.json.JSONObject

object AndroidUIDIntegration {

    /**
     * Overwritten in place: it holds the raw email after initialize, then the normalized and
     * Base64 SHA-256 hashed value after processUserEmail, or an empty string if hashing threw.
     */
    private var userEmail: String = ""
    private var uidConfig: Map<String, String>? = null
    /**
     * Stays null until setAdvertisingToken runs, so the setToken methods pass null to the SDKs
     * before then.
     */
    private var uidToken: String? = null

    private fun checkIdentityStatus() {
        try {
            val identityStatus = IdentityClient.instance.getCurrentIdentityStatus().toString()

            // The status is matched by its string form, and an opted-out user ends the process
            // without any identity request.
            if (identityStatus == "OPT_OUT") {
                AdmonMediation.instance.featureController.uidIntegration?.onProcessComplete()
                return
            }

            // The result arrives in the callback, so this method returns before any outcome is
            // known. The catch below only covers exceptions thrown while starting the request,
            // such as a missing config key.
            IdentityClient.instance.generateIdentity(
                identityRequest = IdentityRequest.Email(userEmail),
                subscriptionId = uidConfig!!["subscriptionId"]!!,
                publicKey = uidConfig!!["publicKey"]!!
            ) { result ->
                when (result) {
                    is IdentityClient.Result.Success -> {
                        AdmonMediation.instance.featureController.uidIntegration?.onGenerateIdentitySuccess(identityStatus)

                        val advertisingToken = IdentityClient.instance.getAdvertisingToken()
                        if (advertisingToken != null) {
                            setAdvertisingToken(advertisingToken)
                        } else {
                            AdmonMediation.instance.featureController.uidIntegration?.onAdvertisingTokenFailure()
                        }
                    }

                    is IdentityClient.Result.Failure -> {
                        AdmonMediation.instance.featureController.uidIntegration?.onGenerateIdentityFailure(
                            result.ex.toString()
                        )
                    }
                }
                // Runs after both Success and Failure, so every completed request reports
                // onProcessComplete once.
                AdmonMediation.instance.featureController.uidIntegration?.onProcessComplete()
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: Exception in generating identity", e)
        }
    }

    /**
     * A SHA-256 digest is 32 bytes, so the padded Base64 result is always 44 characters. An
     * exception leaves userEmail empty, which updateAdvertisingToken treats as having no email.
     */
    private fun getSha256HashedEncodedEmail() {
        userEmail = if (userEmail.isEmpty()) "" else try {
            val bytes = MessageDigest
                .getInstance("SHA-256")
                .digest(userEmail.toByteArray(StandardCharsets.UTF_8))
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: Could not assign UID token", e)
            ""
        }
    }

    private fun normalizeUserEmail() {
        userEmail = userEmail.trim().lowercase()
        if (userEmail.endsWith("@gmail.com")) {
            userEmail = userEmail.substring(0, userEmail.length - "@gmail.com".length)
            var value = userEmail.replace(".", "")
            val plusIndex = value.indexOf("+")
            if (plusIndex != -1) {
                value = value.substring(0, plusIndex)
            }
            userEmail = "$value@gmail.com"
        }
    }

    /**
     * Normalizing must come before hashing, and both overwrite userEmail, so the caller reloads the
     * raw email first.
     */
    private fun processUserEmail() {
        normalizeUserEmail()
        Logger.d("Feature:", "UIDIntegration: Normalized user email is $userEmail")
        getSha256HashedEncodedEmail()
        Logger.d("Feature:", "UIDIntegration: Final encoded email is $userEmail")
    }

    private fun setAdvertisingToken(token: String) {
        // Stored before the try, so getToken returns the new token even if reapplying the identity
        // throws and onAdvertisingTokenSuccess is skipped.
        uidToken = token

        try {
            val currentIdentity = IdentityClient.instance.getCurrentIdentity()
            if (currentIdentity != null) {
                IdentityClient.instance.setIdentity(currentIdentity)
            }
            AdmonMediation.instance.featureController.uidIntegration?.onAdvertisingTokenSuccess()
        } catch (e: Exception) {
            Logger.e("Feature:", "UIDIntegration: Could not assign UID token", e)
        }
    }

    fun getToken(): String? = uidToken

    fun initialize() {
        userEmail = AdmonMediation.instance.admonConfig.userEmail()
        uidConfig = if (AdmonMediation.instance.admonConfig.testMode()) {
            FeatureConstants.INSTANCE.getAD_UID_STAGING_CONFIG()
        } else {
            FeatureConstants.INSTANCE.getAD_UID_PROD_CONFIG()
        }

        // Requires AdmonMediationSettings.instance.activity to be set, and a missing url key falls
        // back to an empty base URL.
        IdentityClient.init(
            context = AdmonMediationSettings.instance.activity!!,
            baseUrl = uidConfig?.get("url") ?: ""
        )
        IdentityClient.instance.setOnInitialized {
            AdmonMediation.instance.featureController.uidIntegration?.onInitialized()
        }
    }

    fun setTokenAppLovin() {
        AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity!!).settings
            .setExtraParameter("uid2_token", uidToken)
    }

    fun setTokenInMobi() {
        val eidJsonObject = JSONObject()
        eidJsonObject.put("uidapi.com", uidToken)
        InMobiSdk.setPublisherProvidedUnifiedId(eidJsonObject)
    }

    fun setTokenMobileFuse() {
        MobileFuseTargetingData.setExtendedUserId("uidapi.com", uidToken)
    }

    fun updateAdvertisingToken() {
        val savedToken = IdentityClient.instance.getAdvertisingToken()

        // A non-empty token already held by IdentityClient skips email processing and identity
        // generation entirely.
        if (!savedToken.isNullOrEmpty()) {
            setAdvertisingToken(savedToken)
            AdmonMediation.instance.featureController.uidIntegration?.onProcessComplete()
            return
        }

        userEmail = AdmonMediation.instance.admonConfig.userEmail()
        processUserEmail()
        if (userEmail.isEmpty()) {
            AdmonMediation.instance.featureController.uidIntegration?.onProcessComplete()
            return
        }
        checkIdentityStatus()
    }
}

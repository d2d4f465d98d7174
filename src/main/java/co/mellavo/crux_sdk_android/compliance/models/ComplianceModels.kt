/*
 * Top-level builders, each named like a model class, turn Usercentrics library objects into these
 * SDK models. Each builder overloads its class's constructor by parameter type, so calls with
 * library types reach the builder and calls with model types reach the constructor. Consents are
 * copied field by field into new ComplianceConsents objects, and OnUserResponseResponse delegates
 * to ComplianceUserResponse.
 */
package co.mellavo.crux_sdk_android.compliance.models

import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.l0
import com.usercentrics.sdk.y0

fun ApplyConsentsResponse(
    tcString: String,
    ucSettings: MutableMap<String, String>,
    consents: MutableList<UsercentricsServiceConsent>
): ApplyConsentsResponse
{
    val mConsents: MutableList<ComplianceConsents> = ArrayList()
    for(consent in consents){
        mConsents.add(
            ComplianceConsents(
                consent.a(),
                consent.e(),
                consent.b(),
                consent.c(),
                consent.d()
            )
        )
    }
    // Named arguments with a ComplianceConsents list resolve to the data class constructor, not
    // back to this function.
    return  ApplyConsentsResponse(
       tcString =  tcString,
       ucSettings=  ucSettings,
       consents= mConsents
    )
}

/**
 * A null argument is accepted and gives an empty consent list with empty strings for controllerId
 * and userInteraction.
 */
fun ComplianceUserResponse(
   userResponse:  l0?
): ComplianceUserResponse
{
    val mConsents: MutableList<ComplianceConsents> = ArrayList()
    if (userResponse != null) {
        userResponse.a()?.forEach(){
            mConsents.add(
                ComplianceConsents(
                    it.a(),
                    it.e(),
                    it.b(),
                    it.c(),
                    it.d()
                )
            )
        }
    }
    val interaction = userResponse?.c()
    // Maps each known y0 value to its own name, and a null argument or any other value gives the
    // empty string.
    val userInteraction: String = if (interaction == y0.ACCEPT_ALL)
            "ACCEPT_ALL"
            else if (userResponse?.c() == y0.DENY_ALL )
            "DENY_ALL"
            else if (userResponse?.c() == y0.NO_INTERACTION)
            "NO_INTERACTION"
            else if(userResponse?.c()== y0.GRANULAR)
                "GRANULAR"
            else ""

    var controllerId = userResponse?.b()
    if(controllerId == null){
        controllerId = ""
    }
    return  ComplianceUserResponse(
        consents=  mConsents,
        controllerId =  controllerId,
        userInteraction =  userInteraction)
}

fun OnUserResponseResponse(
    tcString: String,
    ucSettings: MutableMap<String, String>,
    userResponse: l0?
): OnUserResponseResponse
{
    return OnUserResponseResponse(tcString,ucSettings,ComplianceUserResponse(userResponse));
}

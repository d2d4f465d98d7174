/*
 * Receives the end of the Google Mobile Ads start-up and reports it either to the multi-mediation
 * decision maker (AdMob as source 5) or to a post-bid network's callbacks (network key "am").
 */
package `in`.mellavo.admon.adSources.admob

import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.networks.NetworkCallbackInterface

class AdmobInitCallback private constructor(
    private val decisionMaker: MultiMediationDecisionMaker?,
    private val networkCallbacks: NetworkCallbackInterface?
) {
    constructor(decisionMaker: MultiMediationDecisionMaker) : this(decisionMaker, null)
    constructor(networkCallbacks: NetworkCallbackInterface) : this(null, networkCallbacks)

    fun onInitialized() {
        decisionMaker?.onMediationSdkInitialized(5)
        networkCallbacks?.onSdkInitialized("am")
    }
}

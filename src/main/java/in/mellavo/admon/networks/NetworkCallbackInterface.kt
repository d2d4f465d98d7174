/*
 * What a post-bid network adapter reports, by network placement id and request id; revenue is
 * per impression (USD).
 */
package `in`.mellavo.admon.networks

interface NetworkCallbackInterface {
    fun onSdkInitialized(networkKey: String)
    fun onAdLoaded(networkPlacement: String, revenue: Double, networkKey: String, creativeId: String?, networkName: String? = null)
    fun onAdLoadFailed(networkPlacement: String, networkKey: String, error: String, requestId: Int)
    fun onAdDisplayed(networkPlacement: String, revenue: Double, network: String, requestId: Int)
    fun onAdDisplayFailed(networkPlacement: String, requestId: Int, error: String)
    fun onAdHidden(networkPlacement: String, requestId: Int)
    fun onAdClicked(networkPlacement: String, requestId: Int)
    fun onUserRewarded(networkPlacement: String, requestId: Int)
}

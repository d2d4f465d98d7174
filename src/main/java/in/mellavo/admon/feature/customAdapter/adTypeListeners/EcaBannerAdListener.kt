/*
 * Forwards banner events from an ad network to whichever mediation host asked for the banner,
 * AppLovin MAX or Google AdMob. Because this is a single object, one getBannerAdListener overload
 * must be called before a load to pick the host. Each overload stores that host's callbacks and
 * clears the other host's, so events reach only the most recent requester. Load results go to the
 * MAX listener, or to the AdMob load callback and banner lambda. Display, click, expand, collapse
 * and hide events go to the MAX listener and to the AdMob banner callback set through
 * setAdmobBannerAdCallback.
 */
package `in`.mellavo.admon.feature.customAdapter.adTypeListeners

import android.os.Bundle
import android.view.View

import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback

import `in`.mellavo.admon.util.Logger

object EcaBannerAdListener : `in`.mellavo.admon.feature.customAdapter.interfaces.EcaBannerAdListener {

    @Volatile
    private var maxAdViewListener: MaxAdViewAdapterListener? = null
    /**
     * AdMob receives load failures through this callback. admobBannerCallback receives the loaded
     * view, and admobBannerAdCallback takes the event reports after the load.
     */
    private var admobLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>? = null
    private var admobBannerAdCallback: MediationBannerAdCallback? = null
    private var admobBannerCallback: ((Any?) -> Unit)? = null

    /**
     * Selects MAX mode. It stores the listener, where null silences all MAX forwarding, and clears
     * all three AdMob references so an earlier AdMob request no longer gets events.
     */
    @JvmStatic
    fun getBannerAdListener(maxAdViewListener: MaxAdViewAdapterListener?): EcaBannerAdListener {
        Logger.d("customAdapter: ", "ECA: Banner: getBannerAdListener for Max mediation")
        this.maxAdViewListener = maxAdViewListener
        admobLoadCallback = null
        admobBannerAdCallback = null
        admobBannerCallback = null
        return this
    }

    // region ad event callbacks
    override fun onAdViewAdClicked() {
        // A click is reported to AdMob as three calls in this order: reportAdClicked, onAdOpened,
        // onAdLeftApplication.
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdClicked")
        maxAdViewListener?.onAdViewAdClicked()
        admobBannerAdCallback?.reportAdClicked()
        admobBannerAdCallback?.onAdOpened()
        admobBannerAdCallback?.onAdLeftApplication()
    }

    fun onAdViewAdCollapsed() {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdCollapsed")
        maxAdViewListener?.onAdViewAdCollapsed()
        admobBannerAdCallback?.onAdClosed()
    }

    /**
     * This will be called when an ad fails to be shown for display.
     * @param errorCode Ad display failure error code.
     */
    override fun onAdViewAdDisplayFailed(errorCode: Int) {
        // Display failures reach only MAX, and nothing is sent to AdMob here. The int code is
        // wrapped in MaxAdapterError unchanged.
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdDisplayFailed with errorCode: $errorCode")
        maxAdViewListener?.onAdViewAdDisplayFailed(MaxAdapterError(errorCode))
    }

    /**
     * This method will be called when an ad is displayed.
     */
    override fun onAdViewAdDisplayed() {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdDisplayed")
        maxAdViewListener?.onAdViewAdDisplayed()
        admobBannerAdCallback?.reportAdImpression()
    }

    fun onAdViewAdExpanded() {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdExpanded")
        maxAdViewListener?.onAdViewAdExpanded()
        admobBannerAdCallback?.onAdOpened()
    }

    /**
     * This method will be called when an ad is no longer displayed.
     */
    override fun onAdViewAdHidden() {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdHidden")
        maxAdViewListener?.onAdViewAdHidden()
        admobBannerAdCallback?.onAdClosed()
    }

    /**
     * This method will be called when an ad fails to be shown for display.
     * @param errorCode Ad display failure error code.
     * @param extraInfo Any adapter-specific information to pass back to the SDK.
     */
    fun onAdViewAdDisplayFailed(errorCode: Int, extraInfo: Bundle?) {
        // All the Bundle overloads follow one rule: a null bundle falls back to the MAX call
        // without extra info. The AdMob side gets the same call as in the matching no-bundle
        // version.
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdDisplayFailed with errorCode: $errorCode and bundle")
        if (extraInfo != null)
            maxAdViewListener?.onAdViewAdDisplayFailed(MaxAdapterError(errorCode), extraInfo)
        else
            maxAdViewListener?.onAdViewAdDisplayFailed(MaxAdapterError(errorCode))
    }

    /**
     * This method will be called when an ad has been collapsed from an expanded state.
     * @param extraInfo Any adapter-specific information to pass back to the SDK.
     */
    fun onAdViewAdCollapsed(extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdCollapsed with bundle")
        if (extraInfo != null)
            maxAdViewListener?.onAdViewAdCollapsed(extraInfo)
        else
            maxAdViewListener?.onAdViewAdCollapsed()
        admobBannerAdCallback?.onAdClosed()
    }

    /**
     * This method will be called when an ad is displayed.
     * @param extraInfo Any adapter-specific information to pass back to the SDK.
     */
    fun onAdViewAdDisplayed(extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdDisplayed with bundle")
        if (extraInfo != null)
            maxAdViewListener?.onAdViewAdDisplayed(extraInfo)
        else
            maxAdViewListener?.onAdViewAdDisplayed()
        admobBannerAdCallback?.reportAdImpression()
    }

    /**
     * This method will be called when an ad has been expanded.
     * @param extraInfo Any adapter-specific information to pass back to the SDK.
     */
    fun onAdViewAdExpanded(extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdExpanded with bundle")
        if (extraInfo != null)
            maxAdViewListener?.onAdViewAdExpanded(extraInfo)
        else
            maxAdViewListener?.onAdViewAdExpanded()
        admobBannerAdCallback?.onAdOpened()
    }

    /**
     * This method will be called when an ad is no longer displayed.
     * @param extraInfo Any adapter-specific information to pass back to the SDK.
     */
    fun onAdViewAdHidden(extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdHidden with bundle")
        if (extraInfo != null)
            maxAdViewListener?.onAdViewAdHidden(extraInfo)
        else
            maxAdViewListener?.onAdViewAdHidden()
        admobBannerAdCallback?.onAdClosed()
    }

    /**
     * This method will be called when an ad is clicked.
     * @param extraInfo Any adapter-specific information to pass back to the SDK.
     */
    fun onAdViewAdClicked(extraInfo: Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdClicked with bundle")
        if (extraInfo != null)
            maxAdViewListener?.onAdViewAdClicked(extraInfo)
        else
            maxAdViewListener?.onAdViewAdClicked()
        admobBannerAdCallback?.reportAdClicked()
        admobBannerAdCallback?.onAdOpened()
        admobBannerAdCallback?.onAdLeftApplication()
    }
    // endregion

    @JvmStatic
    fun getBannerAdListener(loadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>, admobCallback: (Any?) -> Unit): EcaBannerAdListener {
        // Selects AdMob mode. It stores the load callback and banner lambda and clears the MAX
        // listener, while admobBannerAdCallback keeps whatever it held until
        // setAdmobBannerAdCallback replaces it.
        Logger.d("customAdapter: ", "ECA: Banner: getBannerAdListener for AdMob mediation")
        admobLoadCallback = loadCallback
        admobBannerCallback = admobCallback
        maxAdViewListener = null
        return this
    }

    // region loading callbacks
    override fun onAdViewAdLoadFailed(errorCode: Int) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdLoadFailed with errorCode: $errorCode")
        maxAdViewListener?.onAdViewAdLoadFailed(MaxAdapterError(errorCode))
        // The failure code passes to AdMob unchanged, as an AdError with the domain ADMON.
        admobLoadCallback?.onFailure(com.google.android.gms.ads.AdError(errorCode, "Failed to load banner ad", "ADMON"))
    }

    /**
     * A load succeeds only for a non-null View. If the format map has entries, it is copied key by
     * key into a Bundle of strings for MAX; for example, a map of w to 320 becomes a Bundle whose
     * string w is 320. An empty or null map uses the MAX call without a bundle. AdMob gets the
     * view through the stored lambda rather than through the load callback.
     */
    override fun onAdViewAdLoaded(ad: Any?, supportedAdViewAdFormat: Map<String, String>?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdLoaded")
        if (ad != null && ad is View) {
            if (!supportedAdViewAdFormat.isNullOrEmpty()) {
                val bundle = Bundle()
                for ((key, value) in supportedAdViewAdFormat) {
                    bundle.putString(key, value)
                }
                maxAdViewListener?.onAdViewAdLoaded(ad, bundle)
            } else {
                maxAdViewListener?.onAdViewAdLoaded(ad)
            }
            admobBannerCallback?.invoke(ad)
        } else {
            // Anything that is null or not a View becomes a load failure with code -5001 for both
            // hosts.
            maxAdViewListener?.onAdViewAdLoadFailed(MaxAdapterError(-5001))
            admobLoadCallback?.onFailure(com.google.android.gms.ads.AdError(-5001, "Invalid view", "ADMON"))
        }
    }
    // endregion
    
    fun setAdmobBannerAdCallback(mediationBannerAdCallback: MediationBannerAdCallback?){
        // Until this is called with a non-null value, every admobBannerAdCallback call above is
        // skipped by the safe-call operator.
        admobBannerAdCallback = mediationBannerAdCallback
    }

}

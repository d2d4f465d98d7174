/*
 * Manages up to two AdView objects for one ad unit name inside a shared FrameLayout. The primary
 * view is the one shown. A secondary view is created when a different adUnitId must load while the
 * primary is on screen, and it takes the primary's place once it loads. View work is posted to the
 * activity's UI thread, and the isLoaded flag follows the load callbacks. A single AdListener and
 * a single revenue listener are created lazily, shared by both views, and report to the controller
 * under adUnitName.
 */
package `in`.mellavo.admon.adSources.admob.banners

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger

private const val TAG = "MultiMediation:"

class AdmobBannerModel constructor(
    private val bannerController: AdmobBannerController,
    private val adUnitName: String
) {
    /**
     * Set to 728 on tablets and 360 otherwise, then passed as the width for the anchored adaptive
     * size, so the view's height follows from this width.
     */
    private var bannerWidth = 360
    /**
     * Volatile because callbacks and callers read these references while UI-thread runnables
     * replace them.
     */
    @Volatile private var primaryAdView: AdView? = null
    @Volatile private var secondaryAdView: AdView? = null
    private var isLoaded = false
    private var bannerCallbacks: AdListener? = null
    private var revenueListener: OnPaidEventListener? = null

    init {
        // Initialize banner width based on device type
        bannerWidth = when {
            AndroidDeviceUtil.isTablet() -> 728
            else -> 360
        }
    }

    /**
     * Hides the view, drops its paid listener, pauses it, detaches it from its parent, then
     * destroys it. A null view is ignored.
     */
    private fun cleanupExistingAdView(adView: AdView?) {
        adView?.apply {
            visibility = View.GONE
            setOnPaidEventListener(null)
            pause()
            (parent as? ViewGroup)?.removeView(this)
            destroy()
            System.gc()
        }
    }

    private fun createAdView(
        context: Context,
        adUnitId: String,
        callbacks: AdListener
    ): AdView {
        return AdView(context).apply {
            setAdUnitId(adUnitId)
            setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, bannerWidth))
            adListener = callbacks
            visibility = View.GONE  // Start as hidden
        }
    }

    /**
     * Returns without creating anything when there is no activity or container. The matching
     * reference then keeps its old value, which stays null on a first load.
     */
    private fun createAndAddAdView(
        isCreatingSecondary: Boolean,
        adUnitId: String,
        callbacks: AdListener
    ) {
        val activity = AdmonMediationSettings.instance.activity ?: return

        // Get the shared container
        val container = getSharedContainer()
        if (container == null) {
            Logger.d(TAG, "banner: admobBannerModel: failed to get shared container")
            return
        }

        // Clean up existing ad view if any
        if(isCreatingSecondary) cleanupExistingAdView(secondaryAdView)
        else cleanupExistingAdView(primaryAdView)

        // Create and configure new ad view
        val adView = createAdView(activity, adUnitId, callbacks)

        // Add to shared container
        container.addView(adView)

        // Update references
        if(isCreatingSecondary) secondaryAdView = adView
        else primaryAdView = adView

        Logger.d(TAG, "banner: admobBannerModel: view created and added to shared container")
    }

    /**
     * The same listener instance is attached to every view. The impression, opened and loaded
     * handlers read their data from primaryAdView, whichever view fired.
     */
    private fun getBannerCallbacks(): AdListener {
        if (bannerCallbacks == null) {
            bannerCallbacks = object : AdListener() {
                override fun onAdClicked() {
                    Logger.d(TAG, "banner: admobAdModel: onAdClicked")
                    bannerController.onAdClicked(adUnitName)
                }

                override fun onAdClosed() {
                    Logger.d(TAG, "banner: admobAdModel: onAdClosed")
                    bannerController.onAdClosed(adUnitName)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Logger.d(
                        TAG,
                        "banner: admobAdModel: onAdLoadFailed: $adUnitName error:${error.message} "
                    )
                    // A failed secondary is dropped and the shown primary keeps its state.
                    // Otherwise clearing isLoaded makes showBannerAd refuse until a later load
                    // succeeds.
                    val failedSecondary = secondaryAdView
                    if (failedSecondary != null && !failedSecondary.isLoading) {
                        cleanupExistingAdView(failedSecondary)
                        secondaryAdView = null
                    } else {
                        isLoaded = false
                    }
                    bannerController.onAdFailedToLoad(adUnitName, error.message)
                }

                override fun onAdImpression() {
                    Logger.d(TAG, "admobBannerModel: onAdImpression:")
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(primaryAdView?.responseInfo)
                    bannerController.onAdImpression(adUnitName, adInfo)
                }

                override fun onAdLoaded() {
                    Logger.d(TAG, "banner: admobAdModel: onAdLoaded $adUnitName")

                    // Only a secondary that has loaded triggers the swap: the old primary is
                    // destroyed and the newly loaded view takes its slot.
                    AdmonMediationSettings.instance.activity!!.runOnUiThread({
                        try {
                            // A loaded secondary view replaces the primary one
                            if (secondaryAdView?.responseInfo != null) {
                                cleanupExistingAdView(primaryAdView)
                                primaryAdView = secondaryAdView
                                secondaryAdView = null
                            }
                            // The loaded view stays hidden and paused. Only showBannerAd makes it
                            // visible and resumes it.
                            primaryAdView?.visibility = View.GONE
                            primaryAdView?.pause()
                        }catch (e: Exception){
                            Logger.e(TAG, "Exception occurred" , e)
                        }
                    })

                    isLoaded = true
                    val loadedAdView = primaryAdView
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(loadedAdView?.responseInfo)
                    // Remove previous listener if any
                    loadedAdView?.apply {
                        setOnPaidEventListener(null)
                        setOnPaidEventListener(getRevenueListener())
                    }
                    bannerController.onAdLoaded(adUnitName, adInfo)
                }

                override fun onAdOpened() {
                    val adInfo = AdmobFunctionality.getAdInfoFromAdObj(primaryAdView?.responseInfo)
                    bannerController.onAdOpened(adUnitName, adInfo)
                }
            }
        }
        return bannerCallbacks!!
    }

    /**
     * Converts micros to currency units, so 1,250,000 micros reports 1.25. Ad data comes from the
     * current primary view.
     */
    private fun getRevenueListener(): OnPaidEventListener {
        if (revenueListener == null) {
            revenueListener = OnPaidEventListener { adValue ->
                Logger.d(TAG, "admobBannerModel: adRevenueReceived")
                val adData = AdmobFunctionality.getAdInfoFromAdObj(primaryAdView?.responseInfo)
                Logger.d(TAG, "banner: admobAdModel: onAdRevenuePaid: adUnitId is: ${primaryAdView?.adUnitId}")
                Logger.d(
                    TAG,
                    "admobBannerModel: adRevenueReceived value:${adValue.valueMicros} ${adValue.currencyCode} ${adValue.precisionType}"
                )
                bannerController.onRevenuePaid(adUnitName, adValue.valueMicros.toDouble() / 1000000, adData)
            }
        }
        return revenueListener!!
    }

    private fun getSharedContainer(): FrameLayout? {
        // Get the existing shared container
        return AdmobFunctionality.getSharedBannerContainer()
    }

    /**
     * Hides and pauses both views without destroying them. isLoaded is left unchanged, so a later
     * showBannerAd can reveal the same primary again.
     */
    fun hideBannerAd() {
        AdmonMediationSettings.instance.activity!!.runOnUiThread {
            // Hide both views
            primaryAdView?.visibility = View.GONE
            secondaryAdView?.visibility = View.GONE

            primaryAdView?.pause()
            secondaryAdView?.pause()
        }
    }

    fun isBannerLoaded(): Boolean {
        return isLoaded
    }

    /**
     * Returns false only for a missing activity, a null adUnit or an exception. Otherwise it
     * returns true once the work is posted, before any view is chosen or request sent, and the
     * real outcome arrives through the listener.
     */
    fun loadBannerAd(adUnit: AdUnit?): Boolean {
        try {
            val settings = AdmonMediationSettings.instance
            val activity = settings.activity ?: return false
            if (adUnit == null) {
                Logger.d(TAG, "banner: adUnitId is empty, returning. : $adUnitName")
                return false
            }

            activity.runOnUiThread {

                // Determine which ad view to use based on conditions
                val activeAdView = when {
                    // Case 1: Primary is null, create new primary
                    primaryAdView == null -> {
                        Logger.d(TAG, "banner: primaryAdView is null, creating primary adView")
                        createAndAddAdView(false, adUnit.adUnitId, getBannerCallbacks())
                        primaryAdView
                    }
                    // Case 2: Same adUnitId as primary, reuse primary
                    adUnit.adUnitId == primaryAdView!!.adUnitId -> {
                        // A matching ID reuses the existing primary view and sends a fresh request
                        // on it.
                        Logger.d(TAG, "banner: primaryAdView has same adUnitId, reUsing the same view.")
                        primaryAdView
                    }
                    // Case 3: Different adUnitId
                    else -> {
                        // A secondary view is built only when this name is in view, so the shown
                        // banner stays on screen while the new ID loads. Otherwise the primary is
                        // destroyed and rebuilt with the new ID.
                        Logger.d(TAG, "banner: primaryAdView has different ID, checking show status.")
                        // Check if primary is in display
                        if (MultiMediationDecisionMaker.instance.getBannerPlacementController().adUnitNameInView == adUnitName) {
                            // Primary is in display, create secondary
                            Logger.d(TAG, "banner: primaryAdView is currently in display, creating secondary adView.")
                            createAndAddAdView(true, adUnit.adUnitId, getBannerCallbacks())
                            secondaryAdView
                        } else {
                            // Primary is not in display, replace primary
                            Logger.d(TAG, "banner: primaryAdView is NOT  in display, re-creating primary adView with different ID")
                            createAndAddAdView(false, adUnit.adUnitId, getBannerCallbacks())
                            // The new view has not loaded yet.
                            isLoaded = false
                            primaryAdView
                        }
                    }
                }

                // Create and load ad request
                val adRequest = AdmobFunctionality.createAdRequestWithConsentParams(adUnit.cpmFloor, adUnitName).build()
                // activeAdView is null when createAndAddAdView bailed out on a first load. No
                // request is sent in that case, even though true was already returned.
                if (activeAdView != null) {
                    Logger.d(TAG, "banner: sending load request for adUnitId: ${activeAdView.adUnitId}")
                    activeAdView.loadAd(adRequest)
                }

            }

            return true
        } catch (e: Exception) {
            Logger.e(TAG, "Exception occurred" , e)
            return false
        }
    }

    /**
     * While a secondary view is still loading, isLoaded can stay true from the earlier load, so
     * this call reveals the existing primary.
     */
    fun showBannerAd(): Boolean {
        Logger.d(TAG, "banner: admobAdModel: showCall: $adUnitName")

        if (primaryAdView == null || !isLoaded) {
            return false
        }

        return try {
            // Get the activity from settings
            val settings = AdmonMediationSettings.instance
            val activity = settings.activity!!

            activity.runOnUiThread {
                try{
                    // The shared container is made visible as well, because it may be hidden even
                    // though hideBannerAd only hides the views.
                    getSharedContainer()?.visibility = View.VISIBLE
                    primaryAdView?.visibility = View.VISIBLE
                    primaryAdView?.resume()
                }catch (e: Exception){
                    Logger.e(TAG, "Exception occurred" , e)
                }
            }
            true
        } catch (e: Exception) {
            Logger.e(TAG, "Exception occurred" , e)
            false
        }
    }
}

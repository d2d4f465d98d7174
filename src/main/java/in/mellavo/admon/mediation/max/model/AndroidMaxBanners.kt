/*
 * Keeps one banner view per ad unit id in a process-wide registry and controls its placement,
 * loading, visibility and refresh on the current activity. createAdView must run first for an ad
 * unit. It builds an anchored adaptive MaxAdView, sizes it to the adaptive banner height, and pins
 * it to the top or bottom of the content view. It can also add one shared overlay that absorbs
 * clicks, sets AndroidMaxController as every listener, and records the view. Every other operation
 * looks up that view by ad unit id, and logs or returns false when none is recorded. View changes
 * are posted to the activity's UI thread, and callers fill the name and id maps through the update
 * methods.
 */
package `in`.mellavo.admon.mediation.max.model

import android.app.Activity
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import java.lang.ref.WeakReference

object AndroidMaxBanners {
    private const val TAG = "Mediation: Max:"

    /**
     * Maps an ad unit id to its placement name; getAdUnitForAdUnitId needs an entry here before it
     * can resolve an id.
     */
    private val adUnitIdToNameMap = hashMapOf<String, String>()
    /**
     * Maps an ad unit id to its banner view; an entry here is what makes createAdView skip and
     * lets the other operations act.
     */
    private val adUnitIdToViewMap = hashMapOf<String, MaxAdView?>()
    /**
     * Maps a placement name to its ad unit; its sorted keys drive getAdUnitWithNullAdView.
     */
    val nameToAdUnitMap = hashMapOf<String, AdUnitBanner?>()
    /**
     * Top system-window inset in pixels, captured once by the insets listener in createAdView;
     * until that fires, or below Android P, it stays 0, so a top banner sits at the very top.
     */
    private var topMargin: Int = 0

    /**
     * Held weakly so the single overlay shared by all banners does not keep an old activity's view
     * alive; once it is collected, createAdView makes a new one.
     */
    private var bannerOverlayRef: WeakReference<View>? = null
    private val bannerOverlay get() = bannerOverlayRef?.get()
    private fun getViewForAdUnitId(adUnitId: String): MaxAdView? {
        return adUnitIdToViewMap[adUnitId]
    }

    /**
     * Writes and then reads back, logging when the stored value is null or differs, so storing
     * null always logs.
     */
    private fun updateAdUnitIdToViewMap(adUnitId: String, view: MaxAdView?) {
        adUnitIdToViewMap[adUnitId] = view
        if (adUnitIdToViewMap[adUnitId] == null || adUnitIdToViewMap[adUnitId] != view) {
            Logger.e(TAG, "MaxBanners: Banner updateAdUnitIdToViewMap could not write to map")
        }
    }

    /**
     * Builds fresh layout params and gives the same object to the banner and the overlay; a bottom
     * banner gets no top margin.
     */
    fun changePosition(adUnit: AdUnitBanner, atTop: Boolean) {
        val adView = getViewForAdUnitId(adUnit.adUnitId)
        if (adView == null) {
            Logger.w(TAG, "MaxBanners: adView not present for banner in changePosition")
            return
        }

        val activity = AdmonMediationSettings.instance.activity!!

        // Calculate the height for the banner based on the device
        val heightPx: Int = AppLovinSdkUtils.dpToPx(
            activity,
            MaxAdFormat.BANNER.getAdaptiveSize(activity).height
        )

        // Calculate the Layout Parameters (Width and Height) for the Banner
        val bannerLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)
        // A top banner reuses the inset captured in createAdView, e.g. a 63 px inset starts the
        // banner 63 px down.
        if (atTop) {
            bannerLayoutParams.gravity = Gravity.TOP
            bannerLayoutParams.topMargin = topMargin
        } else {
            bannerLayoutParams.gravity = Gravity.BOTTOM
        }

        // Apply the new position to the banner and its overlay
        activity.runOnUiThread {
            adView.layoutParams = bannerLayoutParams
            bannerOverlay?.layoutParams = bannerLayoutParams
        }
    }

    /**
     * Idempotent per ad unit id: a second call returns before building anything, so overlay and
     * listener setup only happen on first creation.
     */
    fun createAdView(adUnit: AdUnitBanner, showOverlay: Boolean) {
        if (getViewForAdUnitId(adUnit.adUnitId) != null) {
            return
        }

        val activity = AdmonMediationSettings.instance.activity!!

        val configuration = MaxAdViewConfiguration.builder()
            .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
            .build()
        val adView = MaxAdView(adUnit.adUnitId, configuration)
        adView.setPlacement(adUnit.name)

        //check if banner refreshing feature is enabled
        if (AdmonMediation.instance.featureController.limitedAdTypesInit?.isFeatureEnabled == true) {
            val currentPhase = AdmonMediation.instance.featureController.limitedAdTypesInit?.currentPhase ?: 0
            val refreshRate = AdmonMediation.instance.featureController.limitedAdTypesInit?.bannerRefreshRate ?: 0
            // Sets a custom refresh interval only when the feature is on, its phase is at least 2
            // and the rate is positive; e.g. phase 2 with rate 30 sets "30", while phase 1 or rate
            // 0 leaves the parameter unset.
            if(currentPhase>=2 && refreshRate>0) {
                adView.setExtraParameter("ad_refresh_seconds", refreshRate.toString())
            }
        }

        // Transparent background for the banner
        adView.setBackgroundColor(activity.resources.getColor(android.R.color.transparent, activity.theme))

        // Calculate the height for the banner based on the device
        val heightPx: Int = AppLovinSdkUtils.dpToPx(
            activity,
            MaxAdFormat.BANNER.getAdaptiveSize(activity).height
        )

        // Calculate the Layout Parameters (Width and Height) for the Banner
        val bannerLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)

        val atTop = AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Remember the top inset once so a top banner sits below the status bar
            activity.window.decorView.setOnApplyWindowInsetsListener { view, windowInsets ->
                topMargin = windowInsets.systemWindowInsetTop
                // Mutates the params object already given to the banner, and to the overlay when
                // one is created here, since they share it.
                if (atTop) {
                    bannerLayoutParams.topMargin = topMargin
                }
                // The listener removes itself, so only the first insets dispatch is recorded and
                // later changes such as rotation leave topMargin unchanged.
                activity.window.decorView.setOnApplyWindowInsetsListener(null)
                // Returned unconsumed so the rest of the view hierarchy still receives the insets.
                windowInsets
            }
        }

        if (atTop) {
            bannerLayoutParams.gravity = Gravity.TOP
            bannerLayoutParams.topMargin = topMargin
        } else {
            bannerLayoutParams.gravity = Gravity.BOTTOM
        }
        adView.layoutParams = bannerLayoutParams

        // The views are attached on the UI thread while the map write at the end runs on the
        // caller's thread, so the view can be recorded before it is attached.
        activity.runOnUiThread {
            // Add banner and banner overlay to the root view
            val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
            rootView.addView(adView)

            // One overlay serves every banner: it is created hidden and clickable, so once
            // showOverlay makes it visible it absorbs taps over the banner area.
            if (showOverlay) {
                var overlay = bannerOverlay
                if (overlay == null) {
                    // no overlay exists, create overlay
                    overlay = View(activity)
                    overlay.setBackgroundColor(activity.resources.getColor(android.R.color.transparent, activity.theme))
                    overlay.isClickable = true
                    overlay.visibility = View.GONE
                    overlay.layoutParams = bannerLayoutParams

                    rootView.addView(overlay)
                    bannerOverlayRef = WeakReference(overlay)
                } else {
                    // An existing overlay takes the newest banner's params and moves into the
                    // current content view, which matters when the activity has changed.
                    overlay.layoutParams = bannerLayoutParams
                    if (overlay.parent != null) {
                        // Move the existing overlay to the current root view
                        val parent = overlay.parent as ViewGroup
                        parent.removeView(overlay)
                        rootView.addView(overlay)
                    }
                }
            }
        }

        // The same controller object receives revenue, ad, review and request callbacks for every
        // banner.
        adView.setRevenueListener(AndroidMaxController)
        adView.setListener(AndroidMaxController)
        adView.setAdReviewListener(AndroidMaxController)
        adView.setRequestListener(AndroidMaxController)

        // Save adView in map
        updateAdUnitIdToViewMap(adUnit.adUnitId, adView)
    }

    /**
     * Two-step lookup from id to name to ad unit; returns null when the id has no recorded name or
     * the name has no ad unit.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        val name = getNameForAdUnitId(adUnitId) ?: return null
        return getAdUnitForName(name)
    }

    fun getAdUnitForName(name: String): AdUnitBanner? {
        return nameToAdUnitMap[name]
    }

    /**
     * Scans names in sorted order for the first registered unit without a view; e.g. names "a"
     * with a view and "b" without yield b's unit. The result goes back through the id-to-name map,
     * so a unit whose id was never passed to updateAdUnitIdToNameMap comes back as null.
     */
    fun getAdUnitWithNullAdView(): AdUnitBanner? {
        val names = nameToAdUnitMap.keys.toMutableList()
        names.sort()
        return getAdUnitForAdUnitId(names.firstNotNullOfOrNull { name -> getAdUnitForName(name)?.takeIf { adUnit -> getViewForAdUnitId(adUnit.adUnitId) == null }?.adUnitId } ?: "") as AdUnitBanner?
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return adUnitIdToNameMap[adUnitId]
    }

    /**
     * Counts map entries, so every stored id counts whether or not its view is null.
     */
    fun getNumberOfAdUnitsInitialised(): Int {
        var count = 0
        try {
            for (entry in adUnitIdToViewMap) {
                count += 1
            }
        } catch (e: Exception) {
            Logger.e(TAG, "MaxMultipleBanners: Exception in calculating number of adUnits initialized", e )
        }
        return count
    }

    /**
     * Returns true as soon as the view exists, before the posted hide and refresh stop have
     * necessarily run.
     */
    fun hide(adUnit: AdUnitBanner): Boolean {
        val adView = getViewForAdUnitId(adUnit.adUnitId)
        if (adView == null) {
            Logger.w(TAG, "MaxBanners: adView not present for banner in hide")
            return false
        }

        val activity = AdmonMediationSettings.instance.activity!!
        activity.runOnUiThread {
            adView.visibility = View.GONE
            adView.stopAutoRefresh()
        }
        return true
    }

    /**
     * Unlike the per-banner operations, a missing activity or overlay makes this a silent no-op.
     */
    fun hideOverlay() {
        val activity = AdmonMediationSettings.instance.activity ?: return
        activity.runOnUiThread { bannerOverlay?.visibility = View.GONE }
    }

    /**
     * With useAmazon, the view goes to AndroidMaxAmazon.getAmazonBannerBids instead of calling
     * loadAd directly; the refresh stop is posted only after the load has been started.
     */
    fun load(adUnit: AdUnitBanner, useAmazon: Boolean, stopAutoRefresh: Boolean): Boolean {
        val adView = getViewForAdUnitId(adUnit.adUnitId)
        if (adView == null) {
            Logger.e(TAG, "MaxBanners: adView not present for banner in load ${adUnit.name}")
            return false
        }

        if (useAmazon) {
            AndroidMaxAmazon.getAmazonBannerBids(adView)
        } else {
            adView.loadAd()
        }
        if (stopAutoRefresh) {
            val activity = AdmonMediationSettings.instance.activity!!
            activity.runOnUiThread { adView.stopAutoRefresh() }
        }
        return true
    }

    fun setDynamicBids(adUnit: AdUnitBanner, bid1: String?, bid2: String?, disablePrecache: Boolean): Boolean {
        val adView = getViewForAdUnitId(adUnit.adUnitId)
        if (adView == null) {
            Logger.e(TAG, "MaxBanners: adView not present for banner in set dynamic bids ${adUnit.name}")
            return false
        }

        // An empty bid is replaced with a fixed default, while null passes through to the
        // isValidString check below.
        val newBid1 = if(bid1 == "") "1000.0" else bid1
        val newBid2 = if(bid2 == "") "0.0" else bid2

        if(MediationUtil.isValidString(newBid1))
        {
            adView.setExtraParameter("mCv4b", newBid1)
        }

        if(MediationUtil.isValidString(newBid2))
        {
            adView.setExtraParameter("jC7Fp", newBid2)
        }

        if (disablePrecache) {
            adView.setExtraParameter("disable_precache", "true")
        }

        // Writes the same view back into the map; the extra parameters already live on the view
        // object.
        updateAdUnitIdToViewMap(adUnit.adUnitId, adView)
        return true
    }

    /**
     * Visibility and the refresh choice are separate UI tasks that run in the order they were
     * posted.
     */
    fun show(adUnit: AdUnitBanner, stopAutoRefresh: Boolean): Boolean {
        val adView = getViewForAdUnitId(adUnit.adUnitId)
        if (adView == null) {
            Logger.e(TAG, "MaxBanners: adView not present for banner in show")
            return false
        }
        val activity = AdmonMediationSettings.instance.activity!!
        activity.runOnUiThread { adView.visibility = View.VISIBLE }
        if (stopAutoRefresh) {
            activity.runOnUiThread { adView.stopAutoRefresh() }
        } else {
            activity.runOnUiThread { adView.startAutoRefresh() }
        }
        return true
    }

    fun showOverlay() {
        val activity = AdmonMediationSettings.instance.activity ?: return
        activity.runOnUiThread { bannerOverlay?.visibility = View.VISIBLE }
    }

    fun stopAutoRefresh(adUnit: AdUnitBanner) {
        val adView = getViewForAdUnitId(adUnit.adUnitId)
        if (adView == null) {
            Logger.e(TAG, "MaxBanners: adView not present for banner in stopAutoRefresh")
            return
        }

        val activity = AdmonMediationSettings.instance.activity!!
        activity.runOnUiThread { adView.stopAutoRefresh() }
    }

    /**
     * Uses the same write-then-verify pattern: a name that fails isValidString is still stored,
     * but an error is logged.
     */
    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        adUnitIdToNameMap[adUnitId] = name
        if (!MediationUtil.isValidString(adUnitIdToNameMap[adUnitId]) || adUnitIdToNameMap[adUnitId] != name) {
            Logger.e(TAG, "MaxBanners: Banner updateAdUnitIdToNameMap could not write to map")
        }
    }

    /**
     * Storing null removes nothing: the key stays with a null value, and an error is logged.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitBanner?) {
        nameToAdUnitMap[name] = adUnit
        if (nameToAdUnitMap[name] == null || nameToAdUnitMap[name] != adUnit) {
            Logger.e(TAG, "MaxBanners: Banner updateNameToAdUnitMap could not write to map")
        }
    }
}

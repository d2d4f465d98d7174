/*
 * One MAX banner view for one ad unit name, in the shared banner container. Refresh is driven by
 * the banner placement controller, so the view's own auto refresh runs only while the banner
 * model allows it. Loads go through Amazon APS first when APS is on for banners.
 */
package `in`.mellavo.admon.adSources.max.banner

import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPS
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPSBanners
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

/**
 * It is the listener of its own MaxAdView. It forwards every event to the banner controller under
 * adUnitName, not under the MAX ad unit id that the callbacks carry.
 */
internal class MaxBannerModel(
    private val bannerController: MaxBannerController,
    private val maxAds: MaxAds,
    private val adUnitName: String
) : MaxAdViewAdListener {
    /**
     * The view is created on the UI thread and kept across loads as long as the AdUnit's adUnitId
     * stays the same.
     */
    private var adView: MaxAdView? = null
    /**
     * This flag is written by listener callbacks and by the UI-thread load block, and read by
     * isBannerLoaded from any caller.
     */
    @Volatile
    private var isLoaded = false

    private fun adData(ad: MaxAd) = AdData(ad.networkName, ad.networkPlacement, ad.adReviewCreativeId)

    /**
     * It returns true as soon as the work is posted to the UI thread, before any load has run. It
     * returns false only when there is no activity. The load outcome arrives later through
     * onAdLoaded or onAdLoadFailed.
     */
    fun loadBannerAd(adUnit: AdUnit): Boolean {
        val activity = AdmonMediationSettings.instance.activity ?: return false
        activity.runOnUiThread {
            var view = adView
            // A new view is built only when there is none or the ad unit id has changed. The old
            // view is first removed from its parent and destroyed, so this model leaves no stale
            // view in the container.
            if (view == null || view.adUnitId != adUnit.adUnitId) {
                view?.let {
                    (it.parent as? android.view.ViewGroup)?.removeView(it)
                    it.destroy()
                }
                view = MaxAdView(adUnit.adUnitId, MaxAdViewConfiguration.builder()
                    .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED).build())
                view.setListener(this)
                view.setRevenueListener { ad -> bannerController.onAdImpression(adUnitName, adData(ad), ad.revenue) }
                // The view starts hidden, so a loaded banner stays invisible until showBannerAd.
                // When getSharedBannerContainer returns null, the view is kept but not attached.
                view.visibility = View.GONE
                AdmobFunctionality.getSharedBannerContainer()?.addView(view)
                adView = view
            }
            // Auto refresh is stopped before every load, and isLoaded is cleared. This way
            // isBannerLoaded reports false until this load's onAdLoaded, and refreshing resumes
            // only when showBannerAd asks for it.
            view.stopAutoRefresh()
            isLoaded = false
            if (MaxMediationAPS.instance.isAmazonBannerAdsEnabled) {
                MaxMediationAPSBanners.instance.getAmazonBannerBids(view)
            } else {
                view.loadAd()
            }
        }
        return true
    }

    fun isBannerLoaded(): Boolean = isLoaded

    /**
     * It needs only a view and an activity, and returns true once the work is posted. The shared
     * container is made visible as well, because showing only this view would not help if the
     * container is hidden.
     */
    fun showBannerAd(autoRefresh: Boolean): Boolean {
        val view = adView ?: return false
        val activity = AdmonMediationSettings.instance.activity ?: return false
        activity.runOnUiThread {
            AdmobFunctionality.getSharedBannerContainer()?.visibility = View.VISIBLE
            view.visibility = View.VISIBLE
            if (autoRefresh) view.startAutoRefresh() else view.stopAutoRefresh()
        }
        return true
    }

    /**
     * Only this view is hidden and its refresh stopped. The shared container keeps its visibility.
     */
    fun hideBannerAd() {
        val view = adView ?: return
        AdmonMediationSettings.instance.activity?.runOnUiThread {
            view.visibility = View.GONE
            view.stopAutoRefresh()
        }
    }

    override fun onAdLoaded(ad: MaxAd) {
        Logger.d("MultiMediation:", "max: banner: onAdLoaded: $adUnitName")
        isLoaded = true
        bannerController.onAdLoaded(adUnitName, adData(ad), ad.revenue)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        isLoaded = false
        bannerController.onAdFailedToLoad(adUnitName, error.message)
    }

    /**
     * MAX's displayed event reaches the controller as onAdOpened. Expand and collapse events are
     * ignored.
     */
    override fun onAdDisplayed(ad: MaxAd) = bannerController.onAdOpened(adUnitName, adData(ad))
    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) = bannerController.onAdDisplayFailed(adUnitName, error.message)
    override fun onAdClicked(ad: MaxAd) = bannerController.onAdClicked(adUnitName)
    override fun onAdHidden(ad: MaxAd) = bannerController.onAdClosed(adUnitName)
    override fun onAdExpanded(ad: MaxAd) {}
    override fun onAdCollapsed(ad: MaxAd) {}
}

/*
 * Adapts the MaxPlatform interface to the Android MAX mediation layer by forwarding every call to
 * AndroidMaxAppOpen, AndroidMaxBanners, AndroidMaxInterstitials, AndroidMaxRewardedVideos,
 * AndroidMaxAmazon or AndroidMaxController. Arguments keep their order and results are returned
 * unchanged. The class keeps no fields, so ad-unit registries, readiness and consent live in those
 * objects and are shared across all instances of this class. Each ad format offers create, load,
 * readiness or show calls, plus two lookup tables: one from placement name to ad unit and one from
 * ad unit id back to name.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.model.AndroidMaxAppOpen
import `in`.mellavo.admon.mediation.max.model.AndroidMaxBanners
import `in`.mellavo.admon.mediation.max.model.AndroidMaxInterstitials
import `in`.mellavo.admon.mediation.max.model.AndroidMaxRewardedVideos
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitAo
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv

import java.util.HashMap

/**
 * Internal and without constructor arguments or fields, so creating several instances changes
 * nothing.
 */
internal class AndroidMaxPlatform : MaxPlatform {
    // MAX appOpen region

    override fun appOpenCreateAdObj(adUnit: AdUnitAo) {
        // Returns Unit, so nothing here tells the caller whether an ad object was built.
        AndroidMaxAppOpen.createAdObj(adUnit)
    }

    override fun appOpenIsReady(adUnit: AdUnitAo): Boolean {
        // The Boolean from AndroidMaxAppOpen is passed through untouched; load and show below do
        // the same.
        return AndroidMaxAppOpen.isReady(adUnit)
    }

    override fun appOpenLoad(adUnit: AdUnitAo): Boolean {
        return AndroidMaxAppOpen.load(adUnit)
    }

    override fun appOpenShow(adUnit: AdUnitAo): Boolean {
        return AndroidMaxAppOpen.show(adUnit)
    }

    override fun getAppOpenAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        // Returns the base AdUnit type, unlike getAppOpenAdUnitForName which returns AdUnitAo, so
        // a caller needing AdUnitAo members must cast; a null result is passed on as is.
        return AndroidMaxAppOpen.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getAppOpenAdUnitForName(name: String): AdUnitAo? {
        return AndroidMaxAppOpen.getAdUnitForName(name)
    }

    override fun getAppOpenNameForAdUnitId(adUnitId: String): String? {
        // Reverse lookup from ad unit id to placement name; updateAppOpenAdUnitIdToNameMap is the
        // matching writer for this table.
        return AndroidMaxAppOpen.getNameForAdUnitId(adUnitId)
    }

    override fun getAppOpenNameToAdUnitMap(): HashMap<String, AdUnitAo?> {
        // No copy is made in this method; whether the returned map is the live table is up to
        // AndroidMaxAppOpen.
        return AndroidMaxAppOpen.nameToAdUnitMap
    }

    override fun updateAppOpenAdUnitIdToNameMap(adUnitId: String, name: String) {
        AndroidMaxAppOpen.updateAdUnitIdToNameMap(adUnitId, name)
    }

    /**
     * A null adUnit is accepted and forwarded as is; what null does to the table is decided by
     * AndroidMaxAppOpen.
     */
    override fun updateAppOpenNameToAdUnitMap(name: String, adUnit: AdUnitAo?) {
        AndroidMaxAppOpen.updateNameToAdUnitMap(name, adUnit)
    }

    // MAX appOpen endregion


    // MAX banner region

    override fun bannerChangePosition(adUnit: AdUnitBanner, isTop: Boolean) {
        // isTop is passed straight through; bannerCreateAdView and bannerShow take the same flag
        // for the same adUnit.
        AndroidMaxBanners.changePosition(adUnit, isTop)
    }

    override fun bannerCreateAdView(adUnit: AdUnitBanner, isTop: Boolean) {
        AndroidMaxBanners.createAdView(adUnit, isTop)
    }

    override fun bannerHide(adUnit: AdUnitBanner): Boolean {
        return AndroidMaxBanners.hide(adUnit)
    }

    /**
     * Takes no ad unit, so it acts on banner state held in AndroidMaxBanners rather than on a
     * single unit; bannerShowOverlay is the same.
     */
    override fun bannerHideOverlay() {
        AndroidMaxBanners.hideOverlay()
    }

    override fun bannerLoad(
        adUnit: AdUnitBanner,
        updatePreferredAdUnit: Boolean,
        isPreferredAdUnit: Boolean
    ): Boolean {
        // Both flags are forwarded in this order; swapping updatePreferredAdUnit and
        // isPreferredAdUnit would still compile, since both are Boolean.
        return AndroidMaxBanners.load(adUnit, updatePreferredAdUnit, isPreferredAdUnit)
    }

    override fun bannerSetDynamicBids(
        adUnit: AdUnitBanner,
        rtbToken: String?,
        rtbWinningBidder: String?,
        highestBidder: Boolean
    ): Boolean {
        // rtbToken and rtbWinningBidder may be null and are forwarded as is together with
        // highestBidder.
        return AndroidMaxBanners.setDynamicBids(adUnit, rtbToken, rtbWinningBidder, highestBidder)
    }

    override fun bannerShow(adUnit: AdUnitBanner, isTop: Boolean): Boolean {
        return AndroidMaxBanners.show(adUnit, isTop)
    }

    override fun bannerShowOverlay() {
        AndroidMaxBanners.showOverlay()
    }

    override fun bannerStopAutoRefresh(adUnit: AdUnitBanner) {
        AndroidMaxBanners.stopAutoRefresh(adUnit)
    }

    override fun getBannerAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return AndroidMaxBanners.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getBannerAdUnitForName(name: String): AdUnitBanner? {
        return AndroidMaxBanners.getAdUnitForName(name)
    }

    override fun getBannerAdUnitWithNullAdView(): AdUnitBanner? {
        // Reads a property rather than calling a method, so the result is whatever that property
        // yields at the moment of the call.
        return AndroidMaxBanners.getAdUnitWithNullAdView()
    }

    override fun getBannerNameToAdUnitMap(): HashMap<String, AdUnitBanner?> {
        return AndroidMaxBanners.nameToAdUnitMap
    }

    override fun getBannerNameForAdUnitId(adUnitId: String): String? {
        return AndroidMaxBanners.getNameForAdUnitId(adUnitId)
    }

    override fun getBannerNumberOfAdUnitsInitialised(): Int {
        // Property read as well; the count is kept by AndroidMaxBanners, not here.
        return AndroidMaxBanners.getNumberOfAdUnitsInitialised()
    }

    override fun updateBannerAdUnitIdToNameMap(adUnitId: String, name: String) {
        AndroidMaxBanners.updateAdUnitIdToNameMap(adUnitId, name)
    }

    /**
     * banner may be null and is forwarded unchanged.
     */
    override fun updateBannerNameToAdUnitMap(name: String, banner: AdUnitBanner?) {
        AndroidMaxBanners.updateNameToAdUnitMap(name, banner)
    }

    // MAX banner endregion


    // MAX interstitial region
    override fun interstitialCreateAdObj(adUnit: AdUnitIt) {
        // Interstitial and rewarded-video units use create, load, show and destroy, and the banner
        // region has no counterpart to destroy.
        AndroidMaxInterstitials.createAdObj(adUnit)
    }

    override fun interstitialDestroy(adUnit: AdUnitIt) {
        // Destroy exists only for interstitials and rewarded videos in this class; app-open and
        // banner units have no destroy pass-through.
        AndroidMaxInterstitials.destroy(adUnit)
    }

    override fun interstitialIsReady(adUnit: AdUnitIt): Boolean {
        return AndroidMaxInterstitials.isReady(adUnit)
    }

    override fun interstitialLoad(adUnit: AdUnitIt, updatePreferredAdUnit: Boolean): Boolean {
        // Takes only updatePreferredAdUnit; unlike bannerLoad, there is no isPreferredAdUnit flag.
        return AndroidMaxInterstitials.load(adUnit, updatePreferredAdUnit)
    }

    override fun interstitialSetDynamicBids(
        adUnit: AdUnitIt,
        rtbToken: String?,
        rtbWinningBidder: String?,
        highestBidder: Boolean
    ): Boolean {
        // Same four-argument shape as bannerSetDynamicBids, with the nullable RTB strings
        // forwarded as given.
        return AndroidMaxInterstitials.setDynamicBids(adUnit, rtbToken, rtbWinningBidder, highestBidder)
    }

    override fun interstitialShow(adUnit: AdUnitIt): Boolean {
        return AndroidMaxInterstitials.show(adUnit)
    }

    override fun getInterstitialAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return AndroidMaxInterstitials.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getInterstitialAdUnitForName(name: String): AdUnitIt? {
        return AndroidMaxInterstitials.getAdUnitForName(name)
    }

    override fun getInterstitialAdUnitWithLastInitializedAdObj(): AdUnitIt? {
        // Both getters below read properties of AndroidMaxInterstitials at call time, so repeated
        // calls can return different units.
        return AndroidMaxInterstitials.adUnitWithLastInitializedAdObj
    }

    override fun getInterstitialAdUnitWithNullAdObj(): AdUnitIt? {
        return AndroidMaxInterstitials.adUnitWithNullAdObj
    }

    override fun getInterstitialInitializedPlacementNames(): List<String> {
        // The names list comes straight from the delegate; an empty list is passed on as is.
        return AndroidMaxInterstitials.getInitializedPlacementNames()
    }

    override fun getInterstitialNameForAdUnitId(adUnitId: String): String? {
        return AndroidMaxInterstitials.getNameForAdUnitId(adUnitId)
    }

    override fun getInterstitialNameToAdUnitMap(): HashMap<String, AdUnitIt> {
        return AndroidMaxInterstitials.getNameToAdUnitMap()
    }

    override fun getInterstitialNumberOfAdUnitsInitialised(): Int {
        // Property read; the counter is maintained by AndroidMaxInterstitials.
        return AndroidMaxInterstitials.numberOfAdUnitsInitialised
    }

    override fun updateInterstitialAdUnitIdToNameMap(adUnitId: String, name: String) {
        AndroidMaxInterstitials.updateAdUnitIdToNameMap(adUnitId, name)
    }

    override fun updateInterstitialNameToAdUnitMap(name: String, adUnit: AdUnitIt?) {
        AndroidMaxInterstitials.updateNameToAdUnitMap(name, adUnit)
    }

    // MAX interstitial endregion


    // MAX video region
    override fun videoCreateAdObj(adUnit: AdUnitRv) {
        // Rewarded videos have no setDynamicBids pass-through, unlike banners and interstitials.
        AndroidMaxRewardedVideos.createAdObj(adUnit)
    }

    override fun videoDestroy(adUnit: AdUnitRv) {
        AndroidMaxRewardedVideos.destroy(adUnit)
    }

    override fun videoIsReady(adUnit: AdUnitRv): Boolean {
        return AndroidMaxRewardedVideos.isReady(adUnit)
    }

    override fun videoLoad(adUnit: AdUnitRv, updatePreferredAdUnit: Boolean): Boolean {
        // Like interstitialLoad, this takes only the updatePreferredAdUnit flag.
        return AndroidMaxRewardedVideos.load(adUnit, updatePreferredAdUnit)
    }

    override fun videoShow(adUnit: AdUnitRv): Boolean {
        return AndroidMaxRewardedVideos.show(adUnit)
    }

    override fun getVideoAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return AndroidMaxRewardedVideos.getAdUnitForAdUnitId(adUnitId)
    }

    override fun getVideoAdUnitForName(name: String): AdUnitRv? {
        return AndroidMaxRewardedVideos.getAdUnitForName(name)
    }

    override fun getVideoNameForAdUnitId(adUnitId: String): String? {
        return AndroidMaxRewardedVideos.getNameForAdUnitId(adUnitId)
    }

    override fun getVideoNameToAdUnitMap(): HashMap<String, AdUnitRv> {
        // No copy is made here; the map is returned exactly as AndroidMaxRewardedVideos gives it.
        return AndroidMaxRewardedVideos.getNameToAdUnitMap()
    }

    override fun updateVideoAdUnitIdToNameMap(adUnitId: String, name: String) {
        AndroidMaxRewardedVideos.updateAdUnitIdToNameMap(adUnitId, name)
    }

    override fun updateVideoNameToAdUnitMap(name: String, adUnit: AdUnitRv?) {
        AndroidMaxRewardedVideos.updateNameToAdUnitMap(name, adUnit)
    }

    // MAX video endregion

    override fun grantConsent() {
        // Consent changes and the consent queries below all go to AndroidMaxController, not to the
        // per-format objects.
        AndroidMaxController.grantConsent()
    }

    override fun hasUserConsent(): Boolean {
        return AndroidMaxController.hasUserConsent()
    }

    override fun initialize(initializedAdUnitNames: List<String>?) {
        // The list may be null and is forwarded unchanged.
        AndroidMaxController.initialize(initializedAdUnitNames)
    }

    override fun initializeAmazon(appId: String) {
        // Amazon setup goes to AndroidMaxAmazon, separate from the controller's initialize, so
        // each needs its own call.
        AndroidMaxAmazon.initializeAmazon(appId)
    }

    override fun isDoNotSell(): Boolean {
        return AndroidMaxController.isDoNotSell()
    }

    override fun revokeConsent() {
        AndroidMaxController.revokeConsent()
    }

    override fun showMediationDebugger() {
        AndroidMaxController.showMediationDebugger()
    }

    override fun updateUserIdentifier(syncId: String) {
        // syncId is passed on without any checks in this method.
        AndroidMaxController.updateUserIdentifier(syncId)
    }

    // other region end
}

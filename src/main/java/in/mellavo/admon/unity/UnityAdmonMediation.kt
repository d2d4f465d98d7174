/*
 * Connects the game side to AdmonMediation in both directions. Calls from the game, such as show,
 * hide, lifecycle and consent calls, are passed straight on to AdmonMediation.instance or its
 * mediation object. Events from the mediation layer arrive through the three listener interfaces
 * this class implements. Each event is posted to a small thread pool and then handed to the
 * matching Unity listener stored by setCallbacks. Call setCallbacks before initialize: any event
 * that arrives while its Unity listener is still null is dropped without error.
 */
package `in`.mellavo.admon.unity

import `in`.mellavo.admon.AdmonConfig
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.callbacks.AudioMediationListeners
import `in`.mellavo.admon.callbacks.FeatureListeners
import `in`.mellavo.admon.callbacks.MediationListeners
import `in`.mellavo.admon.unity.callbacks.UnityAudioMediationListeners
import `in`.mellavo.admon.unity.callbacks.UnityFeatureListeners
import `in`.mellavo.admon.unity.callbacks.UnityMediationListeners
import `in`.mellavo.admon.util.Logger
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory

/**
 * The same object plays all three listener roles, so initialize can register it once for the
 * mediation, feature and audio callbacks.
 */
class UnityAdmonMediation: MediationListeners, FeatureListeners,
    AudioMediationListeners {

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first accesses still build exactly
         * one object, and every bridge call goes through it.
         */
        val instance: UnityAdmonMediation by lazy { UnityAdmonMediation() }
    }

    /**
     * Each of these three fields is null until setCallbacks runs, and every dispatch reads it with
     * a safe call, so early events are discarded instead of throwing.
     */
    private var unityMediationListeners: UnityMediationListeners? = null
    private var unityFeatureListeners: UnityFeatureListeners? = null
    private var unityAudioMediationListeners: UnityAudioMediationListeners? = null

    // Callbacks to Unity are dispatched off the caller's thread
    private val threadPoolExecutor = ScheduledThreadPoolExecutor(3, SdkThreadFactory())

    /**
     * Threads are daemon threads, so an idle pool never keeps the process alive, and anything
     * uncaught that reaches one of them is logged under a fixed tag.
     */
    private class SdkThreadFactory : ThreadFactory {
        override fun newThread(runnable: Runnable): Thread {
            return Thread(runnable, "AppLovinSdk:Max-Unity-Plugin:shared").apply {
                isDaemon = true
                priority = Thread.NORM_PRIORITY
                uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, exception ->
                    Logger.e(
                        "Util:",
                        "UnityAdmonMediation: Caught unhandled exception $exception"
                    )
                }
            }
        }
    }

    /**
     * Every event is queued as its own task on a pool of up to three threads, so two events raised
     * close together may reach Unity in a different order or at the same time.
     */
    override fun onInitializationFailed() {
        threadPoolExecutor.execute {
            unityMediationListeners?.onInitializationFailed()
        }
    }

    /**
     * The data string is passed on unchanged, and the Unity side reads it.
     */
    override fun onInitialized(data: String) {
        threadPoolExecutor.execute {
            unityMediationListeners?.onInitialized(data)
        }
    }

    override fun onBannerAdLoaded() {

    }

    override fun onBannerAdExpanded() {
        threadPoolExecutor.execute {
            unityMediationListeners?.onBannerAdExpanded()
        }
    }

    override fun onBannerAdCollapsed() {
        threadPoolExecutor.execute {
            unityMediationListeners?.onBannerAdCollapsed()
        }
    }

    override fun onBannerAdClicked() {
        threadPoolExecutor.execute {
            unityMediationListeners?.onBannerAdClicked()
        }
    }

    override fun onBannerAdDisplayFailed(error: String) {
        threadPoolExecutor.execute {
            unityMediationListeners?.onBannerAdDisplayFailed(error)
        }
    }

    override fun onAppOpenAdClicked() {
        threadPoolExecutor.execute {
            unityMediationListeners?.onAppOpenAdClicked()
        }
    }

    override fun onAppOpenAdHidden() {
        threadPoolExecutor.execute {
            unityMediationListeners?.onAppOpenAdHidden()
        }
    }

    override fun onInterstitialAdDisplayed() {
        threadPoolExecutor.execute {
            unityMediationListeners?.onInterstitialAdDisplayed()
        }
    }

    override fun onInterstitialAdHidden() {
        threadPoolExecutor.execute {
            unityMediationListeners?.onInterstitialAdHidden()
        }
    }

    override fun onInterstitialAdDisplayFailed(error: String) {
        threadPoolExecutor.execute {
            unityMediationListeners?.onInterstitialAdDisplayFailed(error)
        }
    }

    override fun onInterstitialAdClicked() {
        threadPoolExecutor.execute {
            unityMediationListeners?.onInterstitialAdClicked()
        }
    }

    /**
     * The reward flag and the progress string are passed on unchanged, in the same order they
     * arrived.
     */
    override fun onRewardedVideoAdHidden(isRewarded: Boolean, mysteryBoxProgress: String) {
        threadPoolExecutor.execute {
            unityMediationListeners?.onRewardedVideoAdHidden(isRewarded, mysteryBoxProgress)
        }
    }

    override fun onRewardedVideoAdClicked() {
        threadPoolExecutor.execute {
            unityMediationListeners?.onRewardedVideoAdClicked()
        }
    }

    override fun onRewardedVideoAdDisplayFailed(error: String) {
        threadPoolExecutor.execute {
            unityMediationListeners?.onRewardedVideoAdDisplayFailed(error)
        }
    }

    override fun onRewardedVideoAdDisplayed() {
        threadPoolExecutor.execute {
            unityMediationListeners?.onRewardedVideoAdDisplayed()
        }
    }

    override fun showXPromoAd() {
        threadPoolExecutor.execute {
            unityMediationListeners?.showXPromoAd()
        }
    }

    /**
     * Both flags are passed on in the positions they were received in, so their meaning is set
     * entirely by the two listener interfaces.
     */
    override fun onAdAvailabilityChanged(intAdAvailable: Boolean, intAdAvailability: Boolean) {
        threadPoolExecutor.execute {
            unityMediationListeners?.onAdAvailabilityChanged(intAdAvailable, intAdAvailability)
        }
    }

    /**
     * Audio events read only the audio listener field, so if that one field is null, only audio
     * callbacks are dropped and other events still arrive.
     */
    override fun onAudioAdLoaded() {
        threadPoolExecutor.execute {
            unityAudioMediationListeners?.onAudioAdLoaded()
        }
    }

    override fun onAudioAdDisplayed() {
        threadPoolExecutor.execute {
            unityAudioMediationListeners?.onAudioAdDisplayed()
        }
    }

    override fun onAudioAdClosed() {
        threadPoolExecutor.execute {
            unityAudioMediationListeners?.onAudioAdClosed()
        }
    }

    override fun updateAudioAdsGameSideRuntime(audioAdsGameSideRuntime: String) {
        threadPoolExecutor.execute {
            unityAudioMediationListeners?.updateAudioAdsGameSideRuntime(audioAdsGameSideRuntime)
        }
    }

    /**
     * Both integer tags are passed on unchanged, so the end toaster can pair itself with the start
     * toaster by the shared adTag.
     */
    override fun showAudioAdToasterOnStart(audioPlacement: Int, adTag: Int) {
        threadPoolExecutor.execute {
            unityAudioMediationListeners?.showAudioAdToasterOnStart(audioPlacement, adTag)
        }
    }

    override fun showAudioAdToasterOnEnd(adTag: Int) {
        threadPoolExecutor.execute {
            unityAudioMediationListeners?.showAudioAdToasterOnEnd(adTag)
        }
    }

    override fun onAdRevenuePaid(
        adName: String,
        adUnitId: String,
        networkName: String,
        networkPlacement: String,
        revenue: String,
        formatLabel: String,
        code: Int
    ) {
        threadPoolExecutor.execute {
            unityMediationListeners?.onAdRevenuePaid(
                adName,
                adUnitId,
                networkName,
                networkPlacement,
                revenue,
                formatLabel
            )
        }
    }

    override fun showScreenTransitionAdBreakScreen(
        screenTransitionCount: Int,
        layer: Int,
        gamePlacementName: String
    ) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * Feature data goes to the feature listener, not the mediation listener, and the string is
     * passed through as it is.
     */
    override fun rvCoolDownPayersData(data: String) {
        threadPoolExecutor.execute {
            unityFeatureListeners?.rvCoolDownPayersData(data)
        }
    }

    override fun rvAfterRewardData(data: String) {
        threadPoolExecutor.execute {
            unityFeatureListeners?.rvAfterRewardData(data)
        }
    }

    /**
     * All three listeners are replaced together. Calling this again switches every route at once,
     * and the next queued event reads whichever value the field holds when its task runs.
     */
    fun setCallbacks(
        mediationListener: UnityMediationListeners,
        featureListener: UnityFeatureListeners,
        audioMediationListener: UnityAudioMediationListeners
    ) {
        unityMediationListeners = mediationListener
        unityFeatureListeners = featureListener
        unityAudioMediationListeners = audioMediationListener
    }

    /**
     * Callbacks are registered before initialize so that events raised during initialization, such
     * as onInitialized or onInitializationFailed, already have a receiver. The singleton is passed
     * rather than this, so the registered target is always the shared instance.
     */
    fun initialize(admonConfig: AdmonConfig) {
        AdmonMediation.instance.setCallbacks(instance, instance, instance)
        AdmonMediation.instance.initialize(admonConfig)
    }

    /**
     * Unity's entry: it can hand in only the proxy interface, which UnityAdmonConfig turns into
     * the AdmonConfig above.
     */
    fun initialize(config: UnityAdmonConfigProxy) {
        initialize(UnityAdmonConfig(config))
    }

    /**
     * Returns false and does nothing if mediation is not initialized. True means only that the
     * request was passed on, not that a banner actually appeared.
     */
    fun showBanner(): Boolean {
        if (!AdmonMediation.instance.isInitialized) return false
        AdmonMediation.instance.mediation.showBanner()
        return true
    }

    fun hideBanner(): Boolean {
        if (!AdmonMediation.instance.isInitialized) return false
        AdmonMediation.instance.mediation.hideBanner()
        return true
    }

    /**
     * Uses the same guard as showBanner: false means the call was skipped because initialization
     * has not finished.
     */
    fun showInterstitial(): Boolean {
        if (!AdmonMediation.instance.isInitialized) return false
        AdmonMediation.instance.mediation.showInterstitial()
        return true
    }

    /**
     * The reward outcome is not returned here. It arrives later through onRewardedVideoAdHidden.
     */
    fun showRewardedVideo(): Boolean {
        if (!AdmonMediation.instance.isInitialized) return false
        AdmonMediation.instance.mediation.showRewardedVideo()
        return true
    }

    /**
     * Unlike the show methods, the lifecycle and setter calls from here on have no initialization
     * check and always forward.
     */
    fun onAction(data: String) {
        AdmonMediation.instance.onAction(data)
    }

    fun onAppResume(showAd: Boolean) {
        AdmonMediation.instance.onAppResume(showAd)
    }

    fun onAppPause() {
        AdmonMediation.instance.onAppPause()
    }

    /**
     * Consent calls go straight to the mediation object, with no initialization guard.
     */
    fun grantConsent() {
        AdmonMediation.instance.mediation.grantConsent()
    }

    fun revokeConsent() {
        AdmonMediation.instance.mediation.revokeConsent()
    }

    fun setPuzzleNum(puzzleNum: Int) {
        AdmonMediation.instance.setPuzzleNum(puzzleNum)
    }

    fun setPuzzleClearThresholdStatus(status: Boolean) {
        AdmonMediation.instance.setPuzzleClearThresholdStatus(status)
    }

    fun setScreenAfterAppPause(screen: String) {
        AdmonMediation.instance.setScreenAfterAppPause(screen)
    }

    /**
     * This also reaches the mediation object directly, without checking whether initialization has
     * finished.
     */
    fun showMediationDebugger() {
        AdmonMediation.instance.mediation.showMediationDebugger()
    }
}

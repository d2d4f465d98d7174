/*
 * Implements AudioPlatform for Android by forwarding each call to AndroidEvtaVioMediation or
 * AndroidOdeeoMediation, chosen by the method's evtaVio or odeeo prefix. The class holds no
 * state, so the two mediation objects own all ad and consent state.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.audio.evtaVio.AndroidEvtaVioMediation
import `in`.mellavo.admon.audio.odeeo.AndroidOdeeoMediation

internal class AndroidAudioPlatform : AudioPlatform {
    override fun evtaVioForceCloseAd() {
        AndroidEvtaVioMediation.forceCloseAd()
    }

    override fun evtaVioInitialize(key: String, verboseLogging: Boolean) {
        AndroidEvtaVioMediation.initialize(key, verboseLogging)
    }

    override fun evtaVioPauseAd() {
        AndroidEvtaVioMediation.pauseAd()
    }

    override fun evtaVioResumeAd() {
        AndroidEvtaVioMediation.resumeAd()
    }

    /**
     * listeningTimeInSeconds is passed on unchecked, so zero or negative values reach the
     * delegate, and its Boolean result comes back unchanged.
     */
    override fun evtaVioShow(listeningTimeInSeconds: Int): Boolean {
        return AndroidEvtaVioMediation.show(listeningTimeInSeconds)
    }

    override fun evtaVioUpdateAvailability() {
        AndroidEvtaVioMediation.updateAvailability()
    }

    override fun odeeoAdAvailable(): Boolean {
        return AndroidOdeeoMediation.isAdAvailable()
    }

    /**
     * isPermanent is passed straight through, and the delegate's Boolean is returned as given.
     */
    override fun odeeoDestroyAd(isPermanent: Boolean): Boolean {
        return AndroidOdeeoMediation.destroy(isPermanent)
    }

    override fun odeeoForceCloseAd() {
        AndroidOdeeoMediation.forceCloseAd()
    }

    override fun odeeoGrantConsent() {
        AndroidOdeeoMediation.grantConsent()
    }

    /**
     * variant is forwarded as is; a later variant from odeeoUpdateVariant goes to updateLogoAds,
     * not back through initialize.
     */
    override fun odeeoInitialize(key: String, variant: Int) {
        AndroidOdeeoMediation.initialize(key, variant)
    }

    override fun odeeoPauseAd() {
        AndroidOdeeoMediation.pauseAd()
    }

    override fun odeeoResumeAd() {
        AndroidOdeeoMediation.resumeAd()
    }

    override fun odeeoRevokeConsent() {
        AndroidOdeeoMediation.revokeConsent()
    }

    override fun odeeoShow() {
        AndroidOdeeoMediation.show()
    }

    override fun odeeoUpdateVariant(variant: Int) {
        AndroidOdeeoMediation.updateLogoAds(variant)
    }

    /**
     * Asks the plugin again and returns its last answer; the plugin may answer later, so a first
     * call can still see the previous answer.
     */
    override fun evtaVioIsAdAvailable(): Boolean {
        AndroidEvtaVioMediation.updateAvailability()
        return AndroidEvtaVioMediation.isAdAvailable
    }

    override fun evtaVioGetEstimatedCpm(): Float {
        return AndroidEvtaVioMediation.estimatedCpm
    }

    // The caching variants belong to audio as a mediation source, which Android serves through the
    // non-caching calls above.
    override fun evtaVioCachingInitialize(privacyPolicyUrl: String, consentStatus: Boolean) {
        AndroidEvtaVioMediation.initialize(privacyPolicyUrl, consentStatus)
    }

    override fun evtaVioCachingForceCloseAd() {
        AndroidEvtaVioMediation.forceCloseAd()
    }

    override fun evtaVioCachingPauseAd() {
        AndroidEvtaVioMediation.pauseAd()
    }

    override fun evtaVioCachingResumeAd() {
        AndroidEvtaVioMediation.resumeAd()
    }

    override fun odeeoCachingGrantConsent() {
        AndroidOdeeoMediation.grantConsent()
    }

    override fun odeeoCachingRevokeConsent() {
        AndroidOdeeoMediation.revokeConsent()
    }

    override fun odeeoCachingInitialize(apiToken: String, exposureAbTest: Int) {
        AndroidOdeeoMediation.initialize(apiToken, exposureAbTest)
    }

    override fun odeeoCachingIsInitialized(): Boolean {
        return AndroidOdeeoMediation.isInitialized()
    }

}

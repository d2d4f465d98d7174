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

}

/*
 * Owns the single Odeeo audio icon AdUnit and places it through OdeeoGamePosition. isInitialized
 * guards creation, and destroyAd clears both the flag and the AdUnit so initLogoAds can build a
 * new one.
 */
package `in`.mellavo.admon.audio.odeeo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import io.odeeo.sdk.AdListener
import io.odeeo.sdk.AdUnit

internal class OdeeoLogo {
    private var adUnit: AdUnit? = null
    private val odeeoGamePosition: OdeeoGamePosition = OdeeoGamePosition()
    private var isInitialized = false

    /**
     * If removeAd or release throws, the AdUnit and flag stay unchanged and false is returned.
     */
    fun destroyAd(): Boolean {
        var flag = false
        if (adUnit != null) {
            try {
                adUnit!!.removeAd()
                adUnit!!.release()
                adUnit = null
                isInitialized = false
                flag = true
            } catch (e: Exception) {
                Logger.e("Audio:", "Odeeo: exception while destroying ad", e)
            }
        }
        return flag
    }

    fun forceCloseAd() {
        adUnit!!.removeAd()
    }

    fun getIsInitialized(): Boolean {
        return isInitialized
    }

    /**
     * Does nothing when already initialized or when the placement id chosen by test mode is
     * invalid; in that case the flag stays false, so callers skip showing.
     */
    fun initLogoAds(listener: AdListener?, gameId: Int, uiVariant: Int) {
        if (isInitialized) return
        val placementId =
            if (AdmonMediation.instance.admonConfig.testMode()) GameSpecificUtil.odeeoPlacementIdStaging() else GameSpecificUtil.odeeoPlacementIdProd()
        if (!MediationUtil.isValidString(placementId)) {
            return
        }
        isInitialized = true
        adUnit = AdUnit(
            AdmonMediationSettings.instance.activity!!,
            AdUnit.PlacementType.AudioIconAd,
            listener,
            placementId
        )
        odeeoGamePosition.setLogoPosition(adUnit!!, gameId, uiVariant)
    }

    fun isAdAvailable(): Boolean {
        // Returns false when no AdUnit exists, for example after destroyAd.
        return if (adUnit == null) false else adUnit!!.isAdAvailable
    }

    fun showAd() {
        adUnit!!.showAd()
    }

    fun updateLogoAds(gameId: Int, uiVariant: Int) {
        odeeoGamePosition.setLogoPosition(adUnit!!, gameId, uiVariant)
    }
}

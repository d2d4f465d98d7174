/*
 * Confirmed click for banners: over banners filled by the listed networks, a click-absorbing
 * overlay is shown, so a tap must be confirmed. After clickLimit confirmed-click sessions the player
 * is moved to the alternate banner ad unit, which replaces the configured banner units. The
 * runtime "admon_confirmed_click" reads "variants:networks:alternateAdUnit:clickLimit" (networks
 * joined by "_"); the state ("sessions@alternateActive") is saved under "cc" by
 * MaxFeatureController.
 */
package `in`.mellavo.admon.mediation.max.feature.banner.confirmedClick

import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.mediation.max.feature.FeatureRuntimeParser
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class ConfirmedClickController {
    private var enabled = false
    val isFeatureEnabled: Boolean
        @JvmName("isFeatureEnabledValue") get() = enabled
    fun isFeatureEnabled(): Boolean = enabled

    private var alternateActive = false
    val isAlternateAdUnitActive: Boolean
        @JvmName("isAlternateAdUnitActiveValue") get() = alternateActive && MediationUtil.isValidString(alternateAdUnit)
    fun isAlternateAdUnitActive(): Boolean = alternateActive && MediationUtil.isValidString(alternateAdUnit)

    var alternateAdUnit: String = ""
        private set
    private var overlayNetworks: List<String> = emptyList()
    private var clickLimit = -1
    private var sessions = 0

    fun initialize() {
        val runtime = FeatureRuntimeParser("admon_confirmed_click")
        overlayNetworks = runtime.string(1, "").split("_").filter { it.isNotEmpty() }
        alternateAdUnit = runtime.string(2, "")
        clickLimit = runtime.int(3, -1)
        enabled = runtime.isLoaded && FeatureUtil.isUserVariantEligible(MediationConstants.AD_TYPE_BANNER, runtime.ints(0, emptyList()))
        if (enabled) {
            sessions++
            if (clickLimit in 0..sessions) alternateActive = true
        }
        Logger.d("Mediation: Max: Feature:", "ConfirmedClick: enabled $enabled alternate $alternateActive")
    }

    fun isBannerOverlayActive(loadedNetwork: String, adUnitId: String): Boolean {
        return enabled && adUnitId != alternateAdUnit && overlayNetworks.any { it.equals(loadedNetwork, true) }
    }

    fun loadData(data: String?) {
        val parts = data?.split("@") ?: return
        sessions = parts.getOrNull(0)?.toIntOrNull() ?: 0
        alternateActive = parts.getOrNull(1) == "1"
    }

    fun saveData(): String? = "$sessions@${if (alternateActive) 1 else 0}"
}

/*
 * The Google Mobile Ads calls shared by the AdMob source and the AdMob post-bid network: SDK
 * start-up, ad requests with the consent and floor extras, ad info from a response, the shared
 * banner container and the ad inspector.
 */
package `in`.mellavo.admon.adSources.admob

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.ResponseInfo
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.AdData
import `in`.mellavo.admon.util.Logger

class AdmobFunctionality {
    companion object {
        @Volatile
        private var consentStatus = true
        private var sharedBannerContainer: FrameLayout? = null

        fun setConsentStatus(consentStatus: Boolean) {
            this.consentStatus = consentStatus
        }

        fun getAdInfoFromAdObj(responseInfo: ResponseInfo?): AdData {
            if (responseInfo == null) return AdData()
            return AdData(
                responseInfo.mediationAdapterClassName,
                responseInfo.loadedAdapterResponseInfo?.adSourceInstanceId,
                responseInfo.responseId
            )
        }

        /** Non-personalized ads ("npa") without consent; the unit's CPM floor as "cpm_floor". */
        fun createAdRequestWithConsentParams(cpmFloor: String, adUnitName: String): AdRequest.Builder {
            val extras = Bundle()
            if (!consentStatus) extras.putString("npa", "1")
            extras.putString("cpm_floor", cpmFloor)
            Logger.d("MultiMediation:", "admob: request for $adUnitName floor: $cpmFloor consent: $consentStatus")
            return AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        /**
         * One FrameLayout for all banner views, added once to the current activity's content view
         * at the bottom (or the top when the config asks for it); null without an activity.
         */
        fun getSharedBannerContainer(): FrameLayout? {
            val activity = AdmonMediationSettings.instance.activity ?: return null
            if (sharedBannerContainer?.context !== activity) {
                val container = FrameLayout(activity)
                val gravity = if (AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()) Gravity.TOP else Gravity.BOTTOM
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    gravity or Gravity.CENTER_HORIZONTAL
                )
                activity.addContentView(container, params)
                sharedBannerContainer = container
            }
            return sharedBannerContainer
        }
    }

    @Volatile
    var initializationStatus = false
        private set

    val isAdmobInitialized: Boolean
        get() = initializationStatus

    private var initStarted = false
    private val initCallbacks = mutableListOf<AdmobInitCallback>()

    /**
     * Starts the SDK once; every callback given, before or after the start, hears of its end.
     */
    fun initializeGoogleSdk(initCallback: AdmobInitCallback) {
        if (initializationStatus) {
            initCallback.onInitialized()
            return
        }
        initCallbacks.add(initCallback)
        if (initStarted) return
        val activity = AdmonMediationSettings.instance.activity ?: throw IllegalStateException("no activity")
        initStarted = true
        MobileAds.initialize(activity) {
            initializationStatus = true
            Logger.d("MultiMediation:", "admob: sdk initialized")
            for (callback in initCallbacks.toList()) callback.onInitialized()
            initCallbacks.clear()
        }
    }

    fun showMediationDebugger() {
        val activity = AdmonMediationSettings.instance.activity ?: return
        MobileAds.openAdInspector(activity) { error ->
            if (error != null) Logger.d("MultiMediation:", "admob: ad inspector closed: ${error.message}")
        }
    }
}

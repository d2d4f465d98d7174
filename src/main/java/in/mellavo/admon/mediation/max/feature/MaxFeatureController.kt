/*
 * Gathers the Max mediation ad features behind one controller. Some features are created lazily
 * and only handed out while their config flag is on; the banner, interstitial and app-open
 * sub-controllers own their own features, and this class forwards to them. initialize first
 * restores saved banner data from a JSON string in the settings store, then starts the
 * sub-controllers. Impressions are routed to a sub-controller by placement type, and saveData
 * writes banner state back under the same key on an IO coroutine.
 */
package `in`.mellavo.admon.mediation.max.feature

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.mediation.max.feature.appOpen.MaxAppOpenFeatureController
import `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing.SurfacingAppOpen
import `in`.mellavo.admon.mediation.max.feature.banner.MaxBannerFeatureController
import `in`.mellavo.admon.mediation.max.feature.banner.confirmedClick.ConfirmedClickController
import `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners.MultipleBanner
import `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner.PriceCeilingBanner
import `in`.mellavo.admon.mediation.max.feature.dtBuild.DTBuild
import `in`.mellavo.admon.mediation.max.feature.earlyCohort.EarlyCohort
import `in`.mellavo.admon.mediation.max.feature.interstitial.MaxInterstitialFeatureController
import `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3.ITCachingV3
import `in`.mellavo.admon.mediation.max.feature.screenTransitionAds.MediationStaHandler
import `in`.mellavo.admon.mediation.max.feature.selectiveInit.SelectiveInit
import `in`.mellavo.admon.model.FeatureControllerInterface
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

class MaxFeatureController : FeatureControllerInterface {
    /**
     * The instance is built once on first use, while the getter below checks the config flag on
     * every read. Turning the flag off hides the feature without dropping the instance.
     */
    private val dtBuild by lazy { DTBuild() }
    private val dtBuildFeature: DTBuild?
        get() = if (AdmonMediation.instance.admonConfig.featureDTBuildEnabled()) dtBuild else null
    private val earlyCohort by lazy { EarlyCohort() }
    private val earlyCohortFeature: EarlyCohort?
        get() = if (AdmonMediation.instance.admonConfig.featureEarlyCohortEnabled()) earlyCohort else null
    private val selectiveInit by lazy { SelectiveInit() }
    val selectiveInitFeature: SelectiveInit?
        get() = if (AdmonMediation.instance.admonConfig.featureSelectiveInitEnabled()) selectiveInit else null

    /**
     * Exposes the lazily created handler with no config check.
     */
    val mediationStaHandler: MediationStaHandler
        get() = mediationStaHandlerInstance
    private val mediationStaHandlerInstance by lazy { MediationStaHandler() }

    private val maxBannerFeatureController by lazy { MaxBannerFeatureController() }
    val priceCeilingBannerFeature: PriceCeilingBanner?
        get() = maxBannerFeatureController.getPriceCeilingBannerFeature()
    val confirmedClickFeature: ConfirmedClickController?
        get() = maxBannerFeatureController.getConfirmedClickFeature()
    val multipleBannerFeature: MultipleBanner?
        get() = maxBannerFeatureController.getMultipleBannerFeature()

    private val maxInterstitialFeatureController by lazy { MaxInterstitialFeatureController() }
    /**
     * A second name for itCachingV3Feature. Both read through the interstitial controller on each
     * access.
     */
    val itCachingV3: ITCachingV3?
        get() = itCachingV3Feature
    val itCachingV3Feature: ITCachingV3?
        get() = maxInterstitialFeatureController.itCachingV3Feature

    private val maxAppOpenFeatureController by lazy { MaxAppOpenFeatureController() }
    /**
     * A second name for surfacingAppOpenFeature, read from the app-open controller on each access.
     */
    val surfacingAppOpen: SurfacingAppOpen?
        get() = surfacingAppOpenFeature
    val surfacingAppOpenFeature: SurfacingAppOpen?
        get() = maxAppOpenFeatureController.surfacingAppOpenFeature

    /**
     * Restores persisted state for the banner controller only. If the key is missing, nothing is
     * loaded. A string that is not valid JSON, or is not a JSON object, throws here, and
     * initialize does not catch it.
     */
    private fun loadData() {
        val primitiveSettings = DataBaseHelper.instance.primitiveSettings
        val featureData = primitiveSettings.getStringOrNull("ADMON_FEATURES_DATA_STORE")
        if (featureData != null) {
            val featureDataJson: JsonObject = Json.parseToJsonElement(featureData).jsonObject
            maxBannerFeatureController.loadData(featureDataJson)
        }
    }

    override suspend fun initialize() {
        Logger.d("Mediation: Max: Feature:", "MaxFeatureController: initialize")
        // Runs before any sub-controller initializes, so the banner controller already holds its
        // restored data when its initialize call runs below.
        loadData()
        if (AdmonMediation.instance.admonConfig.featureDTBuildEnabled()) {
            dtBuild.initialize()
        }
        if (AdmonMediation.instance.admonConfig.featureEarlyCohortEnabled()) {
            earlyCohort.initialize()
        }
        if (AdmonMediation.instance.admonConfig.featureSelectiveInitEnabled()) {
            selectiveInit.initialize()
        }
        // Banner and interstitial controllers always initialize. App-open initializes only when
        // mediationAppOpenEnabled is true.
        maxBannerFeatureController.initialize()
        maxInterstitialFeatureController.initialize()

        if (AdmonMediation.instance.admonConfig.mediationAppOpenEnabled()) {
            maxAppOpenFeatureController.initialize()
        }
    }

    override fun appPause() {
        maxBannerFeatureController.appPause()
        saveData()
        // The lazy delegate constructs the app-open controller here if initialize never created
        // it.
        maxAppOpenFeatureController.appPause()
    }

    override fun appResume() {
        maxAppOpenFeatureController.appResume()
    }

    override fun getBaseDefaultEligibility(placementType: Int, delayForBuild: Int): Boolean {
        // Only placement type 0 is eligible
        if (placementType != 0) {
            return false
        }

        // Example: with delayForBuild 120 and buildNumber 118 this returns true. With
        // delayForBuild 118 or 0 it returns false.
        return delayForBuild > 0 && delayForBuild > AdmonMediation.instance.applicationData.getBuildNumber()
    }

    override fun getDTBuildInterstitialEligibility(deltaBuild: Int): Boolean{
        // These eligibility calls go through the flag-gated getters, so a disabled feature
        // yields false.
        return dtBuildFeature?.getInterstitialEligibility(deltaBuild) ?: false
    }

    override fun getDTBuildVideoEligibility(deltaBuild: Int): Boolean{
        return dtBuildFeature?.getVideoEligibility(deltaBuild) ?: false
    }

    override fun getDTBuildBannerEligibility(deltaBuild: Int): Boolean{
        return dtBuildFeature?.getBannerEligibility(deltaBuild) ?: false
    }

    override fun getEarlyCohortInterstitialEligibility(deltaBuild: Int): Boolean{
        return earlyCohortFeature?.getInterstitialEligibility(deltaBuild) ?: false
    }

    override fun getEarlyCohortVideoEligibility(deltaBuild: Int): Boolean{
        return earlyCohortFeature?.getVideoEligibility(deltaBuild) ?: false
    }

    override fun getEarlyCohortBannerEligibility(deltaBuild: Int): Boolean{
        return earlyCohortFeature?.getBannerEligibility(deltaBuild) ?: false
    }

    override fun getITCachingV3Eligibility(): Boolean {
        val iTCachingFeature: ITCachingV3? = maxInterstitialFeatureController.itCachingV3Feature
        // A null feature, meaning the interstitial controller does not expose it, yields false.
        // The unit count below yields 0 in the same case.
        return iTCachingFeature != null && iTCachingFeature.isFeatureEnabled()
    }

    override fun getITCachingV3MaxAdUnitCount(): Int {
        val iTCachingFeature: ITCachingV3? = maxInterstitialFeatureController.itCachingV3Feature
        return iTCachingFeature?.maxInterstitialAdUnits ?: 0
    }

    override fun getMultipleBannerEligibility(): Boolean {
        val multipleBannerFeature: MultipleBanner? = maxBannerFeatureController.getMultipleBannerFeature()
        // Same pattern for banners: false if the feature is absent, otherwise its own enabled
        // check decides.
        return multipleBannerFeature != null && multipleBannerFeature.isFeatureEnabled()
    }

    override fun getMultipleBannerMaxAdUnitCount(): Int {
        val multipleBannerFeature: MultipleBanner? = maxBannerFeatureController.getMultipleBannerFeature()
        // 0 when the multiple-banner feature is absent.
        return multipleBannerFeature?.maxBannerAdUnits ?: 0
    }

    override fun getPriceCeilingBannerEligibility(): Boolean {
        val priceCeilingBannerFeature: PriceCeilingBanner? = maxBannerFeatureController.getPriceCeilingBannerFeature()
        // False when the price-ceiling feature is absent.
        return priceCeilingBannerFeature != null && priceCeilingBannerFeature.isFeatureEnabled()
    }

    suspend fun onImpressionReceived(placementType: Int, ecpm: Double) {
        // 1 goes to the interstitial features, 2 to the banner features, 3 and 4 are ignored
        when (placementType) {
            MediationConstants.AD_TYPE_INTERSTITIAL -> {
                maxInterstitialFeatureController.onInterstitialImpressionReceived(ecpm)
            }

            MediationConstants.AD_TYPE_BANNER -> {
                // Banner and interstitial features both get the eCPM as passed in.
                maxBannerFeatureController.onBannerImpressionReceived(ecpm)
            }

            MediationConstants.AD_TYPE_REWARDED, MediationConstants.AD_TYPE_APP_OPEN -> {

            }

            else -> {
                // Only logs. No feature receives an impression with an unknown placement type.
                Logger.e("Feature:", "MaxFeatureController: Placement Type not matched any case in onImpressionReceived.")
            }
        }
    }

    fun onPuzzleClear() {
        maxAppOpenFeatureController.onPuzzleClear()
    }

    /**
     * Makes the launched writes mutually exclusive, so overlapping saveData calls never run
     * putString at the same time.
     */
    private val saveDataLock = Mutex()
    fun saveData() {
        try {
            val primitiveSettings = DataBaseHelper.instance.primitiveSettings
            // The banner controller receives an empty map and returns the entries to persist. Only
            // banner state is saved, which matches what loadData restores.
            val featureData : MutableMap<String, String> = mutableMapOf()
            val savedData = maxBannerFeatureController.saveData(featureData)
            val json: String = buildJsonObject {
                // Every value is stored as a JSON string primitive, giving the flat object that
                // loadData parses on the next initialize.
                savedData.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
            }.toString()

            // The JSON is built on the caller's thread and only the store write moves to IO. The
            // try/catch covers only the synchronous part, so failures inside the launched block
            // are not logged here.
            ExecutorUtil.launchIO({
                saveDataLock.withLock {
                    primitiveSettings.putString("ADMON_FEATURES_DATA_STORE", json)
                }
            })
        } catch (e: Exception) {
            Logger.e("Feature:", "Exception while saving the data", e)
        }
    }
}

/*
 * The host config as seen while automation runs: AdmonMediation wraps the host's AdmonConfig in
 * it, and every setting is answered by the wrapped config.
 */
package in.mellavo.admon.automation;

import in.mellavo.admon.AdmonConfig;
import in.mellavo.admon.audioMediation.audio.model.EvtaVioUiConfig;

import org.jetbrains.annotations.NotNull;

/**
 * Every method below passes the call unchanged to the wrapped config, so each answer follows that
 * config's state at the moment of the call and nothing is cached here; an AdmonConfig method that
 * this class does not override keeps AdmonConfig's own implementation rather than the wrapped
 * config's.
 */
public final class AutomationConfig extends AdmonConfig {
    /**
     * The wrapped config, set once by the constructor and never replaced; it is the only state
     * this class holds, so any effect of a forwarded call lands on it.
     */
    @NotNull
    private final AdmonConfig config;

    /**
     * The argument must not be null; nothing here checks it, so a null would only fail, with a
     * NullPointerException, at the first forwarded call.
     */
    public AutomationConfig(@NotNull AdmonConfig config) {
        this.config = config;
    }

    @Override
    public String syncId() {
        return config.syncId();
    }

    /**
     * File names such as "<gid>-AutomationData.json" and "<gid>-MediationData.json" are built from
     * this value through AdmonMediation's config, so passing it through keeps an automation run on
     * the same data files that the wrapped config would give.
     */
    @Override
    public int gameId() {
        return config.gameId();
    }

    @Override
    public String trackingId() {
        return config.trackingId();
    }

    /**
     * This may return null or an empty string, just as the wrapped config does.
     * AudioFeatureController rejects such a value with isValidString; in AudioMediatedLayer the
     * non-null assertion throws, the exception is caught, and its defaults stay.
     */
    @Override
    public String getRuntime(String key) {
        return config.getRuntime(key);
    }

    @Override
    public String userHashParams() {
        return config.userHashParams();
    }

    @Override
    public String countryCode() {
        return config.countryCode();
    }

    @Override
    public String applicationId() {
        return config.applicationId();
    }

    /**
     * This is one of the few forwarded calls that has an effect rather than a result: the
     * exception goes to the wrapped config's own handling.
     */
    @Override
    public void logException(Exception exception) {
        config.logException(exception);
    }

    @Override
    public String userEmail() {
        return config.userEmail();
    }

    @Override
    public boolean isSubscriber() {
        return config.isSubscriber();
    }

    @Override
    public int walletBalance() {
        return config.walletBalance();
    }

    @Override
    public long purchaseTimestamp() {
        return config.purchaseTimestamp();
    }

    @Override
    public boolean testMode() {
        return config.testMode();
    }

    @Override
    public String trackingServerUrl() {
        return config.trackingServerUrl();
    }

    @Override
    public boolean hasConsent() {
        return config.hasConsent();
    }

    @Override
    public long installTimestamp() {
        return config.installTimestamp();
    }

    @Override
    public String installSource() {
        return config.installSource();
    }

    @Override
    public double totalIAPAmount() {
        return config.totalIAPAmount();
    }

    @Override
    public boolean dtBuild() {
        return config.dtBuild();
    }

    @Override
    public boolean amazonBuild() {
        return config.amazonBuild();
    }

    /**
     * True here is not enough for a run: AutomationController still needs AutomationData.loadData
     * to find data in the automation file before it counts automation as running.
     */
    @Override
    public boolean automationEnabled() {
        return config.automationEnabled();
    }

    @Override
    public boolean mediationInterstitialEnabled() {
        return config.mediationInterstitialEnabled();
    }

    @Override
    public boolean mediationBannerEnabled() {
        return config.mediationBannerEnabled();
    }

    @Override
    public boolean mediationAppOpenEnabled() {
        return config.mediationAppOpenEnabled();
    }

    @Override
    public boolean mediationRewardedVideoEnabled() {
        return config.mediationRewardedVideoEnabled();
    }

    @Override
    public boolean canShowInterstitialAd() {
        return config.canShowInterstitialAd();
    }

    @Override
    public boolean canShowXPromoAds() {
        return config.canShowXPromoAds();
    }

    @Override
    public int dtBuildNumber() {
        return config.dtBuildNumber();
    }

    @Override
    public boolean featureMemoryTrackingEnabled() {
        return config.featureMemoryTrackingEnabled();
    }

    @Override
    public boolean featureAdSurfacingBannerEnabled() {
        return config.featureAdSurfacingBannerEnabled();
    }

    @Override
    public boolean featureAdSurfacingInterstitialEnabled() {
        return config.featureAdSurfacingInterstitialEnabled();
    }

    @Override
    public boolean featureAdSurfacingVideoEnabled() {
        return config.featureAdSurfacingVideoEnabled();
    }

    @Override
    public boolean featureSoundTracking() {
        return config.featureSoundTracking();
    }

    @Override
    public boolean featureConfirmedClickEnabled() {
        return config.featureConfirmedClickEnabled();
    }

    @Override
    public boolean featureNoAdsPricingEnabled() {
        return config.featureNoAdsPricingEnabled();
    }

    @Override
    public boolean featurePriceCeilingBannerEnabled() {
        return config.featurePriceCeilingBannerEnabled();
    }

    @Override
    public boolean featurePostBidEnabled() {
        return config.featurePostBidEnabled();
    }

    @Override
    public boolean featureITCachingV3Enabled() {
        return config.featureITCachingV3Enabled();
    }

    @Override
    public boolean featureWordMasterWithAdsEnabled() {
        return config.featureWordMasterWithAdsEnabled();
    }

    @Override
    public boolean featureDTBuildEnabled() {
        return config.featureDTBuildEnabled();
    }

    @Override
    public boolean featureEarlyCohortEnabled() {
        return config.featureEarlyCohortEnabled();
    }

    @Override
    public boolean featureScreenTransitionAdsEnabled() {
        return config.featureScreenTransitionAdsEnabled();
    }

    @Override
    public boolean featureItAdsPersonalisationEnabled() {
        return config.featureItAdsPersonalisationEnabled();
    }

    @Override
    public boolean featureUIDIntegration() {
        return config.featureUIDIntegration();
    }

    @Override
    public boolean featureMysteryBoxEnabled() {
        return config.featureMysteryBoxEnabled();
    }

    @Override
    public boolean featureLimitedAdTypesInit() {
        return config.featureLimitedAdTypesInit();
    }

    @Override
    public boolean featureMultipleBannerCachingEnabled() {
        return config.featureMultipleBannerCachingEnabled();
    }

    @Override
    public boolean featureForceClose() {
        return config.featureForceClose();
    }

    @Override
    public boolean featureReducedRewardedVideoEnabled() {
        return config.featureReducedRewardedVideoEnabled();
    }

    @Override
    public boolean featureRVAfterReward() {
        return config.featureRVAfterReward();
    }

    @Override
    public boolean featureRVCachingEnabled() {
        return config.featureRVCachingEnabled();
    }

    @Override
    public boolean featureMultiMediationEnabled() {
        return config.featureMultiMediationEnabled();
    }

    @Override
    public boolean featureCustomAdapterEnabled() {
        return config.featureCustomAdapterEnabled();
    }

    @Override
    public boolean featureSelectiveInitEnabled() {
        return config.featureSelectiveInitEnabled();
    }

    @Override
    public boolean featureAudioAdsEnabled() {
        return config.featureAudioAdsEnabled();
    }

    @Override
    public boolean featureAudioAdsCaching() {
        return config.featureAudioAdsCaching();
    }

    @Override
    public boolean featureAppOpenEnabled() {
        return config.featureAppOpenEnabled();
    }

    @Override
    public boolean featureRVCoolDownPayersEnabled() {
        return config.featureRVCoolDownPayersEnabled();
    }

    /**
     * AudioFeatureController and AudioMediatedLayer each map variant 1 and 2 to a runtime key and
     * return early on any other value, so a 0 from here leaves audio ads off and the Odeeo CPM
     * multiplier at 1.0 with switch 1.
     */
    @Override
    public int getExperimentVariant(String experimentName) {
        return config.getExperimentVariant(experimentName);
    }

    @Override
    public boolean mediationBannerPlacementAtTop() {
        return config.mediationBannerPlacementAtTop();
    }

    @Override
    public boolean getIsAnyInorganicItRuntimesActive() {
        return config.getIsAnyInorganicItRuntimesActive();
    }

    @Override
    public boolean isUserNoAdsBuyer() {
        return config.isUserNoAdsBuyer();
    }

    /**
     * The wrapped config's array is returned as is, with no copy made here, so callers share
     * whatever array that config hands out; the continue-screen and discontinue-popup getters
     * below behave the same way.
     */
    @Override
    public String[] getAudioTriggerScreens() {
        return config.getAudioTriggerScreens();
    }

    @Override
    public String[] getAudioContinueScreens() {
        return config.getAudioContinueScreens();
    }

    @Override
    public String[] getAudioDiscontinuePopups() {
        return config.getAudioDiscontinuePopups();
    }

    /**
     * Nothing is stored in this object: the selection is made on the wrapped config, which is also
     * the object that getEvtaVioUIConfig below asks.
     */
    @Override
    public void setEvtaVioUiConfig(int configIndex) {
        config.setEvtaVioUiConfig(configIndex);
    }

    /**
     * Returns whatever the wrapped config gives for the index, null included; this method does not
     * check the index range, so that rule belongs to the wrapped config.
     */
    @Override
    public EvtaVioUiConfig getEvtaVioUIConfig(int configIndex) {
        return config.getEvtaVioUIConfig(configIndex);
    }

    @Override
    public boolean getGameStatusToShowAppOpen() {
        return config.getGameStatusToShowAppOpen();
    }

    @Override
    public int getVideoLimit() {
        return config.getVideoLimit();
    }
}

/*
 * Declares the host-side settings the ad code reads: identity and tracking strings, user purchase
 * and consent state, install data, experiment variants and a long run of switches. Abstract
 * members must be supplied by each host, and the rest carry defaults so a host overrides only what
 * it uses. The defaults are uneven. The per-format mediation switches and the app-open game-status
 * check return true. Every feature flag and permission returns false, strings and arrays are
 * empty, and the audio UI config is null.
 */
package in.mellavo.admon;

import in.mellavo.admon.audioMediation.audio.model.EvtaVioUiConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses must implement every abstract accessor. No concrete method here reads any state, so
 * each default is a fixed value until it is overridden.
 */
public abstract class AdmonConfig {
    @NotNull
    public abstract String syncId();

    public abstract int gameId();

    @NotNull
    public abstract String trackingId();

    /**
     * Must return a non-null string for any key, so an implementation with no stored value has to
     * return something other than null to honour the annotation.
     */
    @NotNull
    public abstract String getRuntime(@NotNull String key);

    @NotNull
    public abstract String userHashParams();

    /**
     * The empty string is the default for countryCode, applicationId, userEmail and installSource,
     * so a missing value and a blank one look the same unless the host overrides these.
     */
    @NotNull
    public String countryCode() {
        return "";
    }

    @NotNull
    public String applicationId() {
        return "";
    }

    public abstract void logException(@NotNull Exception exception);

    @NotNull
    public String userEmail() {
        return "";
    }

    public abstract boolean isSubscriber();

    public abstract int walletBalance();

    public abstract long purchaseTimestamp();

    public boolean testMode() {
        return false;
    }

    /**
     * URL of the tracking server that events are uploaded to: the tracking host, whose base
     * (scheme and host) the property server.track.tracking-host.example replaces when set.
     */
    @NotNull
    public String trackingServerUrl() {
        String base = System.getProperty("server.track.tracking-host.example", "https://track.tracking-host.example");
        return base + "/tracking/rest";
    }

    public abstract boolean hasConsent();

    public abstract long installTimestamp();

    @NotNull
    public String installSource() {
        return "";
    }

    public abstract double totalIAPAmount();

    public boolean dtBuild() {
        return false;
    }

    public boolean amazonBuild() {
        return false;
    }

    public boolean automationEnabled() {
        return false;
    }

    /**
     * The four mediation*Enabled switches default to true, unlike the feature* flags below. A host
     * that overrides nothing still has mediation on for interstitial, banner, app-open and
     * rewarded video.
     */
    public boolean mediationInterstitialEnabled() {
        return true;
    }

    public boolean mediationBannerEnabled() {
        return true;
    }

    public boolean mediationAppOpenEnabled() {
        return true;
    }

    public boolean mediationRewardedVideoEnabled() {
        return true;
    }

    public boolean canShowInterstitialAd() {
        return false;
    }

    public boolean canShowXPromoAds() {
        return false;
    }

    public int dtBuildNumber() {
        return 0;
    }

    /**
     * Every feature* flag from here down defaults to false, so each feature stays off until a host
     * overrides its method to return true.
     */
    public boolean featureMemoryTrackingEnabled() {
        return false;
    }

    public boolean featureAdSurfacingBannerEnabled() {
        return false;
    }

    public boolean featureAdSurfacingInterstitialEnabled() {
        return false;
    }

    public boolean featureAdSurfacingVideoEnabled() {
        return false;
    }

    public boolean featureSoundTracking() {
        return false;
    }

    public boolean featureConfirmedClickEnabled() {
        return false;
    }

    public boolean featureNoAdsPricingEnabled() {
        return false;
    }

    public boolean featurePriceCeilingBannerEnabled() {
        return false;
    }

    public boolean featurePostBidEnabled() {
        return false;
    }

    public boolean featureITCachingV3Enabled() {
        return false;
    }

    public boolean featureWordMasterWithAdsEnabled() {
        return false;
    }

    public boolean featureDTBuildEnabled() {
        return false;
    }

    public boolean featureEarlyCohortEnabled() {
        return false;
    }

    public boolean featureScreenTransitionAdsEnabled() {
        return false;
    }

    public boolean featureItAdsPersonalisationEnabled() {
        return false;
    }

    public boolean featureUIDIntegration() {
        return false;
    }

    public boolean featureMysteryBoxEnabled() {
        return false;
    }

    public boolean featureLimitedAdTypesInit() {
        return false;
    }

    public boolean featureMultipleBannerCachingEnabled() {
        return false;
    }

    public boolean featureForceClose() {
        return false;
    }

    public boolean featureReducedRewardedVideoEnabled() {
        return false;
    }

    public boolean featureRVAfterReward() {
        return false;
    }

    public boolean featureRVCachingEnabled() {
        return false;
    }

    public boolean featureMultiMediationEnabled() {
        return false;
    }

    public boolean featureCustomAdapterEnabled() {
        return false;
    }

    public boolean featureSelectiveInitEnabled() {
        return false;
    }

    public boolean featureAudioAdsEnabled() {
        return false;
    }

    public boolean featureAudioAdsCaching() {
        return false;
    }

    public boolean featureAppOpenEnabled() {
        return false;
    }

    public boolean featureRVCoolDownPayersEnabled() {
        return false;
    }

    /**
     * Abstract, so every host must return an int for any experiment name it is asked about.
     */
    public abstract int getExperimentVariant(@NotNull String experimentName);

    public boolean mediationBannerPlacementAtTop() {
        return false;
    }

    public boolean getIsAnyInorganicItRuntimesActive() {
        return false;
    }

    public boolean isUserNoAdsBuyer() {
        return false;
    }

    /**
     * Each audio screen list defaults to a fresh empty array rather than null, so callers can loop
     * over it without a null check.
     */
    @NotNull
    public String[] getAudioTriggerScreens() {
        return new String[]{};
    }

    @NotNull
    public String[] getAudioContinueScreens() {
        return new String[]{};
    }

    @NotNull
    public String[] getAudioDiscontinuePopups() {
        return new String[]{};
    }

    /**
     * The default body does nothing and the getter below returns null for every index, so a host
     * must override both before any audio UI config exists.
     */
    public void setEvtaVioUiConfig(int configIndex) {
        return;
    }

    @Nullable
    public EvtaVioUiConfig getEvtaVioUIConfig(int configIndex) {
        return null;
    }

    /**
     * Defaults to true, the only yes here outside the mediation switches.
     */
    public boolean getGameStatusToShowAppOpen() {
        return true;
    }

    public int getVideoLimit() {
        return 0;
    }

}

/*
 * Declares the configuration and reporting callbacks that an implementer supplies. They cover
 * identifiers, install, purchase and subscription data, screen and popup name arrays, and a long
 * set of boolean feature switches. It also declares an experiment-variant lookup, a runtime key
 * lookup and an exception sink. Every member is an abstract accessor with no shared state, so the
 * implementer alone decides where each value comes from and how fresh it is.
 */
package in.mellavo.admon.unity;

import org.jetbrains.annotations.NotNull;

public interface UnityAdmonConfigProxy {
    @NotNull String applicationId();

    /**
     * The arrays are declared non-null, so an implementation with no entries should return an
     * empty array rather than null.
     */
    @NotNull String[] getAudioTriggerScreens();

    @NotNull String[] getAudioContinueScreens();

    @NotNull String[] getAudioDiscontinuePopups();

    boolean dtBuild();

    boolean hasConsent();

    boolean amazonBuild();

    boolean testMode();

    int dtBuildNumber();

    boolean isSubscriber();

    @NotNull String trackingId();

    double totalIAPAmount();

    @NotNull String installSource();

    long installTimestamp();

    long purchaseTimestamp();

    @NotNull String userEmail();

    // Country information
    @NotNull String countryCode();

    int walletBalance();

    // Experiments
    int getExperimentVariant(@NotNull String experimentName);

    /**
     * Both the key and the returned value are declared non-null, so a missing key has to map to
     * some non-null string chosen by the implementation.
     */
    @NotNull String getRuntime(@NotNull String key);

    @NotNull String syncId();

    int getVideoLimit();

    boolean featureMultiMediationEnabled();

    /**
     * The three per-format mediation switches are independent booleans, and none of them is
     * derived from featureMultiMediationEnabled by this interface.
     */
    boolean mediationInterstitialEnabled();
    boolean mediationRewardedVideoEnabled();
    boolean mediationBannerEnabled();

    boolean mediationBannerPlacementAtTop();

    boolean mediationAppOpenEnabled();

    boolean featureForceClose();

    boolean featurePostBidEnabled();

    boolean featureRVCachingEnabled();

    boolean featureAdSurfacingInterstitialEnabled();

    boolean featureAdSurfacingBannerEnabled();

    boolean featureAdSurfacingVideoEnabled();

    boolean featureDTBuildEnabled();

    boolean featureUIDIntegration();

    boolean featureConfirmedClickEnabled();

    boolean featureAppOpenEnabled();

    boolean featureMemoryTrackingEnabled();

    boolean featureSoundTracking();

    boolean featureMultipleBannerCachingEnabled();

    boolean featurePriceCeilingBannerEnabled();

    boolean featureRVCoolDownPayersEnabled();

    boolean featureEarlyCohortEnabled();

    boolean featureSelectiveInitEnabled();

    boolean featureAudioAdsEnabled();

    boolean featureReducedRewardedVideoEnabled();

    boolean getGameStatusToShowAppOpen();

    boolean featureLimitedAdTypesInit();

    boolean featureRVAfterReward();

    boolean featureITCachingV3Enabled();

    // errors reporting
    void logException(@NotNull Exception exception);

    // current game info
    int gameId();

    // whether xpromo ads can be shown
    boolean canShowXPromoAds();

    @NotNull String userHashParams();
}

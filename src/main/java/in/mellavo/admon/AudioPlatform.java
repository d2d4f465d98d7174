/*
 * Defines the calls the ad code makes into two audio ad SDKs, EvtaVio and Odeeo, each with a
 * caching and a non-caching variant. Each variant has its own initialize entry point, and its own
 * pause, resume and force-close calls. For EvtaVio, consent goes in as an initialize argument.
 * For Odeeo, it is set through separate grant and revoke calls per variant, and Odeeo's initialize
 * takes an exposure A/B value that odeeoUpdateVariant can change later.
 */
package in.mellavo.admon;

import org.jetbrains.annotations.NotNull;

/**
 * Only the availability checks, evtaVioShow, odeeoDestroyAd, odeeoCachingIsInitialized and the
 * CPM estimate return values. Every other member returns void, so callers get no result from it.
 */
public interface AudioPlatform {

    /** Initialize the EvtaVio audio ads SDK (non-caching variant). */
    void evtaVioInitialize(@NotNull String privacyPolicyUrl, boolean consentStatus);

    /** Initialize the EvtaVio audio ads SDK with caching (caching variant). */
    void evtaVioCachingInitialize(@NotNull String privacyPolicyUrl, boolean consentStatus);

    /** Check if an EvtaVio ad is available. */
    boolean evtaVioIsAdAvailable();

    /** Update EvtaVio ad availability status. */
    void evtaVioUpdateAvailability();

    /** Show an EvtaVio ad. */
    boolean evtaVioShow(int retryCount);

    /** Force-close an EvtaVio ad. */
    void evtaVioForceCloseAd();

    /** Force-close a cached EvtaVio ad. */
    void evtaVioCachingForceCloseAd();

    /** Pause the currently running EvtaVio ad. */
    void evtaVioPauseAd();

    /** Resume a paused EvtaVio ad. */
    void evtaVioResumeAd();

    /** Pause a cached audio ad. */
    void evtaVioCachingPauseAd();

    /** Resume a cached audio ad. */
    void evtaVioCachingResumeAd();

    /** Check if an Odeeo audio ad is available. */
    boolean odeeoAdAvailable();

    /** Initialize the Odeeo SDK. */
    void odeeoInitialize(@NotNull String apiToken, int exposureAbTest);

    /** Show an Odeeo ad. */
    void odeeoShow();

    /** Destroy an Odeeo ad. */
    boolean odeeoDestroyAd(boolean retry);

    /** Force-close an Odeeo ad. */
    void odeeoForceCloseAd();

    /** Pause the Odeeo ad. */
    void odeeoPauseAd();

    /** Resume a paused Odeeo ad. */
    void odeeoResumeAd();

    /** Update Odeeo exposure A/B variant at runtime. */
    void odeeoUpdateVariant(int exposureAbTest);

    /** Returns the estimated CPM of EvtaVio ads. */
    float evtaVioGetEstimatedCpm();

    /** Grant consent for the Odeeo caching audio ad SDK. */
    void odeeoCachingGrantConsent();

    /** Revoke consent for the Odeeo caching audio ad SDK. */
    void odeeoCachingRevokeConsent();

    /** Grant consent for the Odeeo audio ad SDK. */
    void odeeoGrantConsent();

    /** Revoke consent for the Odeeo audio ad SDK. */
    void odeeoRevokeConsent();

    /** Initialize the Odeeo caching audio ad SDK. */
    void odeeoCachingInitialize(@NotNull String apiToken, int exposureAbTest);

    /** Returns true if the Odeeo caching audio ad SDK has been initialized. */
    boolean odeeoCachingIsInitialized();
}

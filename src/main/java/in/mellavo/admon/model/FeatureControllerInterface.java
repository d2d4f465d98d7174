/*
 * Declares the feature-eligibility queries a controller must answer: per-placement checks for
 * banner, interstitial and video across several feature groups, a base check keyed by network and
 * placement, and two integer caps on ad unit counts, alongside app resume and pause hooks.
 */
package in.mellavo.admon.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface FeatureControllerInterface {
    public boolean getDTBuildBannerEligibility(int placement);
    public boolean getDTBuildInterstitialEligibility(int placement);
    public boolean getDTBuildVideoEligibility(int placement);

    public boolean getMultipleBannerEligibility();
    public int getMultipleBannerMaxAdUnitCount();

    public boolean getEarlyCohortBannerEligibility(int placement);
    public boolean getEarlyCohortInterstitialEligibility(int placement);
    public boolean getEarlyCohortVideoEligibility(int placement);

    public boolean getPriceCeilingBannerEligibility();

    public boolean getITCachingV3Eligibility();

    public int getITCachingV3MaxAdUnitCount();

    public boolean getBaseDefaultEligibility(int network, int placement);

    /**
     * Java view of a Kotlin suspend function: it returns Unit or the coroutine-suspended marker,
     * and completion is reported through the continuation.
     */
    @Nullable
    Object initialize(@NotNull Continuation<? super Unit> continuation);

    void appResume();
    void appPause();

}

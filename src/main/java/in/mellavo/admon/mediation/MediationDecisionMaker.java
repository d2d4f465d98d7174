/*
 * Defines the contract a mediation implementation fulfils. Ads are addressed by an int source plus
 * an ad unit id or name. It covers initialisation per source and ad lifecycle callbacks (load,
 * display, click, hide, failure, paid revenue). It also covers app pause/resume and access to the
 * audio ad models and caching controller. The two request/show operations are suspend-style
 * methods that finish with a Boolean through their Continuation.
 */
package in.mellavo.admon.mediation;

import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.multiMediation.adTypeModels.AudioAdRewardedModel;
import in.mellavo.admon.multiMediation.adTypeModels.AudioAdSkippableModel;
import in.mellavo.admon.multiMediation.placementController.audioController.AudioCachingController;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.coroutines.Continuation;

public interface MediationDecisionMaker {
    boolean checkAndShowAd(@NotNull String placement, int source);

    @Nullable
    AdUnit getAdUnitForAdUnitId(@NotNull String adUnitId);

    @Nullable
    AdUnit getAdUnitForAdUnitName(@NotNull String adUnitName);

    @NotNull
    AudioAdRewardedModel getAudioAdRewardedModel();

    @NotNull
    AudioAdSkippableModel getAudioAdSkippableModel();

    @Nullable
    AudioCachingController getAudioCachingController();

    /**
     * Reports, for one source, what initMediation and onMediationSdkInitialized established; the
     * meaning of source values is up to the implementation.
     */
    boolean getInitStatusOfSource(int source);

    void initAudioCachingController();

    boolean initMediation(int source);

    void onAdClicked(int source, @NotNull String adUnitId);

    void onAdDisplayFailed(int source, @NotNull String adUnitId, @NotNull String error);

    void onAdDisplayed(int source, @NotNull String adUnitId, double revenue);

    void onAdHidden(int source, @NotNull String adUnitId);

    void onAdLoadFailed(int source, @NotNull String adUnitId, @NotNull String error);

    void onAdLoaded(int source, @NotNull String adUnitId, double revenue);

    void onAppPause();

    void onAppResume();

    void onMediationSdkInitialized(int source);

    /**
     * Carries the paid-revenue details as strings next to the revenue value and its isPrecise
     * flag.
     */
    void onRevenuePaid(int source, @NotNull String adUnitId, double revenue, boolean isPrecise, @NotNull String networkName, @NotNull String placement, @NotNull String adFormat, @NotNull String extra);

    @Nullable
    Object sendRequestForAdUnit(@NotNull String adUnitName, @NotNull String requestSource, @NotNull Continuation<? super Boolean> continuation);

    @Nullable
    Object showAnyAdAvailable(int source, @NotNull Continuation<? super Boolean> continuation);
}

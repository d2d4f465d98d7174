/*
 * Declares the mediation layer the app drives: a consent-aware initialize, access to the feature
 * controller, and for each ad kind the same trio of an availability check, the list of its names
 * and a show call returning a boolean. Banner show and hide, app lifecycle hooks, consent changes,
 * user id updates and a debugger view complete the surface.
 */
package in.mellavo.admon.model;

import in.mellavo.admon.model.adUnitModel.AdUnit;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface MediationInterface {
    /**
     * Consent is given once at start; revokeConsent and grantConsent change it afterwards.
     */
    void mediationInitialize(boolean gdprConsentGiven);

    @NotNull
    FeatureControllerInterface getFeatureControllerInstance();

    /**
     * Suspend-style call whose result and completion flow through the continuation.
     */
    @Nullable
    Object featureInitialize(@NotNull Continuation<? super Unit> continuation);

    boolean isInterstitialPlacementAvailable();
    @NotNull
    List<String> getInterstitialPlacementNames();
    boolean showInterstitialPlacement();

    boolean isInterstitialAdTypeAvailable();
    @NotNull
    List<String> getInterstitialAdTypeNames();
    boolean showInterstitialAdType();

    boolean isMidPuzzlePlacementAvailable();
    @NotNull
    List<String> getMidPuzzlePlacementNames();
    boolean showMidPuzzlePlacement();

    boolean isRewardedVideoPlacementAvailable();
    @NotNull
    List<String> getRewardedVideoPlacementNames();
    boolean showRewardedVideoPlacement();

    boolean isRewardedVideoAdTypeAvailable();
    @NotNull
    List<String> getRewardedVideoAdTypeNames();
    boolean showRewardedVideoAdType();

    boolean showBanner();
    boolean hideBanner();

    void onAppResume();
    void onAppPause();

    /**
     * Annotated nullable, so callers must handle an id with no matching unit.
     */
    @Nullable
    AdUnit getAdUnitForAdUnitId(@NotNull String adUnitId);

    boolean isPlacementPlaying();

    void revokeConsent();
    void grantConsent();

    void updateUserIdentifier(@NotNull String userid);

    void showMediationDebugger();
}

/*
 * Stand-in for the Unity Ads SDK: only the members this project calls; ads answer from the
 * placements they are given and from UnityAdsStandIn (fill).
 * A load fills when the SDK is initialized and fill is on, and makes the placement ready; a show
 * of a ready placement gives start, then complete (COMPLETED); a
 * show of a placement that is not ready fails with NOT_READY.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }
    public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }
    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR }
    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    static boolean initialized = false;
    static final Set<String> ready = new HashSet<>();

    private UnityAds() {}

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        UnityAdsStandIn.post(() -> {
            if (gameId == null || gameId.isEmpty()) {
                listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "Invalid game id");
                return;
            }
            initialized = true;
            listener.onInitializationComplete();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        UnityAdsStandIn.loadedPlacements.add(placementId);
        final boolean init = initialized;
        final boolean fills = init && UnityAdsStandIn.fill;
        UnityAdsStandIn.post(() -> {
            if (fills) {
                ready.add(placementId);
                listener.onUnityAdsAdLoaded(placementId);
            } else {
                listener.onUnityAdsFailedToLoad(placementId, init ? UnityAdsLoadError.NO_FILL : UnityAdsLoadError.INITIALIZE_FAILED, init ? "No fill" : "Not initialized");
            }
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        UnityAdsStandIn.showCount++;
        final boolean ok = ready.remove(placementId);
        UnityAdsStandIn.post(() -> {
            if (!ok) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement not ready");
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }
}

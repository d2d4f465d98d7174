/*
 * Owns the SurfacingAppOpen feature. It is created lazily and exposed only while the
 * featureAppOpenEnabled config flag is on. The flag is rechecked on every pause, resume,
 * puzzle-clear and initialize call, so these calls do nothing while the feature is disabled. They
 * reach the same single instance once it is enabled.
 */
package in.mellavo.admon.mediation.max.feature.appOpen;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.mediation.max.feature.appOpen.surfacing.SurfacingAppOpen;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class MaxAppOpenFeatureController {
    @NotNull
    private final Lazy surfacingAppOpenLazy = LazyKt.lazy(() -> createSurfacingAppOpen());

    private static final SurfacingAppOpen createSurfacingAppOpen() {
        return new SurfacingAppOpen();
    }

    private final SurfacingAppOpen getSurfacingAppOpen() {
        return (SurfacingAppOpen) this.surfacingAppOpenLazy.getValue();
    }

    public final void appPause() {
        SurfacingAppOpen surfacingAppOpenFeature = getSurfacingAppOpenFeature();
        if (surfacingAppOpenFeature != null) {
            surfacingAppOpenFeature.appPause();
        }
    }

    public final void appResume() {
        SurfacingAppOpen surfacingAppOpenFeature = getSurfacingAppOpenFeature();
        if (surfacingAppOpenFeature != null) {
            surfacingAppOpenFeature.appResume();
        }
    }

    @Nullable
    public final SurfacingAppOpen getSurfacingAppOpenFeature() {
        // The config is read on every call rather than cached, so a config change takes effect on
        // the next lifecycle event.
        if (AdmonMediation.Companion.getInstance().getAdmonConfig().featureAppOpenEnabled()) {
            return getSurfacingAppOpen();
        }
        return null;
    }

    @Nullable
    public final Object initialize(@NotNull Continuation<? super Unit> continuation) {
        if (AdmonMediation.Companion.getInstance().getAdmonConfig().featureAppOpenEnabled()) {
            Object result = getSurfacingAppOpen().initialize(continuation);
            // Forwards the suspension marker so the caller resumes once SurfacingAppOpen finishes
            // initializing.
            if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return result;
            }
            return Unit.INSTANCE;
        }
        return Unit.INSTANCE;
    }

    public final void onPuzzleClear() {
        SurfacingAppOpen surfacingAppOpenFeature = getSurfacingAppOpenFeature();
        if (surfacingAppOpenFeature != null) {
            surfacingAppOpenFeature.onPuzzleClear();
        }
    }
}

/*
 * Owns the ITCachingV3 interstitial feature. It is created lazily and returned only while
 * featureITCachingV3Enabled is on. initialize forwards to the feature's initialize. Each
 * interstitial impression feeds its revenue into the feature's revenue cache, and may then
 * re-evaluate dynamic-bid eligibility. Every step fetches the feature again through the
 * config-gated getter, so each step is skipped when the flag is off.
 */
package in.mellavo.admon.mediation.max.feature.interstitial;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.mediation.max.feature.interstitial.itCachingV3.ITCachingV3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class MaxInterstitialFeatureController {
    @NotNull
    private final Lazy itCachingV3Lazy = LazyKt.lazy(() -> createItCachingV3());

    private static final ITCachingV3 createItCachingV3() {
        return new ITCachingV3();
    }

    private final ITCachingV3 getItCachingV3() {
        return (ITCachingV3) this.itCachingV3Lazy.getValue();
    }

    @Nullable
    public final ITCachingV3 getItCachingV3Feature() {
        if (AdmonMediation.Companion.getInstance().getAdmonConfig().featureITCachingV3Enabled()) {
            return getItCachingV3();
        }
        return null;
    }

    @Nullable
    public final Object initialize(@NotNull Continuation<? super Unit> continuation) {
        if (AdmonMediation.Companion.getInstance().getAdmonConfig().featureITCachingV3Enabled()) {
            Object result = getItCachingV3().initialize(continuation);
            if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                return result;
            }
            return Unit.INSTANCE;
        }
        return Unit.INSTANCE;
    }

    @Nullable
    public final Object onInterstitialImpressionReceived(double revenue, @NotNull Continuation<? super Unit> continuation) {
        ITCachingV3 itCachingV3Feature = getItCachingV3Feature();
        if (itCachingV3Feature != null) {
            // Revenue is cached whenever the config flag is on, even when the feature's own
            // isFeatureEnabled check would fail.
            itCachingV3Feature.updateRevenueCache(revenue);
        }
        ITCachingV3 enabledFeature = getItCachingV3Feature();
        // Eligibility is recomputed only when the feature reports itself enabled and dynamic bids
        // are not yet on. Once dynamic bids are enabled, later impressions only update the revenue
        // cache.
        if (enabledFeature != null && enabledFeature.isFeatureEnabled()) {
            ITCachingV3 dynamicBidsFeature = getItCachingV3Feature();
            if (dynamicBidsFeature == null || !dynamicBidsFeature.isDynamicBidsEnabled()) {
                ITCachingV3 eligibilityFeature = getItCachingV3Feature();
                if (eligibilityFeature != null) {
                    Object result = eligibilityFeature.updateDynamicBidsEligibility(continuation);
                    // Forwards the suspension marker so the impression handler completes only
                    // after the eligibility update finishes.
                    if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        return result;
                    }
                    return Unit.INSTANCE;
                }
            }
        }
        return Unit.INSTANCE;
    }
}

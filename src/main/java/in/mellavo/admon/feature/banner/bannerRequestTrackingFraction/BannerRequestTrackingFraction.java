/*
 * Reads a banner-request tracking fraction from the runtime config and rolls a random draw that
 * decides whether this install fires banner-request tracking. The result is kept in application
 * data as a 0/1 flag, together with the fraction it was rolled against. initialize runs
 * loadRuntime first and calls updateEligibility only when parsing succeeds, so a missing or
 * unparseable value leaves any stored flag unchanged. shouldFireTracking only reads the stored
 * flag and never rolls.
 */
package in.mellavo.admon.feature.banner.bannerRequestTrackingFraction;

import kotlin.random.Random;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.model.FeatureInterface;
import in.mellavo.admon.util.Logger;
import in.mellavo.admon.util.MediationUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class BannerRequestTrackingFraction implements FeatureInterface {
    /**
     * Stays 0.0 until loadRuntime parses a value; if updateEligibility runs while it is 0.0, the
     * flag always ends up 0.
     */
    private double trackingFraction;

    @Nullable
    @Override
    public Object initialize(@NotNull Continuation<? super Unit> continuation) {
        Logger.INSTANCE.d("Mediation: Max: Feature:", "BannerRequestTrackingFraction: initialize");
        if (!loadRuntime()) {
            return Unit.INSTANCE;
        }
        Object result = updateEligibility(continuation);
        // Passes the suspension marker through so the coroutine caller can resume later; otherwise
        // initialize completes with Unit.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }

    @Override
    public boolean loadRuntime() {
        String runtime = AdmonMediation.Companion.getInstance().getAdmonConfig().getRuntime("admon_banner_request_tracking_fraction");
        if (!MediationUtil.INSTANCE.isValidString(runtime)) {
            return false;
        }
        try {
            // No range check is applied: values above 1.0 let every draw pass, and values at or
            // below 0 let none pass.
            double parsedFraction = Double.parseDouble(runtime);
            this.trackingFraction = parsedFraction;
            Logger.INSTANCE.d("Mediation: Max: Feature:", "BannerRequestTrackingFraction: Runtime: trackingFraction " + parsedFraction);
            return true;
        } catch (Exception e) {
            Logger.INSTANCE.e("Mediation: Max: Feature:", "BannerRequestTrackingFraction: Could not parse runtime", e);
            return false;
        }
    }

    public final boolean shouldFireTracking() {
        return AdmonMediation.Companion.getInstance().getApplicationData().getBannerRequestTrackingFlag() == 1;
    }

    @Nullable
    @Override
    public Object updateEligibility(@NotNull Continuation<? super Unit> continuation) {
        Logger.INSTANCE.d("Mediation: Max: Feature:", "BannerRequestTrackingFraction: updateEligibilityForTracking: flag - " + AdmonMediation.Companion.getInstance().getApplicationData().getBannerRequestTrackingFlag());
        // Only re-roll when no flag is stored yet or the configured fraction changed
        if (AdmonMediation.Companion.getInstance().getApplicationData().getBannerRequestTrackingFlag() != -1) {
            // A stored flag of -1 means no roll has happened yet. Otherwise the roll is kept only
            // if this exact double equals the fraction that was stored with it.
            if (this.trackingFraction == AdmonMediation.Companion.getInstance().getApplicationData().getBannerRequestTrackingFraction()) {
                return Unit.INSTANCE;
            }
        }
        // Storing the fraction before the roll means a later initialize with the same config keeps
        // the flag instead of rolling again.
        AdmonMediation.Companion.getInstance().getApplicationData().setBannerRequestTrackingFraction(this.trackingFraction);
        // IntRange is inclusive, giving 101 equally likely values from 0.00 to 1.00 in steps of
        // 0.01. With a fraction of 0.25, the draws 0.00 to 0.25 pass, which is 26 out of 101,
        // about 25.7%.
        double randomFraction = RangesKt.random(new IntRange(0, 100), Random.Default) / 100.0d;
        int trackingFlag = 0;
        // The trackingFraction > 0 test stops a fraction of 0 from enabling tracking when the draw
        // is exactly 0.00.
        if (this.trackingFraction > 0.0d && randomFraction <= this.trackingFraction) {
            trackingFlag = 1;
        }
        Logger.INSTANCE.d("Mediation: Max: Feature:", "BannerRequestTrackingFraction: updateEligibilityForTracking: updated flag - " + (trackingFlag != 0));
        AdmonMediation.Companion.getInstance().getApplicationData().setBannerRequestTrackingFlag(trackingFlag);
        return Unit.INSTANCE;
    }
}

/*
 * Sends one interstitial "puzzle_clear" tracking event that records whether mediation reports an
 * interstitial as available, together with the state of the given ad unit. The puzzle type is read
 * up front, and the rest of the payload is built inside the availability callback, so the event
 * goes out whenever that callback runs. sendTracking returns Unit at once without waiting for it.
 */
package in.mellavo.admon.feature.interstitial.itAvailableTracking;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.util.DeviceUtil;
import in.mellavo.admon.util.MediationUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public final class ITAvailableTracking {
    @Nullable
    public final Object sendTracking(@NotNull final AdUnit adUnit, final boolean adUnitLoaded, @NotNull Continuation<? super Unit> continuation) {
        final String puzzleType = AdmonMediation.Companion.getInstance().getApplicationData().getPuzzleType();
        AdmonMediation.Companion.getInstance().getMediation().isInterstitialAvailable(isAvailable -> {
            String availability;
            if (isAvailable) {
                availability = "available";
            } else {
                availability = "not_available";
            }
            // Joins availability, the loaded argument and the online state with "@", for example
            // "available@true@false".
            String availabilityInfo = availability + "@" + adUnitLoaded + "@" + DeviceUtil.INSTANCE.isOnline();
            // Revenue is scaled by 1000 and formatted to two decimals. The request time and puzzle
            // clear time are read when the callback runs.
            String revenueString = MediationUtil.INSTANCE.formatStringDouble(adUnit.getRevenue() * 1000, "%.2f");
            long adTimeSinceRequest = adUnit.getAdTimeSinceRequest();
            String revenueInfo = revenueString + "@" + adTimeSinceRequest + "@" + AdmonMediation.Companion.getInstance().getApplicationData().getPuzzleClearTime();
            AdmonMediation.Companion.getInstance().getMediation().trackAd("interstitial", "puzzle_clear", puzzleType, availabilityInfo, revenueInfo, adUnit.getAdUnitId());
            return Unit.INSTANCE;
        });
        return Unit.INSTANCE;
    }
}

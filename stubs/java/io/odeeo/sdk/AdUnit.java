// Stand-in for the Odeeo audio ad SDK: one audio icon ad unit, only the members this project calls.
// It holds one house ad with a fixed eCPM: the ad is available as soon as the unit exists (while
// OdeeoStandIn.fill is on), showAd plays it (onShow, then onImpression), removeAd stops it (onClose),
// and the SDK's pause/resume reach a playing ad (onPause/onResume).
package io.odeeo.sdk;

import android.app.Activity;

import java.util.UUID;

import io.odeeo.sdk.callbackData.AdData;
import io.odeeo.sdk.callbackData.ImpressionData;

public class AdUnit {
    public enum PlacementType { AudioIconAd }
    public enum CloseReason { AdCompleted, AdRemoved }
    public enum StateChangeReason { AppPaused, AppResumed }
    public enum ErrorShowReason { NoAd, AlreadyPlaying }

    static final double HOUSE_AD_ECPM = 2.0;

    private final PlacementType placementType;
    private final AdListener listener;
    private final String placementId;
    private boolean available = true;
    private boolean playing;
    private boolean paused;
    private AdPosition.IconPosition iconPosition;
    private int iconSize;

    public AdUnit(Activity activity, PlacementType placementType, AdListener listener, String placementId) {
        this.placementType = placementType;
        this.listener = listener;
        this.placementId = placementId;
        OdeeoSDK.adUnits.add(this);
        if (listener != null) listener.onAvailabilityChanged(isAdAvailable(), new AdData(HOUSE_AD_ECPM));
    }

    public boolean isAdAvailable() { return available && OdeeoStandIn.fill && !playing; }

    public void showAd() {
        if (listener == null) return;
        if (!isAdAvailable()) {
            listener.onShowFailed(placementId, playing ? ErrorShowReason.AlreadyPlaying : ErrorShowReason.NoAd, "no ad to show");
            return;
        }
        playing = true;
        listener.onShow();
        listener.onImpression(new ImpressionData(placementId, placementType, UUID.randomUUID().toString(), HOUSE_AD_ECPM / 1000));
    }

    public void removeAd() {
        if (!playing) return;
        playing = false;
        paused = false;
        if (listener != null) listener.onClose(CloseReason.AdRemoved);
    }

    public void release() {
        available = false;
        OdeeoSDK.adUnits.remove(this);
    }

    public void setIconPosition(AdPosition.IconPosition position, int xOffset, int yOffset) { iconPosition = position; }

    public void setIconSize(int size) { iconSize = size; }

    void onAppPause() {
        if (!playing || paused) return;
        paused = true;
        if (listener != null) listener.onPause(StateChangeReason.AppPaused);
    }

    void onAppResume() {
        if (!paused) return;
        paused = false;
        if (listener != null) listener.onResume(StateChangeReason.AppResumed);
    }
}

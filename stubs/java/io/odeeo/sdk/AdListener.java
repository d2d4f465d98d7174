// Stand-in for the Odeeo audio ad SDK: the ad unit listener, only the members this project implements.
package io.odeeo.sdk;

import io.odeeo.sdk.callbackData.AdData;
import io.odeeo.sdk.callbackData.ImpressionData;

public interface AdListener {
    void onAvailabilityChanged(boolean isAvailable, AdData adData);
    void onClick();
    void onClose(AdUnit.CloseReason reason);
    void onImpression(ImpressionData data);
    void onMute(boolean isMuted);
    void onPause(AdUnit.StateChangeReason reason);
    void onResume(AdUnit.StateChangeReason reason);
    void onReward(float amount);
    void onRewardedPopupAppear();
    void onRewardedPopupClosed(AdUnit.CloseReason reason);
    void onShow();
    void onShowFailed(String placementID, AdUnit.ErrorShowReason reason, String error);
}

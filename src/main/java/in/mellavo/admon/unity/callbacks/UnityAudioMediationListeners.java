/*
 * The audio ad events a Unity game receives from UnityAdmonMediation; Unity implements it through
 * an AndroidJavaProxy.
 */
package in.mellavo.admon.unity.callbacks;

public interface UnityAudioMediationListeners {
    void onAudioAdLoaded();
    void onAudioAdDisplayed();
    void onAudioAdClosed();
    void updateAudioAdsGameSideRuntime(String audioAdsGameSideRuntime);
    void showAudioAdToasterOnStart(int audioPlacement, int adTag);
    void showAudioAdToasterOnEnd(int adTag);
}

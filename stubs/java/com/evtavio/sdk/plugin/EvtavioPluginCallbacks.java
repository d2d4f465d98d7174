// Stand-in for the EvtaVio audio ad plugin: the ad lifecycle callbacks this project implements.
package com.evtavio.sdk.plugin;

import android.content.Context;

import enums.PauseReason;
import models.AdAvailability;
import models.AudioAd;

public interface EvtavioPluginCallbacks {
    void error(String error);
    void onAdAvailabilityRequestCompleted(AdAvailability result);
    void onAdPlaybackCompleted();
    void onAdPlaybackPaused(PauseReason pauseReason);
    void onAdPlaybackResumed();
    void onAdPlaybackSkipped();
    void onAdPlaybackStarted(AudioAd audioAd);
    void onAdPlaybackStopped();
    void onAdRequestCompleted(Context context, AudioAd result);
    void onAdRequestFailed(String error);
    void onAdRequestStarted();
}

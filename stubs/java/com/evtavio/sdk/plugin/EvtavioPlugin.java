// Stand-in for the EvtaVio audio ad plugin: only the members this project calls. It serves one house
// audio ad with a fixed estimated CPM (while EvtavioStandIn.fill is on) and plays nothing: a request
// reports request started/completed and playback started at once, or request started/failed without
// fill; stopAd, the skip view, pauseAd and resumePausedAd report stopped, skipped, paused and resumed.
package com.evtavio.sdk.plugin;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;

import enums.AdType;
import enums.BannerSize;
import enums.LanguageType;
import enums.PauseReason;
import models.AdAvailability;
import models.AudioAd;

public class EvtavioPlugin {
    static final float HOUSE_AD_CPM = 1.5f;
    static final float HOUSE_AD_DURATION = 15f;

    private EvtavioPluginCallbacks callbacks;
    private boolean initialized;
    private boolean playing;
    private boolean paused;

    public void setForceTestAds(boolean forceTestAds) {}

    public void initCallbacks(EvtavioPluginCallbacks callbacks) { this.callbacks = callbacks; }

    public void setGdpr(boolean consent, String consentString) {}

    public void init(String key, String pubId, Activity activity, boolean verbose, LanguageType languageType) {
        initialized = key != null && !key.isEmpty() && activity != null;
        if (!initialized && callbacks != null) callbacks.error("invalid key or activity");
    }

    public void getJavaAdAvailability(Activity activity) {
        if (callbacks != null) callbacks.onAdAvailabilityRequestCompleted(new AdAvailability(initialized && !playing && EvtavioStandIn.fill, HOUSE_AD_CPM));
    }

    public void getRequestAndPlayAd(Activity activity, TextView title, TextView countdown, TextView countdownButton,
                                    ProgressBar progressBar, TextView skip, ShapeableImageView parent,
                                    ShapeableImageView banner, AdType adType, BannerSize bannerSize) {
        if (callbacks == null) return;
        if (!initialized || playing) {
            callbacks.onAdRequestFailed(initialized ? "ad already playing" : "not initialized");
            return;
        }
        callbacks.onAdRequestStarted();
        if (!EvtavioStandIn.fill) {
            callbacks.onAdRequestFailed("no fill");
            return;
        }
        AudioAd ad = new AudioAd(HOUSE_AD_DURATION, HOUSE_AD_CPM, HOUSE_AD_CPM / 1000);
        callbacks.onAdRequestCompleted(activity, ad);
        playing = true;
        skip.setOnClickListener(v -> {
            if (!playing) return;
            playing = false;
            paused = false;
            callbacks.onAdPlaybackSkipped();
        });
        callbacks.onAdPlaybackStarted(ad);
    }

    public void stopAd() {
        if (!playing) return;
        playing = false;
        paused = false;
        if (callbacks != null) callbacks.onAdPlaybackStopped();
    }

    public void pauseLifeCycle() {}

    public void pauseAd(Activity activity) {
        if (!playing || paused) return;
        paused = true;
        if (callbacks != null) callbacks.onAdPlaybackPaused(PauseReason.AppInBackground);
    }

    public void resumeLifeCycle(Activity activity) {}

    public void resumePausedAd(Activity activity) {
        if (!paused) return;
        paused = false;
        if (callbacks != null) callbacks.onAdPlaybackResumed();
    }
}

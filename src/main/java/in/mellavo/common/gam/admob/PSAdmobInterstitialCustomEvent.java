/*
 * Loads an AdMob interstitial for a mediation custom event, shows it later on request and forwards
 * its events to the mediation listener. requestInterstitialAd stores the listener, builds the
 * request in createRequest and starts an asynchronous load whose callback keeps the loaded ad in
 * mInterstitialAd. showInterstitial then attaches full-screen callbacks and shows that ad over the
 * activity from PSUtil, so it does something only after a successful load. Both fields are shared
 * between the load and show paths, and the pause, resume and destroy hooks do nothing.
 */
package in.mellavo.common.gam.admob;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.safedk.android.internal.special.SpecialsBridge;

import java.util.Set;

import in.mellavo.common.PSUtil;
import in.mellavo.common.gam.PSGamAds;

public class PSAdmobInterstitialCustomEvent implements CustomEventInterstitial {

    /**
     * Set only by a successful load and cleared by a failed one; showInterstitial relies on it
     * being non-null.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Kept so that showInterstitial, which gets no listener argument, can report opened, clicked
     * and closed events.
     */
    private CustomEventInterstitialListener customEventInterstitialListener;

    @Override
    public void requestInterstitialAd(@NonNull Context context,
                                      @NonNull final CustomEventInterstitialListener customEventInterstitialListener,
                                      @Nullable String parameter,
                                      @NonNull MediationAdRequest mediationAdRequest,
                                      @Nullable Bundle customEventExtra) {
        String adTag = "gam log: interstitial: admob: requestInterstitialAd adUnitId: " + parameter;

        this.customEventInterstitialListener = customEventInterstitialListener;

        AdRequest request = createRequest(mediationAdRequest);

        if (parameter == null) {
            customEventInterstitialListener.onAdFailedToLoad(new AdError(100, "admob ad unit id is null", ""));
            return;
        }

        boolean testing = mediationAdRequest.isTesting();
        // For test requests a fixed ad unit id is loaded instead of the server parameter.
        String adUnitId = testing ? "ca-app-pub-3940256099942544/1033173712" : parameter;

        InterstitialAd.load(context, adUnitId, request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                // Mediation gets no ad object here; it calls showInterstitial when it wants the
                // stored ad displayed.
                customEventInterstitialListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                mInterstitialAd = null;
                customEventInterstitialListener.onAdFailedToLoad(loadAdError);
            }
        });
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void showInterstitial() {
        // If the load has not finished or has failed, show returns without sending any event.
        if (mInterstitialAd == null) {
            return;
        }

        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                customEventInterstitialListener.onAdOpened();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                // A failed show is reported as closed, so mediation sees the ad end rather than an
                // error.
                customEventInterstitialListener.onAdClosed();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                customEventInterstitialListener.onAdClosed();
            }

            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdClicked() {
                customEventInterstitialListener.onAdClicked();
            }
        });

        // The ad is shown over the app activity from PSUtil rather than the context passed at load
        // time.
        SpecialsBridge.interstitialAdShow(mInterstitialAd, PSUtil.getAppActivity());
    }

    private AdRequest createRequest(MediationAdRequest mediationAdRequest) {
        AdRequest.Builder builder = new AdRequest.Builder();

        // Same handling as the banner request: with no consent the npa extra is set to 1, and a
        // null keyword set adds nothing.
        if (!PSGamAds.isConsentAvailable()) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }

        Set<String> keywords = mediationAdRequest.getKeywords();
        if (keywords != null) {
            for (String keyword: keywords) {
                builder.addKeyword(keyword);
            }
        }

        return builder.build();
    }
}

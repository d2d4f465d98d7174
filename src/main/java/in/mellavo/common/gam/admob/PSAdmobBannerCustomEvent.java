/*
 * Loads an AdMob banner as a mediation custom event banner and relays the banner's lifecycle to
 * the mediation listener. requestBannerAd creates the AdView, picks the ad unit, wires an
 * AdListener that forwards each event, then loads a request that createRequest builds from the
 * consent state and the mediation keywords. The AdView is kept in a field so the onPause, onResume
 * and onDestroy calls from mediation reach the same view after the request.
 */
package in.mellavo.common.gam.admob;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.util.Set;

import in.mellavo.common.gam.PSGamAds;

public class PSAdmobBannerCustomEvent implements CustomEventBanner {

    private AdView adView;

    @Override
    public void requestBannerAd(@NonNull Context context,
                                @NonNull final CustomEventBannerListener customEventBannerListener,
                                @Nullable String parameter,
                                @NonNull AdSize adSize,
                                @NonNull MediationAdRequest mediationAdRequest,
                                @Nullable Bundle customEventExtra) {
        String adTag = "gam log: banner: admob: requestBannerAd " + parameter;

        // The view is created before the null check, so onDestroy still has a view to destroy even
        // when the request fails at once.
        adView = new AdView(context);

        if (parameter == null) {
            customEventBannerListener.onAdFailedToLoad(new AdError(100, "admob ad unit id is null", ""));
            return;
        }

        boolean testing = mediationAdRequest.isTesting();
        // In a test request a fixed ad unit id replaces the server-supplied parameter, so the real
        // unit is not loaded while testing.
        String adUnitId = testing ? "ca-app-pub-3940256099942544/6300978111" : parameter;

        adView.setAdUnitId(adUnitId);
        adView.setAdSize(adSize);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The loaded AdView itself is handed to mediation, which places it on screen.
                customEventBannerListener.onAdLoaded(adView);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                String adTag = "gam log: banner: admob: onAdFailedToLoad " + loadAdError.getMessage();

                customEventBannerListener.onAdFailedToLoad(loadAdError);
            }

            @Override
            public void onAdClicked() {
                customEventBannerListener.onAdClicked();
            }

            @Override
            public void onAdOpened() {
                customEventBannerListener.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                customEventBannerListener.onAdClosed();
            }

            @Override
            public void onAdImpression() {
                //nothing
            }
        });

        AdRequest request = createRequest(mediationAdRequest);
        adView.loadAd(request);
    }

    @Override
    public void onDestroy() {
        // adView is null only if no request has come in yet, so lifecycle calls made before
        // requestBannerAd are ignored.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }

    private AdRequest createRequest(MediationAdRequest mediationAdRequest) {
        AdRequest.Builder builder = new AdRequest.Builder();

        // Without consent, the npa extra set to 1 asks AdMob to serve non-personalized ads.
        if (!PSGamAds.isConsentAvailable()) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }

        // Keywords from the mediation request are copied one by one, and a null set adds none.
        Set<String> keywords = mediationAdRequest.getKeywords();
        if (keywords != null) {
            for (String keyword : keywords) {
                builder.addKeyword(keyword);
            }
        }

        return builder.build();
    }
}

/*
 * AdMob mediation custom banner that loads a Facebook Audience Network banner. init must receive
 * the Cocos2dx activity first, because requestBannerAd attaches the new ad view to that activity's
 * frame layout inside a temporary bottom-centred container. When Facebook reports a load or an
 * error, the container is taken off screen and the result is passed to the AdMob listener, with
 * the loaded view handed over for AdMob to place. Clicks are forwarded too, and onDestroy frees
 * the most recent ad view.
 */
package in.crossword.wordplanet;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;

public class FacebookCustomEvent implements CustomEventBanner {

    /**
     * Shared by all instances and dereferenced in requestBannerAd, so init has to run before any
     * banner request.
     */
    private static Cocos2dxActivity activity;
    /**
     * Replaced on every request; onDestroy destroys only the view from the latest one.
     */
    private AdView adView;

    public static void init(Cocos2dxActivity activity) {
        FacebookCustomEvent.activity = activity;
    }

    @Override
    public void requestBannerAd(final Context context,
                                final CustomEventBannerListener customEventBannerListener,
                                final String serverParameter,
                                final AdSize adSize,
                                final MediationAdRequest mediationAdRequest,
                                final Bundle bundle) {

        // The banner height comes from this default or the tablet check below.
        com.facebook.ads.AdSize fSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;

            Log.d("WordPlanet", "custom admob init facebook");
            // Tablets get the taller banner.
            if(Util.isTabletLayout(context)) fSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90;

            // serverParameter, the value AdMob passes from its mediation settings, becomes the
            // Facebook placement ID.
            adView = new AdView(AppActivity.getContext(), serverParameter, fSize);

            // Each request adds a new bottom-centred RelativeLayout to the activity's frame
            // layout. The layout is removed once the ad loads or fails.
            final RelativeLayout relativeLayout = new RelativeLayout(activity);
            activity.getmFrameLayout().addView(relativeLayout);

            RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

            relativeLayout.addView(adView, adParams);

            // The listener is attached before loadAd so no result callback is missed.
            adView.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    Log.i("WordPlanet", "fb custom banner failed with errorcode -> " + error);
                    Log.d("WordPlanet", "FB custom onError: " + error);
                    // Checking the parent first makes removal harmless if the container was
                    // already detached.
                    ViewGroup host = (ViewGroup) relativeLayout.getParent();
                    if (host != null) {
                        host.removeView(relativeLayout);
                    }
                    // Ad failed to load.
                    customEventBannerListener.onAdFailedToLoad(0);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    Log.d("WordPlanet", "FB custom onAdLoaded");

                    // An Android view can have only one parent, so the ad view is detached from
                    // the temporary container before AdMob receives it and adds it to its own
                    // layout.
                    ViewGroup parent = (ViewGroup) adView.getParent();
                    if (parent != null) {
                        parent.removeView(adView);
                    }
                    ViewGroup host = (ViewGroup) relativeLayout.getParent();
                    if (host != null) {
                        host.removeView(relativeLayout);
                    }

                    customEventBannerListener.onAdLoaded(adView);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    Log.d("WordPlanet", "FB custom onAdClicked");
                    // Clicks are passed on so AdMob can count them for this mediated ad.
                    customEventBannerListener.onAdClicked();
                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });

            // Loading is asynchronous; the outcome arrives only through the listener above.
            adView.loadAd();
    }

    @Override
    public void onDestroy() {
        // Guards against onDestroy arriving before any request created a view.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}

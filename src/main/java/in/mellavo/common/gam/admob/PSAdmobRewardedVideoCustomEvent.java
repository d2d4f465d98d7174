/*
 * Serves AdMob rewarded ads through the mediation Adapter interface, acting both as the adapter
 * and as the MediationRewardedAd that mediation later shows. loadRewardedAd reads the ad unit from
 * the server parameters, applies the consent setting and loads asynchronously; on success it
 * stores the ad and the callback object that mediation returns from onSuccess. showAd uses those
 * two fields to attach full-screen callbacks, show the ad over the activity from PSUtil and
 * forward the earned reward. Initialization needs no work and reports success at once, and both
 * version methods report the Mobile Ads SDK version.
 */
package in.mellavo.common.gam.admob;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.safedk.android.internal.special.SpecialsBridge;

import in.mellavo.common.PSUtil;
import in.mellavo.common.gam.PSGamAds;

import java.util.List;

public class PSAdmobRewardedVideoCustomEvent extends Adapter implements MediationRewardedAd {

    /**
     * Key under which the server parameters carry the ad unit id.
     */
    private static final String AD_UNIT_KEY = "parameter";

    private RewardedAd mRewardedAd;
    /**
     * Returned by onSuccess and used for every event sent during a show; it stays null until a
     * load succeeds.
     */
    private MediationRewardedAdCallback mRewardedAdCallback;

    @NonNull
    @Override
    public VersionInfo getVersionInfo() {
        // The SDK version string is split on dots and its first three parts parsed, so 22.1.0
        // becomes major 22, minor 1, micro 0; a string with fewer than three numeric parts throws.
        String versionString = MobileAds.getVersionString();
        String[] components = versionString.split("\\.");

        int major = Integer.parseInt(components[0]);
        int minor = Integer.parseInt(components[1]);
        int micro = Integer.parseInt(components[2]);

        return new VersionInfo(major, minor, micro);
    }

    @NonNull
    @Override
    public VersionInfo getSDKVersionInfo() {
        // Same parsing as getVersionInfo, so the adapter and SDK versions are always reported as
        // equal.
        String versionString = MobileAds.getVersionString();
        String[] components = versionString.split("\\.");

        int major = Integer.parseInt(components[0]);
        int minor = Integer.parseInt(components[1]);
        int micro = Integer.parseInt(components[2]);

        return new VersionInfo(major, minor, micro);
    }

    @Override
    public void initialize(@NonNull Context context,
                           @NonNull InitializationCompleteCallback initializationCompleteCallback,
                           @NonNull List<MediationConfiguration> list) {
        // Nothing is set up here; success is reported straight away so mediation can go on to load
        // ads.
        initializationCompleteCallback.onInitializationSucceeded();
    }

    @Override
    public void loadRewardedAd(final MediationRewardedAdConfiguration mediationRewardedAdConfiguration, final MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        Bundle serverParameters = mediationRewardedAdConfiguration.getServerParameters();
        // A missing key yields null, which ends the load with error code 100 below.
        String parameter = serverParameters.getString(AD_UNIT_KEY);

        String adTag = "gam log: video: admob: loadRewardedAd " + parameter;

        if (parameter == null) {
            mediationAdLoadCallback.onFailure(new AdError(100, "admob ad unit id is null", ""));
            return;
        }

        boolean testing = mediationRewardedAdConfiguration.isTestRequest();
        // For test requests a fixed ad unit id is loaded instead of the server parameter.
        String adUnitId = testing ? "ca-app-pub-3940256099942544/5224354917" : parameter;

        AdRequest.Builder builder = new AdRequest.Builder();

        // Only the consent flag is set here; no mediation keywords are added to this request.
        if (!PSGamAds.isConsentAvailable()) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }

        AdRequest request = builder.build();
        // The load uses the app activity from PSUtil, not a context from the configuration.
        RewardedAd.load(PSUtil.getAppActivity(), adUnitId, request, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
                // Passing this object as the loaded ad is what makes mediation call showAd on it
                // later.
                mRewardedAdCallback = mediationAdLoadCallback.onSuccess(PSAdmobRewardedVideoCustomEvent.this);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                mRewardedAd = null;
                mediationAdLoadCallback.onFailure(loadAdError);
            }
        });
    }

    @Override
    public void showAd(Context context) {
        // If no ad is held, the show fails. The error with code 500 is sent only when a callback
        // exists, which happens after a load that succeeded and a later load that failed;
        // otherwise the call just returns.
        if (mRewardedAd == null || mRewardedAdCallback == null) {
            if (mRewardedAdCallback != null) {
                mRewardedAdCallback.onAdFailedToShow(new AdError(500, "either rewardedAd or rewardedAdCallback is null", ""));
            }
            return;
        }

        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                mRewardedAdCallback.onAdOpened();
                // Opening the full-screen content is also reported as the start of the video.
                mRewardedAdCallback.onVideoStart();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                mRewardedAdCallback.onAdFailedToShow(adError);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                mRewardedAdCallback.onAdClosed();

            }

            @Override
            public void onAdImpression() {
                mRewardedAdCallback.reportAdImpression();
                // The video is counted as complete as soon as the impression is recorded, not when
                // playback ends.
                mRewardedAdCallback.onVideoComplete();
            }

            @Override
            public void onAdClicked() {
                mRewardedAdCallback.reportAdClicked();
            }
        });

        SpecialsBridge.rewardedAdShow(mRewardedAd, PSUtil.getAppActivity(), new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                // The reward item from AdMob is forwarded unchanged to mediation.
                mRewardedAdCallback.onUserEarnedReward(rewardItem);
            }
        });
    }
}

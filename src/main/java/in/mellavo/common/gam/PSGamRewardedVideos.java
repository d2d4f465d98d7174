/*
 * Loads, caches and shows Google Ad Manager rewarded video ads for named placements, and decides
 * when a closed video earns its reward. Placements are registered with initAdUnit before init
 * builds the ad-unit-id-to-name index and reports initComplete to Flutter. checkAndLoad requests
 * an ad on the UI thread, and the load callbacks store the ad or schedule a backoff retry.
 * showPlacement attaches callbacks so that show, reward and dismiss events flow into
 * onRewardedVideoStarted, onUserRewarded and onAdHidden. All state is static and shared by these
 * calls, including in-flight load counters that gate new loads.
 */
package in.mellavo.common.gam;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.safedk.android.internal.special.SpecialsBridge;

import in.mellavo.AdsGameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.mopub.PSMopubAds;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PSGamRewardedVideos {
    /**
     * Total loads requested but not yet answered; checkAndLoad raises it, and onAdLoaded and
     * onAdLoadFailed lower it, while getBids and load refuse to start while it is above zero.
     */
    private static int loadInProgressCount = 0;
    private static boolean isInitDone;
    /**
     * Loaded ads waiting to be shown, keyed by ad unit id rather than placement name; a placement
     * counts as available exactly when its id has an entry here.
     */
    private static HashMap<String, RewardedAd> gamRewardedVideo = new HashMap<>();
    /**
     * Per placement name; onAdLoaded sets it to false, and checkAndLoad reads it only to decide
     * whether to call initAdUnitHelper before requesting.
     */
    private static HashMap<String, Boolean> updateRewardedVideo = new HashMap<>();
    /**
     * Reverse index from ad unit id to placement name, filled only by init and by updateAdUnit
     * after init.
     */
    private static HashMap<String, String> adUnitToPlacement = new HashMap<>();
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();
    public static long videoStartedTime;
    private static Activity activity;
    private static String keywords = null;
    /**
     * Per-slot count of in-flight loads, indexed by AdsGameSpecific.getIndexForPlacementName; that
     * index must be 0 to 3 to fit this array.
     */
    private static int[] loadInProgressArr = new int[4];
    /**
     * Set by onUserRewarded and read with videoStartedTime in onAdHidden to decide whether the
     * reward is granted.
     */
    public static boolean videoSeenCompletely = false;
    private static boolean isPlacementPlaying = false;

    public static HashMap<String, AdUnit> getAdUnitsMap(){
        return adUnitsMap;
    }

    /**
     * Returns true once a request has been queued on the UI thread, not once an ad has loaded, so
     * the result arrives later through onAdLoaded or onAdLoadFailed. Returns false without loading
     * when the placement already holds an ad and no forced load is flagged for it, or when
     * anything here throws.
     */
    public static boolean checkAndLoad(AdUnit adUnit) {
        try {
            AdsGameSpecific.cleanGarbageBeforeAdLoad();
        }
        catch (NoSuchMethodError ignored){}
        try {
            String msg = "gam log: video:" + adUnit.getName() + ": is loading " + adUnit.getAdUnitId();

            // An already cached ad is kept unless the placement's adLoadForced flag is set.
            if (isPlacementAvailable(adUnit.getName()) && !AdsGameSpecific.adLoadForced.get(adUnit.getName())) {
                String logMessage = "gam log: video: " + adUnit.getName() + ": rewarded video not loading - playing or present:" + adUnit.getAdUnitId() + " - " + PSGamRewardedVideos.getIsPlacementPlaying();
                return false;
            } else {

                // Both counters go up before the asynchronous request, and each load callback
                // lowers them again, keeping them balanced.
                loadInProgressCount++;
                int index = AdsGameSpecific.getIndexForPlacementName(adUnit);
                if (index != -1 ) loadInProgressArr[index]++;
                PSMopubAds.sendDebugAdTrackingWithAdUnitId(adUnit, "" + loadInProgressCount);
                // The request is built and sent on the UI thread, so it runs after this method has
                // already returned true.
                activity.runOnUiThread(() -> {
                    if (updateRewardedVideo.containsKey(adUnit.getName()) && PSGamRewardedVideos.updateRewardedVideo.get(adUnit.getName())) {
                        initAdUnitHelper(adUnit);
                    }

                    adUnit.setAdRequestTime();

                    AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder().addCustomTargeting("uid", PSMopubAds.getUid());

                    // Without consent, the AdMob adapter gets the extra "npa" = "1", the Google
                    // Mobile Ads flag that asks for non-personalized ads.
                    if(!PSGamAds.isConsentAvailable()){
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    }
                    AdManagerAdRequest adRequest = builder.build();

                    RewardedAd.load(activity, adUnit.getAdUnitId(), adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            String logMessage = "gam log: video: " + adUnit.getName() + ": onAdFailedToLoad " + adError.getMessage() + " " + adError.toString();
                            PSGamRewardedVideos.onAdLoadFailed(adError, adUnit);
                        }

                        @Override
                        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                            String logMessage = "gam log: video: " + adUnit.getName() + ": onAdLoaded, network: " + PSGamAds.getMediationNetworkName(rewardedAd.getResponseInfo());
                            PSGamRewardedVideos.onAdLoaded(rewardedAd, adUnit);
                        }
                    });
                    String logMessage = "gam log: video: " + adUnit.getName() + ": request video";

                    PSGamAds.sendAdTrackingWithAdUnitId(adUnit, "request", PSUtil.isOnline() + "", adUnit.getRetryAttempt() + "");
                });
                return true;
            }
        } catch (Exception e) {
            String errorMsg = "gam log: video: exception when loading video " + adUnit.getAdUnitId();
            PSGamAds.sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Counts registered placements with no cached ad, for example three placements with one loaded
     * gives 2; onAdHidden passes this to PSMopubAds.updatePlacementStatus.
     */
    public static int checkVideosToLoadCount() {
        int toLoadCount = 0;
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit ps = entry.getValue();
            RewardedAd inter = gamRewardedVideo.get(ps.getAdUnitId());
            if (inter == null) {
                toLoadCount++;
            }
        }
        String logMessage = "mopub log: video: checkVideosToLoadCount: " + toLoadCount;
        return toLoadCount;
    }

    /**
     * Resolves an id through adUnitToPlacement and then adUnitsMap, so an id that was never
     * indexed gives null.
     */
    public static AdUnit getAdUnitForAdUnitId(String adUnitId) {
        try {
            String name = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Linear reverse search of the cache by equals, returning the AdUnit for the first id whose
     * stored ad matches, or null.
     */
    private static AdUnit getAdUnitForRewarded(RewardedAd rewardedAd) {
        try {
            for (Map.Entry<String, RewardedAd> entry : gamRewardedVideo.entrySet()) {
                if (entry.getValue().equals(rewardedAd)) {
                    return getAdUnitForAdUnitId(entry.getKey());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts a load round through load only while no request is in flight, and reports whether it
     * did.
     */
    public static boolean getBids(int type) {
        if (loadInProgressCount > 0) {
            String logMessage = "gam log: video: load already in progress:" + loadInProgressCount;
            return false;
        }
        load(type);
        return true;
    }

    public static boolean getIsPlacementPlaying() {
        return isPlacementPlaying;
    }

    /**
     * A name missing from adUnitsMap makes ps null, and the resulting exception is caught and
     * turned into a null result.
     */
    private static RewardedAd getObjectForPlacementName(String placementName) {
        try {
            AdUnit ps = adUnitsMap.get(placementName);
            return gamRewardedVideo.get(ps.getAdUnitId());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initAdUnitHelper(AdUnit adUnit) {
    }

    /**
     * Must run after the initAdUnit calls, since only units already in adUnitsMap get indexed
     * here. It also sets isInitDone, which updateAdUnit and loadAdForPlacement require. A failure
     * while filling the message fields is swallowed, and the message is still sent.
     */
    public static void init() {
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit ps = entry.getValue();
            initAdUnitHelper(ps);
            adUnitToPlacement.put(ps.getAdUnitId(), ps.getName());
        }
        isInitDone = true;
        JSONObject mopubInitMessage = PSMopubAds.getBaseParamsForDartCall("initComplete", null);
        try {
            mopubInitMessage.put("mType", 3);
            mopubInitMessage.put("isPayer", AdsGameSpecific.getIsPayer());
            mopubInitMessage.put("variant", 0);
            mopubInitMessage.put("adExpiryVariant", AdsGameSpecific.getAdExpiryVariant());

        } catch (Exception e) {
        }
        FlutterBridge.sendDataToFlutterModule(mopubInitMessage.toString(),false);
    }

    /**
     * Registers or replaces a placement by name; it is indexed by id only when init runs.
     */
    public static void initAdUnit(AdUnit ps) {
        adUnitsMap.put(ps.getName(), ps);
    }

    /**
     * Scans the current placements, so a load callback for an ad unit that has since been replaced
     * by updateAdUnit is reported as not in use.
     */
    public static boolean isAdUnitInUse(String adUnitId) {
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            if (adUnitId.equals(adUnit.getAdUnitId())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPlacementAvailable(String placementName) {
        return getObjectForPlacementName(placementName) != null;
    }

    public static boolean isRewardedVideoAdUnit(String adUnitId) {
        return adUnitToPlacement.containsKey(adUnitId);
    }

    /**
     * Defers the choice of placements to AdsGameSpecific.checkRewardedPlacementsToLoadAd, but only
     * when no load is in flight.
     */
    public static void load(int type) {
        if (loadInProgressCount > 0) {
            String logMessage = "gam log: video: in load fn - load already in progress:" + loadInProgressCount;
            return;
        }
        AdsGameSpecific.checkRewardedPlacementsToLoadAd(type);
    }

    /**
     * Loads one placement only if it maps to a slot, init has finished and that slot has no load
     * in flight; checkAndLoad may still skip it if an ad is already cached.
     */
    public static void loadAdForPlacement(AdUnit adUnit){
        int index = AdsGameSpecific.getIndexForPlacementName(adUnit);
        String message = "gam log: video load call java side:"+index+" - "+adUnit.getName()+" - "+adUnit.getAdUnitId();
        if(index==-1) return;
        if(!isInitDone) return;
        if(loadInProgressArr[index]>0) return;
        checkAndLoad(adUnit);
    }

    public static void onAdClicked(AdUnit ps) {
        // Looked up before tracking because the network name is read from the cached ad's response
        // info.
        RewardedAd pubRewardedVideo = getObjectForPlacementName(ps.getName());
        PSMopubAds.updateForAdClick(ps);
        PSGamAds.sendAdTrackingWithAdUnitId(ps, "click", "", PSGamAds.getMediationNetworkName(pubRewardedVideo.getResponseInfo()));
    }

    /**
     * Drops the ad that failed to show and immediately requests a replacement for the same
     * placement.
     */
    public static void onAdDisplayFailed(AdError adError, AdUnit adUnit) {
        resetObjectForAdUnitId(adUnit.getAdUnitId());
        checkAndLoad(adUnit);

        PSGamAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(adUnit.getAdUnitId()), "view_fail", PSGamAds.getErrorSubstring(adError.getCode() + " " + adError.getMessage()), adUnit.getAdTimeToShow() + "");
    }

    /**
     * Grants the reward when the user earned it and at least 5 timestamp units passed, or when
     * more than 15 passed regardless. With videoSeenCompletely true and a difference of 10 the
     * reward is granted, with it false and 10 the video only counts as closed, and with 20 it is
     * granted either way.
     */
    public static void onAdHidden(AdUnit ps) {
        // Read before resetObjectForAdUnitId below, which removes this ad from the cache; the
        // close tracking call needs its response info.
        RewardedAd pubRewardedVideo = getObjectForPlacementName(ps.getName());
        long diff = PSUtil.getCurrentTimestamp() - PSGamRewardedVideos.videoStartedTime;
        String logMessage = "gam log: video: video closed, " + diff;
        if ((videoSeenCompletely && diff >= 5) || diff > 15) {
            // Clearing the flag and restarting the clock keeps a later close from granting again
            // off the same completion.
            videoSeenCompletely = false;
            videoStartedTime = PSUtil.getCurrentTimestamp();
            AdsGameSpecific.grantVideoReward();
        } else {
            AdsGameSpecific.rewardedVideoClosed();
        }
        PSMopubAds.updatePlacementStatus(true,checkVideosToLoadCount(), ps);
        PSGamAds.sendAdTrackingWithAdUnitId(ps, "close", "", PSGamAds.getMediationNetworkName(pubRewardedVideo.getResponseInfo()));

        resetObjectForAdUnitId(ps.getAdUnitId());
        isPlacementPlaying = false;
        // Starts the next load round for this ad type, which getBids skips if another load is
        // still in flight.
        getBids(ps.getPsAdType());
    }

    /**
     * Lowers the in-flight counters first so later loads are not blocked, even when the failure
     * belongs to an ad unit that is no longer configured; such units return early and are not
     * retried.
     */
    public static void onAdLoadFailed(LoadAdError adError, AdUnit adUnit) {
        loadInProgressCount--;
        int index = AdsGameSpecific.getIndexForPlacementName(adUnit);
        if (index != -1) loadInProgressArr[index]--;
        String adUnitId = adUnit.getAdUnitId();
        if (!isAdUnitInUse(adUnitId)) {
            String logMessage = "gam log: video: " + adUnit.getName() + ": load failure - of invalid adUnit - " + adUnitId;
            return;
        }
        resetObjectForAdUnitId(adUnit.getAdUnitId());
        String logMessage = "gam log: video: " + adUnit.getName() + ": load failure - " + adUnitId + " - " + adError.getMessage();

        PSGamAds.sendAdTrackingWithAdUnitId(adUnit, "load_fail", PSGamAds.getErrorSubstring(adError.getCode() + " " + adError.getMessage()), adUnit.getAdTimeToLoad() + "");
        PSMopubAds.updatePlacementLoadStatus(false, adUnit);
        // Retry with exponential backoff, capped at 64 seconds
        adUnit.incRetryAttempt();
        // The retry count is raised first, so if it was 0 the delay is 2^1 = 2 seconds, a count of
        // 3 gives 8 seconds, and any count of 6 or more gives 2^6 = 64 seconds.
        double delayCount = Math.min(6, adUnit.getRetryAttempt());
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, delayCount));
        logMessage = "gam log: video: " + adUnit.getName() + ": load failure, retry after: " + delayMillis + " " + adUnit.getRetryAttempt();

        // Handler() binds to the calling thread's looper, which is the main thread when the SDK's
        // load callback reaches here; the retry goes through checkAndLoad, so it is skipped if an
        // ad is cached by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAndLoad(adUnit);
            }
        }, delayMillis);

    }

    /**
     * The ad is cached and the counters lowered before the in-use check, so an ad for a replaced
     * unit still stays stored under its old id, but its retry count is not reset and no load
     * status is reported.
     */
    public static void onAdLoaded(RewardedAd rewardedVideoAd, AdUnit ps) {
        ps.setAdLoadTime();
        loadInProgressCount--;
        int index = AdsGameSpecific.getIndexForPlacementName(ps);
        if (index != -1) loadInProgressArr[index]--;

        setObjectForAdUnitId(ps.getAdUnitId(), rewardedVideoAd);
        updateRewardedVideo.put(ps.getName(), false);

        String adUnitId = ps.getAdUnitId();
        if (!isAdUnitInUse(adUnitId)) {
            String logMessage = "gam log: video: " + ps.getName() + ":load success - of invalid adUnit - " + adUnitId;
            return;
        }

        // A successful load restarts the backoff so the next failure waits 2 seconds again.
        ps.resetRetryAttempt();
        String logMessage = "gam log: video: " + ps.getName() + ":load success - " + adUnitId + " is available true";
        PSMopubAds.updatePlacementLoadStatus(true, ps);
        PSGamAds.sendAdTrackingWithAdUnitId(ps, "load", PSGamAds.getMediationNetworkName(rewardedVideoAd.getResponseInfo()), ps.getAdTimeToLoad() + "");
    }

    /**
     * Marks the start of playback: clears the completion flag and records the start time that
     * onAdHidden measures against.
     */
    public static void onRewardedVideoStarted(AdUnit ps) {
        PSGamRewardedVideos.videoSeenCompletely = false;
        PSGamRewardedVideos.videoStartedTime = PSUtil.getCurrentTimestamp();

        // Stays true until onAdHidden clears it; a failed show does not set it.
        isPlacementPlaying = true;
        String logMessage = "gam log: video: started, video seen completely: " + PSGamRewardedVideos.videoSeenCompletely;

        PSGamAds.sendAdTrackingWithAdUnitId(ps, "view", "" + PSGamAds.getMediationNetworkName(getObjectForPlacementName(ps.getName()).getResponseInfo()), "" + ps.getAdTimeToShow());
        PSMopubAds.updateForAdView(ps);

    }

    /**
     * Only records completion; the reward itself is decided when the ad is dismissed in
     * onAdHidden.
     */
    public static void onUserRewarded(RewardItem reward, AdUnit ps) {
        videoSeenCompletely = true;
        RewardedAd pubRewardedVideo = getObjectForPlacementName(ps.getName());
        String logMessage = "gam log: onUserRewarded: video completed, video seen completely: " + PSGamRewardedVideos.videoSeenCompletely;
        PSGamAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(ps.getAdUnitId()), "video_completed", "", PSGamAds.getMediationNetworkName(pubRewardedVideo.getResponseInfo()));
    }

    private static void resetObjectForAdUnitId(String adUnitId) {
        try {
            gamRewardedVideo.remove(adUnitId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setActivity(Activity activity) {
        PSGamRewardedVideos.activity = activity;
    }

    public static void setKeywords(String keywordsGot) {
        keywords = keywordsGot;
    }

    private static void setObjectForAdUnitId(String adUnitId, RewardedAd pubRewardedVideo) {
        try {
            gamRewardedVideo.put(adUnitId, pubRewardedVideo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true as soon as a cached ad exists and the show is queued on the UI thread, so a
     * failure to display arrives later through onAdDisplayFailed rather than in the return value.
     * Screen and puzzle info are stored on PSMopubAds before anything else, even when no ad is
     * available.
     */
    public static boolean showPlacement(String placementType, String screen, String puzzleInfo) {
        PSMopubAds.screen = screen;
        PSMopubAds.puzzleInfo = puzzleInfo;
        // May be null for an unknown placement type; isPlacementAvailable then returns false and
        // the view_error tracking receives that null unit.
        final AdUnit adUnit = adUnitsMap.get(placementType);
        try {
            if (isPlacementAvailable(placementType)) {
                String msg = "gam log: video: " + placementType + ": showing rewarded video for " + placementType;

                RewardedAd pubRewardedVideo = getObjectForPlacementName(placementType);

                activity.runOnUiThread(() -> {
                    try {
                        // The callbacks are attached before the ad is shown so the first show and
                        // dismiss events are not missed.
                        pubRewardedVideo.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdImpression() {
                                // Called when an impression is recorded for an ad.
                                String logMessage = "gam log: video: " + placementType + ": onAdImpression";

                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                String logMessage = "gam log: video: " + placementType + ": onAdShowedFullScreenContent, network: " + PSGamAds.getMediationNetworkName(pubRewardedVideo.getResponseInfo());
                                onRewardedVideoStarted(adUnit);
                            }

                            @Override
                            public void onAdClicked() {
                                // Called when a click is recorded for an ad.
                                String logMessage = "gam log: video: " + placementType + ": onAdClicked";
                                PSGamRewardedVideos.onAdClicked(adUnit);
                            }


                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                String logMessage = "gam log: video: " + placementType + ": onAdDismissedFullScreenContent";
                                onAdHidden(adUnit);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when ad fails to show.
                                String logMessage = "gam log: video: " + placementType + ": onAdFailedToShowFullScreenContent " + adError.getMessage();
                                onAdDisplayFailed(adError, adUnit);
                            }
                        });
                        // Shows the ad through SpecialsBridge.rewardedAdShow, passing the listener
                        // that forwards an earned reward to onUserRewarded.
                        SpecialsBridge.rewardedAdShow(pubRewardedVideo,activity,new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                // Called when the user earned the Reward.
                                String logMessage = "gam log: video: " + placementType + ": onUserEarnedReward " + rewardItem.getType() + " " + rewardItem.getAmount();
                                onUserRewarded(rewardItem, adUnit);
                            }
                        });
                        // Set after the show call; it only builds a revenue log string and
                        // triggers nothing else.
                        pubRewardedVideo.setOnPaidEventListener(adValue -> {
                            // Called when the ad is estimated to have earned revenue.
                            String logMessage = "gam log: video: " + placementType + ": onPaidEvent "+" currency:"+adValue.getCurrencyCode()+" value:"+adValue.getValueMicros()+" precision:"+ adValue.getPrecisionType();
                        });
                    } catch (Exception exc) {
                        // Exceptions thrown on the UI thread are caught here, since the outer try
                        // has already returned by then.
                        String logMessage = "gam log: exception when showing video, " + exc.getMessage();
                        exc.printStackTrace();
                    }


                });


                return true;
            } else {
                PSGamAds.sendAdTrackingWithAdUnitId(adUnit, "view_error", "", "");
            }

        } catch (Exception e) {
            PSGamAds.sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            String logMessage = "gam log: video: exception when showing rewarded video -> " + e.getMessage();
            e.printStackTrace();
            Analytics.logException(e);
        }
        return false;
    }

    /**
     * Ignored before init, because init indexes every registered unit itself. Replacing a
     * placement's unit leaves the old id's entry in adUnitToPlacement, while isAdUnitInUse stops
     * matching it.
     */
    public static void updateAdUnit(AdUnit ad) {
        if (!isInitDone) return;
        adUnitToPlacement.put(ad.getAdUnitId(), ad.getName());
        adUnitsMap.put(ad.getName(), ad);
    }

}

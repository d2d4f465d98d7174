/*
 * Wraps the MoPub SDK for the app's activity: two rewarded-video ad units, a static interstitial,
 * a backfill interstitial and a bottom banner, all held in static fields. init starts the SDK. Its
 * completion listener then picks device-specific ad unit ids, grants consent, builds the listener
 * and ad objects, sets isMopubSDKInitCompleted, and one second later requests the first ads. Each
 * load and show method checks that flag first, posts the SDK call to the UI thread through the
 * stored activity, and returns as soon as the work is posted. Outcomes come back as Track counters
 * and as JSON strings passed to Util.sendJSCallBack, labelled with the screen and network values
 * that show calls and impression data store in shared statics.
 */
package in.crossword.wordplanet;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.crashlytics.android.Crashlytics;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.GooglePlayServicesAdapterConfiguration;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

public class MopubAds {
    /**
     * Placement type codes. isVideoAvailable takes them as its argument, and getVideoPlacement
     * returns the first two as the adUnit value sent to the script side.
     */
    public static final int PLACEMENT_REWARDED_VIDEO = 0;
    public static final int PLACEMENT_VIDEO_INTERSTITIAL = 1;
    public static final int PLACEMENT_STATIC_INTERSTITIAL = 2;
    public static final int PLACEMENT_RV_BACKFILL = 3;
    /**
     * Ad unit ids stay null until onInitializationFinished assigns them for tablet or phone, so
     * anything that reads them must run after that.
     */
    private static String MOPUB_VIDEO_PLACEMENT_1;
    private static String MOPUB_VIDEO_PLACEMENT_2;
    private static String MOPUB_BANNER_PLACEMENT;
    private static String MOPUB_INTERSTITIAL_PLACEMENT;
    private static String MOPUB_RV_BACKFILL_PLACEMENT;
    public static PersonalInfoManager mPersonalInfoManager;
    /**
     * Set only by init with ishack false. Every posted UI task, initDelayedMopub and the listener
     * registrations go through it.
     */
    private static AppActivity activity;
    private static MoPubInterstitial mStaticInterstitial;
    private static MoPubInterstitial mVideoInterstitial;

    /**
     * Becomes true only after placements, listeners and ad objects exist; the load and show
     * methods return early while it is false.
     */
    private static boolean isMopubSDKInitCompleted = false;
    /**
     * Set when a banner request is posted, not when an ad arrives, so later showBanner calls only
     * toggle visibility.
     */
    private static boolean isBannerLoaded = false;

    /**
     * Copied from the latest impression data by setImpressionLevelRevenueData; adNetworkName is
     * also passed into later tracking calls.
     */
    public static String adGroupId = "";
    public static String adGroupName = "";
    public static String adUnitName = "";
    public static String networkPlacementId = "";
    /**
     * Shared by the rewarded callbacks: started resets both, completed sets the flag, and closed
     * reads both to decide the reward.
     */
    public static boolean videoSeenCompletely = false;
    public static long videoStartedTime = 0;
    private static MoPubRewardedVideoListener rewardedVideoListener;
    /**
     * Overwritten by each show call and read by every later tracking call, so events carry the
     * last screen that asked for an ad.
     */
    public static String screen = "";
    public static String puzzleInfo = "";
    public static String publisherRevenue = "";
    public static String adNetworkName = "";
    /**
     * Appended to every provider label; it stays "_phone" until the init listener runs on a
     * tablet.
     */
    private static String trackingSuffix = "_phone";

    private static MoPubView moPubView;

    /**
     * Names of the script-side callbacks that sendLoadStatusCb and updatePlacementStatusCb pass to
     * Util.sendJSCallBack.
     */
    private static String MOPUB_STATUS_CB = "mopubAdsObj.placementLoadStatus";
    private static String MOPUB_UPDATE_PLACEMENT_CB = "mopubAdsObj.updatePlacementStatus";


    public static AppActivity getMopubActivity() {
        return activity;
    }

    /**
     * Starts the SDK. With ishack false it stores the activity and, on a first launch, stops
     * there. initDelayedMopub later calls again with ishack true, which skips both the store and
     * the first-launch check and passes the already stored activity. Completion is reported
     * through the listener from initMopubSdkListener, not by this method's return.
     */
    public static void init(AppActivity appActivity, boolean ishack) {
        if (ishack == false) {
            activity = appActivity;
        }

        if (Game.isFirstLaunch == true && !ishack) {
            Log.d("WordPlanet", "mopub log: returning init due to first launch");
            return;
        }
        Log.d("WordPlanet", "mopub log: continuing init");

        // Passed below as the mediated network configuration for the Google Play Services adapter.
        Map<String, String> vunglePlayServicesConfig = new HashMap<String, String>();
        vunglePlayServicesConfig.put("npa", "0");

        Map<String, String> iconicStudioConfig = new HashMap<String, String>();
        iconicStudioConfig.put("appId", "YOUR_APP_ID");

        Log.d("WordPlanet", "mopub log: adding configuration");

        // The builder takes a single ad unit id; the device-specific ids used for loading are
        // chosen later, in the completion listener.
        SdkConfiguration sdkConfiguration = new SdkConfiguration
                .Builder("YOUR_MOPUB_VIDEO_AD_UNIT_ID")
                .withMediatedNetworkConfiguration(GooglePlayServicesAdapterConfiguration.class.getName(), vunglePlayServicesConfig)
                .withLegitimateInterestAllowed(true)
                .build();
        Log.d("WordPlanet", "mopub log: calling initializeSdk");
        MoPub.initializeSdk(appActivity, sdkConfiguration, initMopubSdkListener());
    }

    /**
     * Everything that needs placement ids happens here rather than in init, because the ids are
     * assigned only once the SDK finishes.
     */
    public static SdkInitializationListener initMopubSdkListener() {
        Log.d("WordPlanet", "mopub log: called initMopubSdkListener");
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                // MoPub SDK initialized: set placements, consent and listeners, then request ads.

                Log.d("WordPlanet", "mopub log: Ad SDK initialization finished");

                // Picks a full id set per form factor plus the matching tracking suffix, so a
                // tablet reports labels such as mopub_1_tablet.
                if(Util.isTablet()){
                    MOPUB_VIDEO_PLACEMENT_1 = "YOUR_MOPUB_TABLET_VIDEO_AD_UNIT_ID";
                    MOPUB_VIDEO_PLACEMENT_2 = "YOUR_MOPUB_TABLET_VIDEO_AD_UNIT_ID";
                    MOPUB_BANNER_PLACEMENT = "YOUR_MOPUB_BANNER_AD_UNIT_ID";
                    MOPUB_INTERSTITIAL_PLACEMENT  = "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID";
                    MOPUB_RV_BACKFILL_PLACEMENT = "YOUR_MOPUB_RV_BACKFILL_AD_UNIT_ID";
                    trackingSuffix = "_tablet";
                }
                else{
                    MOPUB_VIDEO_PLACEMENT_1 = "YOUR_MOPUB_VIDEO_AD_UNIT_ID";
                    MOPUB_VIDEO_PLACEMENT_2 = "YOUR_MOPUB_VIDEO_AD_UNIT_ID";
                    MOPUB_BANNER_PLACEMENT = "YOUR_MOPUB_BANNER_AD_UNIT_ID";
                    MOPUB_INTERSTITIAL_PLACEMENT  = "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID";
                    MOPUB_RV_BACKFILL_PLACEMENT = "YOUR_MOPUB_RV_BACKFILL_AD_UNIT_ID";
                    trackingSuffix = "_phone";
                }

                // Order matters. The init calls read the placement ids just assigned, and the flag
                // is set last so that no load or show passes its guard before the ad objects
                // exist.
                grantMopubConsent();
                initVideo();
                initInterstitial();
                initBanner();
                isMopubSDKInitCompleted = true;

                // java.util.Timer runs the task on its own background thread one second later; the
                // load methods then post the SDK calls back to the UI thread.
                Timer loadInitialAds = new Timer();
                loadInitialAds.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        loadVideo();
                        loadStaticInterstitial();
                        loadVideoInterstitial();
                    }
                }, 1000); //1000 milliseconds
            }
        };
    }

    /**
     * Stores the SDK's personal information manager in the public mPersonalInfoManager field
     * before checking consent.
     */
    public static void grantMopubConsent(){
        Log.d("WordPlanet", "mopub log: grantMopubConsent called");

        // Query the personal information manager to get the personal data access consent.

        mPersonalInfoManager = MoPub.getPersonalInformationManager();
        mPersonalInfoManager.getConsentData();

        // Consent is granted only when the SDK reports it cannot yet collect personal information
        // and would ask for it; otherwise the current state is left as is.
        if (!MoPub.canCollectPersonalInformation() &&
                mPersonalInfoManager.shouldShowConsentDialog())
        {
            // Grant consent directly instead of showing the consent dialog
            mPersonalInfoManager.grantConsent();
        }
    }

    /**
     * Deferred half of init. It runs on the UI thread and starts the SDK only if
     * Game.isFirstLaunch is still true. It relies on an earlier init call with ishack false having
     * stored the activity, since it dereferences that field.
     */
    public static void initDelayedMopub(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    Log.d("WordPlanet", "mopub log: initDelayedMopub called");
                    if(Game.isFirstLaunch == true){
                        Log.d("WordPlanet", "mopub log: calling mopub init as delayed");
                        init(getMopubActivity(), true);
                    }
            }
        });
    }


    /////**************************************************************************/////
    public static void initVideo(){
        // One listener serves both rewarded placements; each callback maps the ad unit id back to
        // its placement with getVideoProviderTracking and getVideoPlacement.
        rewardedVideoListener = new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess(String adUnitId) {
                // Re-checks readiness, so a success callback without a ready video is tracked as
                // load_s_fail, yet the script side is still told success.
                boolean videoAvailable = MoPubRewardedVideos.hasRewardedVideo(adUnitId);
                Track.trackCounter("ad_tracking", "w2e", videoAvailable ? "load" : "load_s_fail", screen, Util.isOnline()+"", getVideoProviderTracking(adUnitId), adNetworkName, "", "");
                Log.d("WordPlanet", "mopub log: video: load success "+ getVideoProviderTracking(adUnitId) + " is available "+videoAvailable);
                // Reports type 0 with the placement code; for example, a load on placement 2 sends
                // {"success":true,"type":0,"adUnit":1}.
                sendLoadStatusCb(true, 0, getVideoPlacement(adUnitId));
            }

            /**
             * Invoked when the MoPub SDK has failed to load a rewarded video.
             *
             * @param adUnitId
             * @param errorCode The error code which indicates why the ad failed to load.
             */
            @Override
            public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode){
                Log.d("WordPlanet", "mopub log: video: load failure, " + errorCode.toString());
                // Tracks the numeric error code in the slot where the other events track the
                // network name.
                Track.trackCounter("ad_tracking", "w2e", "load_fail", screen, Util.isOnline()+"", getVideoProviderTracking(adUnitId), errorCode.getIntCode()+"", "", "");
                sendLoadStatusCb(false, 0, getVideoPlacement(adUnitId));
            }

            /**
             * Invoked when a rewarded video starts playing.
             * @param adUnitId
             */
            @Override
            public void onRewardedVideoStarted(String adUnitId) {
                // Clears the completion flag and records the start so the close handler measures
                // this viewing; the stored preference is reset to false as well.
                videoSeenCompletely = false;
                videoStartedTime = Util.getCurrentTimestamp();
                activity.getSharedPreferences("videoGrantPrefs", Context.MODE_PRIVATE).edit().putBoolean("video_completely_watched", false).apply();
                Log.d("WordPlanet", "mopub log: video: started, video seen completely: " + videoSeenCompletely);
                AppActivity.incActionsForML(5);
                Analytics.triggerAdsAdjustEvents("sxbacc");
                Track.trackCounter("ad_tracking", "w2e", "view", screen, Util.isOnline()+"", getVideoProviderTracking(adUnitId), adNetworkName, "", "");
            }

            /**
             * Invoked when the MoPub SDK has failed to render a rewarded video.
             */
            @Override
            public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
                Log.d("WordPlanet", "mopub log: video: playback error," + errorCode.toString());
                Track.trackCounter("ad_tracking", "w2e", "view_fail", screen, Util.isOnline()+"", getVideoProviderTracking(adUnitId), adNetworkName, "", "");
            }

            /**
             * Invoked when a rewarded video has been dismissed by the user.
             */
            @Override
            public void onRewardedVideoClosed(String adUnitId) {
                Log.d("WordPlanet", "mopub log: video: video closed, " + (Util.getCurrentTimestamp() - videoStartedTime));
                // Reward rule: a completed video needs a duration of at least 5, and any video
                // qualifies once the duration reaches 20, in the units of
                // Util.getCurrentTimestamp. For example, completed at 7 grants the reward, not
                // completed at 12 does not, and not completed at 25 does.
                long duration = Util.getCurrentTimestamp() - videoStartedTime;
                if((videoSeenCompletely && duration >= 5) || duration >= 20){
                    Log.d("WordPlanet", "mopub log: video: video seen completely, so granting reward");
                    JSONObject p = new JSONObject();
                    // Resetting the flag and start time makes a repeated close before the next
                    // start measure about zero and fail the check, so one viewing grants once.
                    videoSeenCompletely = false;
                    videoStartedTime = Util.getCurrentTimestamp();
                    Util.sendJSCallBack("adsObj.grantVideoReward", p.toString());
                }
                // Tells the script side how many of the two placements are empty. The count is
                // taken before the refill below is requested.
                updatePlacementStatusCb(true, 0, checkVideosToLoadCount());
                loadVideo(); //for refilling again
                Track.trackCounter("ad_tracking", "w2e", "close", screen, Util.isOnline()+"", getVideoProviderTracking(adUnitId), adNetworkName, "", "");
            }

            /**
             * Invoked when a rewarded video has been completely watched by the user.
             *
             * @param identifiers A unique set of ad unit IDs representing the video ads that have reached
             * completion.
             *
             * @param reward An object that contains the reward information associated with
             * this callback.
             */
            @Override
            public void onRewardedVideoCompleted(Set<String> identifiers, MoPubReward reward) {
                // Only sets the flag. The reward is decided in the close handler, which must see
                // this callback first to apply the shorter duration threshold.
                videoSeenCompletely = true;
                Log.d("WordPlanet", "mopub log: video: video completed, video seen completely: " + videoSeenCompletely);
            }

            /**
             * Invoked when a rewarded video is clicked by the user.
             */
            @Override
            public void onRewardedVideoClicked(String adUnitId) {
                Log.d("WordPlanet", "mopub log: video: clicked");
                AppActivity.incActionsForML(0);
                Track.trackCounter("ad_tracking", "w2e", "click", screen, Util.isOnline()+"", getVideoProviderTracking(adUnitId), adNetworkName, "", "");
            }
        };
        MoPubRewardedVideos.setRewardedVideoListener(rewardedVideoListener);
    }

    /**
     * Counts empty rewarded placements, from 0 to 2; for example, placement 1 ready and placement
     * 2 empty gives 1.
     */
    public static int checkVideosToLoadCount(){
        int videoLoadCount = 0;
        if(!MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_1)){
            videoLoadCount++;
        }

        if(!MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_2)){
            videoLoadCount++;
        }
        Log.d("WordPlanet", "mopub log: video: checkVideosToLoadCount: "+videoLoadCount);
        return videoLoadCount;
    }

    /**
     * Requests both placements; checkAndLoadVideo skips any that already hold a video.
     */
    public static void loadVideo() {
        if(!isMopubSDKInitCompleted){
            Log.d("WordPlanet", "mopub log: video: trying to load video without sdk init ");
            Track.trackCounter("ad_tracking", "w2e", "init_not_complete", screen, "", "", "", "", "");
            return;
        }
        checkAndLoadVideo(MOPUB_VIDEO_PLACEMENT_1);
        checkAndLoadVideo(MOPUB_VIDEO_PLACEMENT_2);
    }

    /**
     * Type 0 is satisfied by either placement, type 1 only by placement 1, and every other value,
     * including 2 and 3, checks placement 2.
     */
    public static boolean isVideoAvailable(int placementType){
        if(!isMopubSDKInitCompleted){
            Log.d("WordPlanet", "w2e log: mopub log: video: trying to show video without sdk init ");
            Track.trackCounter("ad_tracking", "w2e", "init_not_complete", screen, "", "", "", "", "");
            return false;
        }
        try{
            if(placementType == PLACEMENT_REWARDED_VIDEO){
                if (MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_1) || MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_2)) {
                    return true;
                }
            } else if(placementType == PLACEMENT_VIDEO_INTERSTITIAL){
                return MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_1);
            } else{
                return MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_2);
            }
        }
        catch (Exception ex){
            // String.valueOf turns a null message into "null", and the substring caps the tracked
            // text at 40 characters.
            String message = String.valueOf(ex.getMessage());
            message = message.substring(0, Math.min(40, message.length()));
            Track.trackCounter("ad_tracking", "w2e", "exception", screen, message, "", "", "", "");
            Log.d("WordPlanet", "mopub log: video: is video available exception " + ex.getMessage());
            Crashlytics.logException(ex);
        }
        return false;
    }

    /**
     * Returns true when a load request has been posted, not when the video has loaded. False means
     * a video is already present, the SDK is not ready, or the check threw. The readiness check
     * runs on the caller's thread; only the load runs on the UI thread.
     */
    public static boolean checkAndLoadVideo(final String adUnit) {
        if(!isMopubSDKInitCompleted){
            Log.d("WordPlanet", "mopub log: video: trying to check video without sdk init ");
            Track.trackCounter("ad_tracking", "w2e", "init_not_complete", screen, "", "", "", "", "");
            return false;
        }
        try{
            if(!MoPubRewardedVideos.hasRewardedVideo(adUnit)){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("WordPlanet", "mopub log: video: loading rewarded video for "+ getVideoProviderTracking(adUnit));
                        Track.trackCounter("ad_tracking", "w2e", "request", screen, Util.isOnline()+"", getVideoProviderTracking(adUnit), adNetworkName, "", "");
                        MoPubRewardedVideos.loadRewardedVideo(adUnit);
                    }
                });
                return true;
            }
        }
        catch(Exception ex){
            String message = String.valueOf(ex.getMessage());
            message = message.substring(0, Math.min(40, message.length()));
            Track.trackCounter("ad_tracking", "w2e", "exception", screen, message, "", "", "", "");
            Crashlytics.logException(ex);
        }
        return false;
    }

    /**
     * Builds the label from the placement index and device suffix. Placement 1's id gives
     * mopub_1_phone on a phone, and any other id, not only placement 2's, gives the _2 label.
     */
    public static String getVideoProviderTracking(String adUnit){
        //mopub_1_tablet
        //mopub_1_phone
        //mopub_2_tablet
        //mopub_2_phone
        String providerTracking = "mopub";
        if(adUnit.equals(MOPUB_VIDEO_PLACEMENT_1)) providerTracking += "_1";
        else providerTracking += "_2";
        return providerTracking + trackingSuffix;
    }

    /**
     * Any id other than placement 1's maps to PLACEMENT_VIDEO_INTERSTITIAL.
     */
    public static int getVideoPlacement(String adUnit){
        if(adUnit.equals(MOPUB_VIDEO_PLACEMENT_1)) return PLACEMENT_REWARDED_VIDEO;
        else return PLACEMENT_VIDEO_INTERSTITIAL;
    }

    /**
     * Plays placement 1 if it holds a video, else placement 2; otherwise it tracks show_fail and
     * returns false. True means the show was posted to the UI thread, not that playback began;
     * reward and reload follow from the listener callbacks.
     */
    public static boolean showVideo(String screenScr, String puzzleInfoSrc) {
        if(!isMopubSDKInitCompleted){
            Log.d("WordPlanet", "mopub log: video: trying to show video without sdk init ");
            Track.trackCounter("ad_tracking", "w2e", "init_not_complete", screen, "", "", "", "", "");
            return false;
        }

        // Stored before showing so the started, clicked and closed callbacks track this screen.
        screen = screenScr;
        puzzleInfo = puzzleInfoSrc;

        try{
            if (MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_1)) {
                Log.d("WordPlanet", "w2e log: mopub log: video: showing rewarded video for "+ getVideoProviderTracking(MOPUB_VIDEO_PLACEMENT_1));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The outer catch cannot see exceptions thrown later on the UI thread, so
                        // this one logs a failed show of placement 1.
                        try{
                            MoPubRewardedVideos.showRewardedVideo(MOPUB_VIDEO_PLACEMENT_1);
                        }
                        catch (Exception ex){
                            Log.d("WordPlanet", "w2e log: mopub log: exception when showing video, " + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                });
                return true;
            } else if (MoPubRewardedVideos.hasRewardedVideo(MOPUB_VIDEO_PLACEMENT_2)) {
                Log.d("WordPlanet", "w2e log: mopub log: video: showing rewarded video for "+ getVideoProviderTracking(MOPUB_VIDEO_PLACEMENT_2));
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MoPubRewardedVideos.showRewardedVideo(MOPUB_VIDEO_PLACEMENT_2);
                    }
                });

                return true;
            }
            else {
                Track.trackCounter("ad_tracking", "w2e", "view_error", screen, "show_fail", "", "", "", "");
                return false;
            }
        }
        catch(Exception ex){
            String message = String.valueOf(ex.getMessage());
            message = message.substring(0, Math.min(40, message.length()));
            Track.trackCounter("ad_tracking", "w2e", "view_error", screen, message, "", "", "", "");
            Log.d("WordPlanet", "w2e log: mopub log: video: exception when showing rewarded video -> " + message);
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
        return false;
    }

    /////**************************************************************************/////
    ////Interstitial ads ///////////
    public static void initInterstitial(){
        // Must run after the placement ids are set. Both interstitials report to the activity,
        // which tells them apart with the two predicates below.
        mStaticInterstitial = new MoPubInterstitial(activity, MOPUB_INTERSTITIAL_PLACEMENT);
        mStaticInterstitial.setInterstitialAdListener(activity);

        mVideoInterstitial = new MoPubInterstitial(activity, MOPUB_RV_BACKFILL_PLACEMENT);
        mVideoInterstitial.setInterstitialAdListener(activity);
    }
    public static boolean isStaticInterstitialPlacement(MoPubInterstitial interstitialAd){
        // Compares with the stored instance, so a callback shared by both interstitials can tell
        // which one fired.
        return interstitialAd.equals(mStaticInterstitial);
    }
    public static boolean isRewardedBackfillPlacement(MoPubInterstitial interstitialAd){
        return interstitialAd.equals(mVideoInterstitial);
    }
    public static void loadStaticInterstitial(){
        if(!isMopubSDKInitCompleted){
            Log.d("WordPlanet", "mopub log: banner: trying to show without sdk init ");
            Track.trackCounter("ad_tracking", "interstitial", "init_not_complete", screen, "", "", "", "", "");
            return;
        }
        Log.d("WordPlanet", "mopub log: static interstitial is loading");
        // Posts the load to the UI thread; it is tracked under the interstitial category with the
        // plain provider label.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Track.trackCounter("ad_tracking", "interstitial", "request", screen, Util.isOnline()+"", getProviderTracking(), adNetworkName, "", "");
                mStaticInterstitial.load();
            }
        });
    }
    public static void loadVideoInterstitial(){
        if(!isMopubSDKInitCompleted){
            Log.d("WordPlanet", "mopub log: banner: trying to show without sdk init ");
            // The backfill interstitial's init guard counts under w2e, while its request is
            // tracked under interstitial with the mopub_vi label.
            Track.trackCounter("ad_tracking", "w2e", "init_not_complete", screen, "", "", "", "", "");
            return;
        }
        Log.d("WordPlanet", "mopub log: video interstitial is loading");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Track.trackCounter("ad_tracking", "interstitial", "request", screen, Util.isOnline()+"", getVideoIntestitialTracking(), adNetworkName, "", "");
                mVideoInterstitial.load();
            }
        });
    }
    public static boolean isStaticInterstitialAvailable(){
        // Before initInterstitial runs, the field is null; the resulting exception is logged and
        // the method reports false.
        try {
            if(mStaticInterstitial.isReady()){
                return true;
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
        return false;
    }
    public static boolean isVideoInterstitialAvailable(){
        try {
            if(mVideoInterstitial.isReady()){
                return true;
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
        return false;
    }
    public static boolean showStaticInterstitial(String screenScr, String puzzleInfoSrc) {
        if(!isMopubSDKInitCompleted){
            Log.d("WordPlanet", "mopub log: banner: trying to show without sdk init ");
            Track.trackCounter("ad_tracking", "interstitial", "init_not_complete", screen, "", "", "", "", "");
            return false;
        }
        // Same shape as showVideo: it stores the screen info, then posts show only when isReady
        // holds. True means posted, not displayed.
        screen = screenScr;
        puzzleInfo = puzzleInfoSrc;
        try{
            if (isStaticInterstitialAvailable() == true) {
                Log.d("WordPlanet", "mopub log: static interstitial is ready and is shown");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStaticInterstitial.show();
                    }
                });
                return true;
            } else {
                Log.d("WordPlanet", "mopub log: static interstitial is not ready and not shown, " + mStaticInterstitial.isReady());

                return false;
            }
        }
        catch(Exception ex){
            String message = String.valueOf(ex.getMessage());
            message = message.substring(0, Math.min(40, message.length()));
            Track.trackCounter("ad_tracking", "interstitial", "view_error", screen, message, "", "", "", "");
            Log.d("WordPlanet", "mopub log: static interstitial exception -> " + message);
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
        return false;
    }
    public static boolean showVideoInterstitial(String screenScr, String puzzleInfoSrc) {
        if(!isMopubSDKInitCompleted){
            Log.d("WordPlanet", "w2e log: mopub log: trying to show vi without sdk init ");
            Track.trackCounter("ad_tracking", "w2e", "init_not_complete", screen, "", "", "", "", "");
            return false;
        }
        // The init guard above tracks under w2e, while show errors below are tracked under
        // interstitial.
        screen = screenScr;
        puzzleInfo = puzzleInfoSrc;
        try{
            if (isVideoInterstitialAvailable() == true) {
                Log.d("WordPlanet", "w2e log: mopub log: video interstitial is ready and is shown");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVideoInterstitial.show();
                    }
                });
                return true;
            } else {
                Log.d("WordPlanet", "w2e log: mopub log: video interstitial is not ready and not shown, " + mVideoInterstitial.isReady());

                return false;
            }
        }
        catch(Exception ex){
            String message = String.valueOf(ex.getMessage());
            message = message.substring(0, Math.min(40, message.length()));
            Track.trackCounter("ad_tracking", "interstitial", "view_error", screen, message, "", "", "", "");
            Log.d("WordPlanet", "w2e log: mopub log: video interstitial exception -> " + message);
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
        return false;
    }

    public static String getVideoIntestitialTracking(){
        //mopub_vi_tablet
        //mopub_vi_phone
        String providerTracking = "mopub_vi";
        // On a phone this returns mopub_vi_phone.
        return providerTracking + trackingSuffix;
    }

    /////**************************************************************************/////
    //////Banner ad//////////
    public static void initBanner(){
        // Builds the banner view once and leaves loadBanner to request an ad. moPubView stays null
        // until this runs, which loadBanner treats as failure.
        moPubView = new MoPubView(activity);

        Log.d("WordPlanet", "Triggering Ads");

        // Create a new RelativeLayout and add the MoPubView to it
        RelativeLayout relativeLayout = new RelativeLayout(activity);

        // The banner gets its own RelativeLayout inside the activity's frame layout so placement
        // rules can be applied to it.
        activity.getmFrameLayout().addView(relativeLayout);

        // Full-width banner, 50dp high, at the bottom center
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics()));
        // The height set above is 50dp scaled by display density; for example, at density 2.0 the
        // banner is 100 pixels high.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayout.addView(moPubView, layoutParams);

        moPubView.setAdUnitId(MOPUB_BANNER_PLACEMENT);

        // The activity receives banner callbacks, the same object that listens to both
        // interstitials.
        moPubView.setBannerAdListener(activity);
    }

    /**
     * Returns false only when initBanner has not yet built the view; otherwise it posts the
     * request and returns true at once. With showAfterLoad false, the view is hidden right after
     * the request, so the ad loads unseen until showBanner makes it visible.
     */
    public static boolean loadBanner(final boolean showAfterLoad){
        if(moPubView == null) {
            Track.trackCounter("ad_tracking", "banner", "request_fail", screen, Util.isOnline()+"", getProviderTracking(), adNetworkName, "", "");
            Log.d("WordPlanet", "mopub log: mopub view is null, so not loading");
            return false;
        }
        else {
            Log.d("WordPlanet", "mopub log: calling to load banner");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Track.trackCounter("ad_tracking", "banner", "request", screen, Util.isOnline()+"", getProviderTracking(), adNetworkName, "", "");
                    moPubView.loadAd();
                    // Marked on request, not on success, so even a failed load leads showBanner to
                    // just toggle visibility afterwards.
                    isBannerLoaded = true;
                    if(showAfterLoad == false){
                        moPubView.setVisibility(View.GONE);
                    }
                }
            });

            return true;
        }
    }

    /**
     * The first call after init requests a banner through loadBanner(true) and returns its result.
     * Later calls only make the view visible, and only those track a view event.
     */
    public static boolean showBanner(String screenScr, String puzzleInfoSrc){
        if(!isMopubSDKInitCompleted){
            Log.d("WordPlanet", "mopub log: banner: trying to show without sdk init ");
            Track.trackCounter("ad_tracking", "banner", "init_not_complete", screen, "", "", "", "", "");
            return false;
        }
        screen = screenScr;
        puzzleInfo = puzzleInfoSrc;
        if(!isBannerLoaded){
            return loadBanner(true);
        }
        else{
            if(moPubView != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        moPubView.setVisibility(View.VISIBLE);
                        Track.trackCounter("ad_tracking", "banner", "view", screen, Util.isOnline()+"", getProviderTracking(), adNetworkName, "", "");
                    }
                });
                return true;
            }
        }
        return false;
    }

    public static void hideBanner(){
        if(!isMopubSDKInitCompleted){
            Log.d("WordPlanet", "mopub log: banner: trying to hide without sdk init ");
            Track.trackCounter("ad_tracking", "banner", "init_not_complete", screen, "", "", "", "", "");
            return;
        }
        if(moPubView != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hides without unloading; the next showBanner makes the same view visible
                    // again.
                    moPubView.setVisibility(View.GONE);
                    Track.trackCounter("ad_tracking", "banner", "hidden", screen, Util.isOnline()+"", getProviderTracking(), adNetworkName, "", "");
                }
            });
        }
    }

    /**
     * Label for banner and static interstitial tracking, for example mopub_phone.
     */
    public static String getProviderTracking(){
        String providerTracking = "mopub";
        return providerTracking + trackingSuffix;
    }


    /////**************************************************************************/////
    //////Common functionality///////////

    public static void sendLoadStatusCb(boolean success, int type, int adUnit){
        // Sends the load result as JSON to the placementLoadStatus callback. Type is 0 for
        // rewarded loads and adUnit is a placement code; for example, a failure on placement 1
        // sends {"success":false,"type":0,"adUnit":0}.
        JSONObject p = new JSONObject();

        try
        {
            p.put("success", success);
            p.put("type", type);
            p.put("adUnit", adUnit);
        }
        catch (Exception e) {}

        Util.sendJSCallBack(MOPUB_STATUS_CB, p.toString());
    }

    /**
     * The success argument is written under the key close. After a rewarded close with one empty
     * placement, the payload is {"close":true,"type":0,"count":1}.
     */
    public static void updatePlacementStatusCb(boolean success, int type, int count){
        JSONObject p = new JSONObject();

        try
        {
            p.put("close", success);
            p.put("type", type);
            p.put("count", count);
        }
        catch (Exception e) {}

        Util.sendJSCallBack(MOPUB_UPDATE_PLACEMENT_CB, p.toString());
    }

    /**
     * Copies six fields from the impression JSON as strings. JSONObject.get throws on a missing
     * key and the catch ignores it. Fields read before the missing key take new values, while
     * later ones keep the previous impression's.
     */
    public static void setImpressionLevelRevenueData(JSONObject impressionData) {
        try{
               adGroupId = impressionData.get("adgroup_id").toString();
               adGroupName = impressionData.get("adgroup_name").toString();
               adUnitName = impressionData.get("adunit_name").toString();
                adNetworkName = impressionData.get("network_name").toString();
               networkPlacementId = impressionData.get("network_placement_id").toString();
               publisherRevenue = impressionData.get("publisher_revenue").toString();
        }
        catch(Exception ex){

        }
    }
}

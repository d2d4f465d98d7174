/*
 * Runs AppLovin MAX rewarded video ads for a set of ad units, with all state kept in static fields
 * shared through the single maxRVObj instance. Units are first registered by placement name
 * through initAdUnit. init then builds one MaxRewardedAd per unit id, maps each id back to its
 * placement name and starts a load round through getBids. Loads pass from getBids and load into
 * game-specific code, then through loadAdForPlacement and checkAndLoad, which count pending
 * requests and post requestRewardedAd to the UI thread. MAX callbacks release those counters, send
 * tracking events, retry failed loads with a growing delay and decide on close whether to grant
 * the reward.
 */
package in.mellavo.admon.src.admonNetwork.max.model;

import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.ads.MaxRewardedAd;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.src.admonNetwork.max.MaxMediationProvider;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MaxMediationRewardedVideos extends MaxMediationProvider {
    /**
     * Shared instance; because every other field is static, any other instance would see the same
     * maps and counters.
     */
    public static MaxMediationRewardedVideos maxRVObj = new MaxMediationRewardedVideos();
    private static boolean isInitDone = false;
    /**
     * Global count of requests started by checkAndLoad and not yet answered by onAdLoaded or
     * onAdLoadFailed; getBids and load do nothing while it is above zero.
     */
    private static int loadInProgressCount = 0;
    private static boolean videoSeenCompletely = false;
    private static long videoStartedTime = 0;
    private static boolean isPlacementPlaying = false;

    /**
     * Pending-request counters per placement, indexed by AdsGameSpecific.getIndexForPlacementName;
     * an index of -1 is never counted. loadAdForPlacement uses them to allow one pending request
     * per placement.
     */
    private static final int[] loadInProgressArr = new int[4];
    /**
     * Keyed by MAX ad unit id, not by placement name.
     */
    private static final HashMap<String, MaxRewardedAd> maxRewardedVideo = new HashMap<>();
    /**
     * Keyed by placement name; a true value makes requestRewardedAd rebuild the MaxRewardedAd
     * before loading. In this class only initAdUnitHelper writes it, always with false.
     */
    private static final HashMap<String, Boolean> updateRewardedVideo = new HashMap<>();
    /**
     * Reverse map from ad unit id to placement name, filled by init and updateAdUnit; callbacks
     * reach their AdUnit through it via getAdUnitForAdUnitId.
     */
    private static final HashMap<String, String> adUnitToPlacement = new HashMap<>();
    /**
     * Placement name to current AdUnit; isAdUnitInUse treats only the ids held here as current.
     */
    private static final HashMap<String, in.mellavo.admon.src.model.AdUnit> adUnitsMap = new HashMap<>();

    /**
     * Runs on the UI thread, posted by checkAndLoad. It stamps the request time and raises the
     * request count, which onAdLoaded later reports in its tracking value.
     */
    private void requestRewardedAd(in.mellavo.admon.src.model.AdUnit adUnit) {
        String placementName = adUnit.getName();
        // The containsKey check keeps the Boolean lookup from being unboxed when the placement has
        // no flag.
        if (updateRewardedVideo.containsKey(placementName) && updateRewardedVideo.get(placementName)) {
            initAdUnitHelper(adUnit);
        }

        MaxRewardedAd maxRewardedAd = maxRewardedVideo.get(adUnit.getAdUnitId());
        if (maxRewardedAd == null) return;

        adUnit.setAdRequestTime();
        maxRewardedAd.loadAd();
        String message = "mediation log: max: video: " + adUnit.getName() + ": request video";
        adUnit.incRequestCount();
        sendAdTrackingWithAdUnitId(adUnit, "request", adUnit.getRequestCount() + "", "");
    }

    /**
     * Passes the placement name to showAd as the MAX placement, so callbacks can log it through
     * ad.getPlacement().
     */
    private void showRewardedAd(in.mellavo.admon.src.model.AdUnit adUnit) {
        if (adUnit == null) return;
        try {
            MaxRewardedAd maxRewardedAd = maxRewardedVideo.get(adUnit.getAdUnitId());
            if (maxRewardedAd != null) {
                maxRewardedAd.showAd(adUnit.getName());
            }
            // The view request is tracked even when no MaxRewardedAd exists for the id.
            sendAdTrackingWithAdUnitId(adUnit, "view_request", "", PSUtil.isOnline() + "", adUnit.getAdUnitId());
        } catch (Exception e) {
            String message = "mediation log: max: exception when showing video, " + e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Gets the MAX rewarded instance for the unit id, bound to the mediation activity, and routes
     * its revenue, ad and review callbacks to the shared maxMediationProvider. Clearing the update
     * flag stops requestRewardedAd from rebuilding it again.
     */
    private void initAdUnitHelper(in.mellavo.admon.src.model.AdUnit adUnit) {
        MaxRewardedAd maxRewardedAd = MaxRewardedAd.getInstance(adUnit.getAdUnitId(), Mediation.mediation.getMActivity());
        maxRewardedAd.setRevenueListener(maxMediationProvider);
        maxRewardedAd.setListener(maxMediationProvider);
        maxRewardedAd.setAdReviewListener(maxMediationProvider);
        maxRewardedVideo.put(adUnit.getAdUnitId(), maxRewardedAd);
        updateRewardedVideo.put(adUnit.getName(), false);
    }

    public void checkAndLoad(in.mellavo.admon.src.model.AdUnit adUnit) {
        // NoSuchMethodError is swallowed so a game build without this hook still loads ads.
        try {
            // clean the garbage before loading next ad.
            AdsGameSpecific.cleanGarbageBeforeAdLoad();
        } catch (NoSuchMethodError ignored) {
        }
        // Before init no instances exist, so this returns without touching any counter.
        if (!isInitDone) return;

        try {
            String message = "mediation log: max: video: " + adUnit.getName() + ": is loading " + adUnit.getAdUnitId();
            MaxRewardedAd maxRewardedAd = maxRewardedVideo.get(adUnit.getAdUnitId());
            // A ready ad is kept unless the game forces a fresh load for this placement.
            if (maxRewardedAd != null && maxRewardedAd.isReady() && !AdsGameSpecific.adLoadForced.get(adUnit.getName())) {
                message = "mediation log: max: video: " + adUnit.getName() + ": rewarded video not loading - playing or present:" + adUnit.getAdUnitId() + " - " + getIsPlacementPlaying();
                return;
            }
            // increment the load in progress count
            loadInProgressCount++;

            int placementIndex = AdsGameSpecific.getIndexForPlacementName(adUnit);
            if (placementIndex != -1) loadInProgressArr[placementIndex]++;

            sendDebugAdTrackingWithAdUnitId(adUnit, loadInProgressCount + "");

            // loadAd is issued on the UI thread, not on the caller's thread.
            Mediation.mediation.getMActivity().runOnUiThread(() -> requestRewardedAd(adUnit));
        } catch (Exception e) {
            String message = "mediation log: max: video: " + adUnit.getName() + ": exception when loading video " + adUnit.getAdUnitId();
            sendAdTrackingWithAdUnitId(adUnit, "exception", e.getMessage() + "", "");
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    @Override
    public void init() {
        // Covers only units registered by initAdUnit so far; units added after init must go
        // through updateAdUnit.
        for (Map.Entry<String, in.mellavo.admon.src.model.AdUnit> adUnit : adUnitsMap.entrySet()) {
            in.mellavo.admon.src.model.AdUnit value = adUnit.getValue();
            initAdUnitHelper(value);
            adUnitToPlacement.put(value.getAdUnitId(), value.getName());
        }

        // Set only after every instance exists; checkAndLoad, isPlacementAvailable,
        // loadAdForPlacement and updateAdUnit all refuse to act before this.
        isInitDone = true;
        Track.trackCounter("ad_tracking_max", "rewarded_video_init", AD_MEDIATION_MAX, "", "", "", "", "", "");
        // Starts the first load round with ad type 0, which load hands to the game code.
        getBids(0);
    }

    /**
     * The global counter is released first for every callback, then the per-placement counter for
     * both stale and current units, so neither stays raised.
     */
    @Override
    public void onAdLoaded(MaxAd ad) {
        // decrement the load in progress count
        loadInProgressCount--;

        // Despite the name, this holds the MAX ad unit id.
        String placementName = ad.getAdUnitId();
        in.mellavo.admon.src.model.AdUnit adUnit = getAdUnitForAdUnitId(placementName);

        // Callbacks for an id that is no longer the current id of any unit are dropped after
        // releasing the per-placement counter.
        if (!isAdUnitInUse(placementName)) {
            String message = "mediation log: max: video: " + adUnit.getName() + ": " + adUnit.getName() + ": load success - of invalid adUnit - " + placementName;
            int staleIndex = AdsGameSpecific.getIndexForPlacementName(adUnit);
            if (staleIndex != -1) loadInProgressArr[staleIndex]--;
            return;
        }

        // Unit is undefined, something is wrong.
        if (adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "w2e", "loaded", "ad_unit_null", "", "", "", "");
            return;
        }
        adUnit.setAdLoadTime();

        int placementIndex = AdsGameSpecific.getIndexForPlacementName(adUnit);

        if (placementIndex != -1) loadInProgressArr[placementIndex]--;

        // Resetting here makes the next failure back off from the shortest delay again: after
        // incRetryAttempt the attempt is 1, giving 2^1 = 2 seconds.
        adUnit.resetRetryAttempt();
        MaxRewardedAd maxRewardedAd = maxRewardedVideo.get(placementName);
        if (maxRewardedAd == null) return;

        String logTrack = "load";
        // Readiness is checked again; a load callback whose ad is not ready is tracked as
        // load_s_fail and marks the placement as not loaded.
        boolean isReady = maxRewardedAd.isReady();
        if (!isReady) {
            String message = "mediation log: max: video: " + adUnit.getName() + ": load success - resetting to default - " + placementName;
            logTrack = "load_s_fail";
        }

        String message = "mediation log: max: video: " + adUnit.getName() + ": load success - " + placementName + " is available " + isReady;
        updatePlacementLoadStatus(isReady, adUnit);
        // Sent as timeToLoad@timeFromLastLoad@requestCount, for instance 1200@30000@3.
        String value = adUnit.getAdTimeToLoad() + "@" + adUnit.getTimeFromLastLoad() + "@" + adUnit.getRequestCount();
        String eventTag = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@" + ad.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, logTrack, value, ad.getNetworkName(), eventTag);
        sendAdTrackingWithAdUnitId(adUnit, "load_status", "", adUnit.getName(), eventTag);
        // Set after the report, so the reported time from the last load is the gap to the previous
        // successful load.
        adUnit.setLastLoadTime();
    }

    /**
     * The first argument is the MAX ad unit id, as in the other callbacks.
     */
    @Override
    public void onAdLoadFailed(String placementName, MaxError error) {
        // reset inProgress counter
        loadInProgressCount--;
        in.mellavo.admon.src.model.AdUnit adUnit = getAdUnitForAdUnitId(placementName);

        // Ad unit is not in use.
        if (!isAdUnitInUse(placementName)) {
            String message = "mediation log: max: video: " + adUnit.getName() + ": load failure - of invalid adUnit - " + placementName;
            int staleIndex = AdsGameSpecific.getIndexForPlacementName(adUnit);
            if (staleIndex != -1) loadInProgressArr[staleIndex]--;
            return;
        }

        String message = "mediation log: max: video: " + adUnit.getName() + ": load failure - " + placementName + " - " + error.toString();

        int placementIndex = AdsGameSpecific.getIndexForPlacementName(adUnit);
        if (placementIndex != -1) loadInProgressArr[placementIndex]--;

        String eventTag = adUnit.getAdUnitId() + "@" + error.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, "load_fail", adUnit.getAdTimeToLoad() + "", error.toString().substring(0, 50), eventTag);

        Track.trackCounter("exception", "", error.toString(), "ad_tracking_max" + "-" + adUnit.getTrackP() + "-" + "load_fail", "", "", "", "", "");
        // Marks the placement as not loaded before scheduling the retry.
        updatePlacementLoadStatus(false, adUnit);
        adUnit.incRetryAttempt();

        // exponential backoff, capped at 2^6 seconds
        long retryDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())));
        String message1 = "mediation log: max: video: " + adUnit.getName() + ": load failure, retry after: " + retryDelay + " " + adUnit.getRetryAttempt();
        // The no-argument Handler posts on the looper of the thread delivering this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String eventTag = adUnit.getAdUnitId() + "@" + error.getWaterfall().getName();
                sendAdTrackingWithAdUnitId(adUnit, "retry", adUnit.getRetryAttempt() + "", "", eventTag);
                // The retry calls checkAndLoad directly, so the per-placement guard in
                // loadAdForPlacement does not apply to it.
                checkAndLoad(adUnit);
            }
        }, retryDelay);
    }

    /**
     * Reports the time to show and the previous view time before setLastViewTime overwrites it.
     */
    @Override
    public void onAdDisplayed(MaxAd ad) {
        String message = "mediation log: max: video: " + ad.getPlacement() + ": onAdDisplayed, network " + ad.getNetworkName();
        in.mellavo.admon.src.model.AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        String value = adUnit.getAdTimeToShow() + "@" + adUnit.getLastViewTime() + "@" + adUnit.getRequestCount();
        String eventTag = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@" + ad.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, "view", value, ad.getNetworkName(), eventTag);
        adUnit.setLastViewTime();
        try {
            // Creative tracking runs in its own try so a failure there only gets logged.
            sendAdTrackingCreative(getAdUnitForAdUnitId(ad.getAdUnitId()), ad.getAdReviewCreativeId(), ad.getNetworkName(), ad.getNetworkPlacement(), "", ad.getRevenue() + "");
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        String message = "mediation log: max: video: " + maxAd.getPlacement() + ": clicked";
        in.mellavo.admon.src.model.AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        String eventTag = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement() + "@" + maxAd.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, "click", maxAd.getAdReviewCreativeId(), maxAd.getNetworkName(), eventTag);
    }

    /**
     * Time since onRewardedVideoStarted, in PSUtil timestamp units. The reward is granted if the
     * video completed and at least 5 units passed, or if more than 15 passed. For example,
     * completed with diff 4 closes without reward, while diff 16 without completion still grants
     * it.
     */
    @Override
    public void onAdHidden(MaxAd maxAd) {
        long diff = PSUtil.getCurrentTimestamp() - videoStartedTime;
        String message = "mediation log: max: video: " + maxAd.getPlacement() + ": video closed, " + diff;
        // grant the reward if the video was completed and played for a while,
        // or if it played long enough without the completion callback.
        if ((videoSeenCompletely && diff >= 5) || diff > 15) {
            String message1 = "mediation log: max: video: " + maxAd.getPlacement() + ": video seen completely, so granting reward";
            // The flag is cleared and the clock restarted, so a second close without a new start
            // gives a diff near zero and grants nothing.
            videoSeenCompletely = false;
            videoStartedTime = PSUtil.getCurrentTimestamp();
            in.mellavo.admon.src.model.AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
            String eventTag = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement();
            sendAdTrackingWithAdUnitId(adUnit, "grant", maxAd.getAdReviewCreativeId(), maxAd.getNetworkName(), eventTag);
            AdsGameSpecific.grantVideoReward();
        } else {
            AdsGameSpecific.rewardedVideoClosed("");
        }
        // Fetched again because the earlier lookup exists only inside the grant branch.
        in.mellavo.admon.src.model.AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());

        String eventTag = adUnit.getAdUnitId() + "@" + maxAd.getNetworkPlacement();
        sendAdTrackingWithAdUnitId(adUnit, "close", maxAd.getAdReviewCreativeId(), maxAd.getNetworkName(), eventTag);
        isPlacementPlaying = false;

        // Closing starts the next load: getBids for the unit's ad type is skipped while any load
        // is pending, then checkAndLoad covers this unit anyway.
        this.getBids(adUnit.getPsAdType());
        this.checkAndLoad(adUnit);
    }

    /**
     * Tells the game the video closed with PlaybackErr, tracks the failure and requests a new ad
     * for the same unit.
     */
    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
        String message = "mediation log: max: video: " + maxAd.getPlacement() + ": playback error," + maxAd.getAdUnitId() + error.toString();
        AdsGameSpecific.rewardedVideoClosed("PlaybackErr");
        in.mellavo.admon.src.model.AdUnit adUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        String eventTag = adUnit.getAdUnitId() + "@" + maxAd.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, "view_fail", adUnit.getAdTimeToShow() + "", error.toString().substring(0, 50), eventTag);
        checkAndLoad(adUnit);
    }

    @Override
    @SuppressWarnings("EmptyMethod")
    public void onAdCollapsed(MaxAd maxAd) {
    }

    @Override
    @SuppressWarnings("EmptyMethod")
    public void onAdExpanded(MaxAd maxAd) {
    }

    /**
     * Starts the clock that onAdHidden measures and clears the completion flag, so an earlier
     * video's completion cannot count for this one.
     */
    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        videoSeenCompletely = false;
        videoStartedTime = PSUtil.getCurrentTimestamp();
        isPlacementPlaying = true;
        String message = "mediation log: max: video: " + ad.getPlacement() + ": started, video seen completely: " + videoSeenCompletely;
        in.mellavo.admon.src.model.AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        updateForAdView(adUnit);
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        in.mellavo.admon.src.model.AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        String eventTag = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@" + ad.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, "video_completed", ad.getAdReviewCreativeId(), ad.getNetworkName(), eventTag);
    }

    /**
     * Only sets the flag that onAdHidden reads; the reward itself is granted on close.
     */
    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        videoSeenCompletely = true;
        String message = "mediation log: max: onUserRewarded: " + ad.getPlacement() + ": video completed, video seen completely: " + videoSeenCompletely;
        in.mellavo.admon.src.model.AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        String eventTag = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@" + ad.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, "grant_approved", ad.getAdReviewCreativeId(), ad.getNetworkName(), eventTag);
    }

    /**
     * Looks the unit up by placement name, then asks MAX whether its ad is ready; any failure
     * yields false.
     */
    @Override
    public boolean isPlacementAvailable(String placementName) {
        if (!isInitDone) return false;
        in.mellavo.admon.src.model.AdUnit adUnit = adUnitsMap.get(placementName);

        if (adUnit == null) return false;
        try {
            String adUnitId = adUnit.getAdUnitId();
            MaxRewardedAd maxRewardedAd = maxRewardedVideo.get(adUnitId);
            if (maxRewardedAd == null) return false;
            return maxRewardedAd.isReady();
        } catch (Exception e) {
            sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            String message = "mediation log: max: video: is video available exception " + e.getMessage();
            e.printStackTrace();
            Analytics.logException(e);
        }
        return false;
    }

    /**
     * Screen and puzzle info are set before the check, so they change even when nothing is shown.
     * True means the show was posted to the UI thread, not that the ad appeared.
     */
    @Override
    public boolean showPlacement(String placementName, String screen, String puzzleInfo) {
        Mediation.mediation.setScreen(screen);
        Mediation.mediation.setPuzzleInfo(puzzleInfo);
        in.mellavo.admon.src.model.AdUnit adUnit = adUnitsMap.get(placementName);
        try {
            if (isPlacementAvailable(placementName)) {
                String message = "mediation log: max: video: showing rewarded video for " + placementName;
                Mediation.mediation.getMActivity().runOnUiThread(() -> showRewardedAd(adUnit));
                return true;
            } else {
                sendAdTrackingWithAdUnitId(adUnit, "view_error", "", PSUtil.isOnline() + "", adUnit.getAdUnitId());
            }
        } catch (Exception e) {
            sendAdTrackingWithAdUnitId(adUnit, "exception", "", "");
            String message = "mediation log: max: video: exception when showing rewarded video -> " + e.getMessage();
            e.printStackTrace();
            Analytics.logException(e);
        }
        return false;
    }

    public boolean getIsPlacementPlaying() {
        return isPlacementPlaying;
    }

    public void initAdUnit(in.mellavo.admon.src.model.AdUnit adUnit) {
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    @Override
    public in.mellavo.admon.src.model.AdUnit getAdUnitForAdUnitId(String adUnitId) {
        try {
            String placementName = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(placementName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True for any id ever registered, including replaced ones, because this class never removes
     * entries from adUnitToPlacement.
     */
    public boolean isRewardedVideoAdUnit(String adUnitId) {
        return adUnitToPlacement.containsKey(adUnitId);
    }

    /**
     * Linear scan over the current units' ids; an id replaced by updateAdUnit fails here, which is
     * how load callbacks detect stale units.
     */
    public boolean isAdUnitInUse(String adUnitId) {
        for (Map.Entry<String, in.mellavo.admon.src.model.AdUnit> adUnit : adUnitsMap.entrySet()) {
            String value = adUnit.getValue().getAdUnitId();
            if (adUnitId.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts registered units whose MAX ad is not ready.
     */
    public int checkVideosToLoadCount() {
        int retCount = 0;
        for (Map.Entry<String, in.mellavo.admon.src.model.AdUnit> adUnit : adUnitsMap.entrySet()) {
            in.mellavo.admon.src.model.AdUnit value = adUnit.getValue();
            MaxRewardedAd maxRewardedAd = maxRewardedVideo.get(value.getAdUnitId());
            if (!maxRewardedAd.isReady()) {
                retCount++;
            }
        }

        String message = "mediation log: max: video: checkVideosToLoadCount: " + retCount;
        return retCount;
    }

    /**
     * Returns false when skipped, so the caller can tell that no load round started.
     */
    public boolean getBids(int adType) {
        // If load is already in progress, then return immediately with false
        if (loadInProgressCount > 0) {
            String message = "mediation log: max: video: load already in progress:" + loadInProgressCount;
            return false;
        }

        load(adType);
        return true;
    }

    /**
     * Repeats the pending check because load is public and can be called without getBids.
     */
    public void load(int adType) {
        // If load is already in progress, then return immediately
        if (loadInProgressCount > 0) {
            String message = "mediation log: max: video: in load fn - load already in progress:" + loadInProgressCount;
            return;
        }

        AdsGameSpecific.checkRewardedPlacementsToLoadAd(adType);
    }

    /**
     * Loads only for a known placement index, after init and when that placement has no pending
     * request.
     */
    public void loadAdForPlacement(in.mellavo.admon.src.model.AdUnit adUnit) {
        int placementIndex = AdsGameSpecific.getIndexForPlacementName(adUnit);
        String message = "mediation log: max: video load call java side:" + placementIndex + " - " + adUnit.getName() + " - " + adUnit.getAdUnitId();

        if (placementIndex == -1) return;
        // not initialised yet
        if (!isInitDone) return;
        // only one pending request per placement
        if (loadInProgressArr[placementIndex] > 0) return;

        checkAndLoad(adUnit);
    }

    /**
     * Swaps in a unit, possibly with a new id, for its placement. The instance is built before the
     * maps change; the old id stays in maxRewardedVideo and adUnitToPlacement, so its late
     * callbacks fail isAdUnitInUse.
     */
    public void updateAdUnit(in.mellavo.admon.src.model.AdUnit adUnit) {
        // If not initialised yet, then return immediately
        if (!isInitDone) return;
        initAdUnitHelper(adUnit);
        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    /**
     * Returns the live map, so changes by the caller affect this class directly.
     */
    public HashMap<String, in.mellavo.admon.src.model.AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }
}

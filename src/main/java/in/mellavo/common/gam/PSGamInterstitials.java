/*
 * Manages interstitial ads loaded through the Google Ad Manager SDK, with one cached ad per
 * placement name. AdUnits are registered with initAdUnit, then init builds the ad-unit-id index
 * and notifies the Flutter side. Loads start from getBids, load or loadAdForPlacement, which all
 * go through checkAndLoad, and loaded ads wait in gamInterstitials until showPlacement displays
 * them. Show, click, dismiss and failure callbacks then clear the slot, send tracking events and
 * may request a replacement. All state is static and shared, and setActivity must come before any
 * load or show because both post work to that activity's UI thread.
 */
package in.mellavo.common.gam;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.safedk.android.internal.special.SpecialsBridge;

import in.mellavo.AdsGameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.mopub.PSMopubAds;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PSGamInterstitials {

    /**
     * Outstanding load requests per psAdType, index 0 to 3. checkAndLoad raises the count and
     * onLoaded or onFailed lowers it again. Index 0 doubles as "any type" in getBids and load, and
     * a psAdType of 4 or more would throw ArrayIndexOutOfBoundsException here.
     */
    private static int[] loadInProgressCount = new int[4];
    private static Activity activity;
    /**
     * Loaded but not yet discarded ads, keyed by ad unit id; having an entry here is what makes a
     * placement count as available.
     */
    private static HashMap<String, AdManagerInterstitialAd> gamInterstitials = new HashMap<>();
    /**
     * Keyed by placement name. A true value makes checkAndLoad run initAdUnitHelper before its
     * request, and onLoaded sets it back to false.
     */
    private static HashMap<String, Boolean> updateInterstitials = new HashMap<>();
    /**
     * Set true by onShown and false by onDismissed.
     */
    private static boolean isPlacementPlaying;
    /**
     * Set at the end of init; loadAdForPlacement and updateAdUnit return without acting until
     * then.
     */
    private static boolean isInitDone;

    /**
     * Ad unit id to placement name, filled only by init and updateAdUnit, so a unit added through
     * initAdUnit after init is not found by getAdUnitForAdUnitId.
     */
    private static HashMap<String, String> adUnitToPlacement = new HashMap<>();
    /**
     * Placement name to AdUnit; the load loops and placement lookups read from this map.
     */
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();
    private static String keywords = null;
    private static Map<String, Object> localExtras = null;

    /**
     * Skips the request when the placement already holds an ad, unless
     * AdsGameSpecific.adLoadForced marks that placement as forced. Returns true as soon as the
     * request is queued on the UI thread, not when the ad arrives.
     */
    public static boolean checkAndLoad(final AdUnit adUnit) {
        String logmsg = "gam log: interstitial: " + adUnit.getName() + ": is loading " + adUnit.getAdUnitId();

        
        if (PSGamInterstitials.isPlacementAvailable(adUnit.getName()) && !AdsGameSpecific.adLoadForced.get(adUnit.getName())) {
            String s = "gam log: interstitial: " + adUnit.getName() + ": not loading - playing or present:" +
                    adUnit.getName() + " - " + getIsPlacementPlaying();

            return false;
        }
        // The counter goes up before the request is posted, so getBids calls in the meantime
        // already see a load in progress for this type.
        loadInProgressCount[adUnit.getPsAdType()]++;
        PSMopubAds.sendDebugAdTrackingWithAdUnitId(adUnit, "" + loadInProgressCount[adUnit.getPsAdType()]);
        activity.runOnUiThread(() -> {
            String placementName = adUnit.getName();
            if(updateInterstitials.containsKey(placementName)) {
                if (updateInterstitials.get(placementName)) {
                    initAdUnitHelper(adUnit);
                }
            }
            adUnit.setAdRequestTime();

            // Each request carries the user id under the custom targeting key "uid".
            final AdManagerAdRequest.Builder adRequestBuilder = new AdManagerAdRequest.Builder()
                    .addCustomTargeting("uid", PSMopubAds.getUid());

            // Without consent, the AdMob adapter gets the "npa" extra set to "1", which asks the
            // Google Mobile Ads SDK for non-personalized ads.
            if (!PSGamAds.isConsentAvailable()) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            final AdManagerAdRequest adRequest = adRequestBuilder.build();

            // Both outcomes hand off to onLoaded or onFailed, which do the counter, cache and
            // tracking bookkeeping.
            AdManagerInterstitialAd.load(activity, adUnit.getAdUnitId(), adRequest, new AdManagerInterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    String logmsg = "gam log: interstitial: " + adUnit.getName() + ": onAdFailedToLoad " +
                            adError.getCode() + " " + adError.getMessage() + " " + adError.getResponseInfo();
                    onFailed(adError, adUnit);
                }

                @Override
                public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                    String logmsg = "gam log: interstitial: " + adUnit.getName() + ": onAdLoaded, network: " +
                            PSGamAds.getMediationNetworkName(interstitialAd.getResponseInfo());
                    onLoaded(interstitialAd, adUnit);
                }
            });
            // Sent right after the request is issued, with the online state and the current retry
            // attempt.
            PSGamAds.sendAdTrackingWithAdUnitId(adUnit, "request", "" + PSUtil.isOnline(), "" + adUnit.getRetryAttempt());
        });
        return true;
    }

    /**
     * Two-step lookup from ad unit id to placement name and then to AdUnit. It returns null if
     * either step finds nothing, because HashMap.get(null) yields null when no null key is stored.
     */
    public static AdUnit getAdUnitForAdUnitId(String adUnitId) {
        try {
            String placementName = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(placementName);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reverse lookup by a linear scan that compares the cached ads with equals; it returns the
     * AdUnit of the first match, or null.
     */
    private static AdUnit getAdUnitForInterstitial(AdManagerInterstitialAd interstitial) {
        try {
            for(Map.Entry<String, AdManagerInterstitialAd> entrySet: gamInterstitials.entrySet()) {
                if(entrySet.getValue().equals(interstitial)) {
                    return getAdUnitForAdUnitId(entrySet.getKey());
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    /**
     * For type 0, any outstanding request of any type blocks the load; for other types only that
     * type's counter matters. Example: with counts {0,1,0,0}, getBids(0) returns false, while
     * getBids(2) calls load(2) and returns true.
     */
    public static boolean getBids(int psAdType) {
        int totalLoadInProgress = getTotalLoadInProgress();
        if (psAdType == 0 && totalLoadInProgress > 0) {
            String s = "gam log: interstitial: load already in progress:" + totalLoadInProgress;
            return false;
        }

        if (loadInProgressCount[psAdType] > 0) {
            String s = "gam log: interstitial: load already in progress - for psAdType:" + psAdType + " - " + loadInProgressCount[psAdType];
            return false;
        }
        load(psAdType);
        return true;
    }

    public static boolean getIsPlacementPlaying() {
        return isPlacementPlaying;
    }
    /**
     * Returns null both for an unknown placement, where the caught NullPointerException comes from
     * adUnit, and for a placement with no cached ad.
     */
    private static AdManagerInterstitialAd getObjectForPlacementName(String placementName) {
        try {
            AdUnit adUnit = adUnitsMap.get(placementName);
            return gamInterstitials.get(adUnit.getAdUnitId());
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static int getTotalLoadInProgress() {
        int totalLoadInProgress = 0;
        for (int i = 0; i < loadInProgressCount.length; i++) {
            totalLoadInProgress += loadInProgressCount[i];
        }
        return totalLoadInProgress;
    }

    /**
     * Must follow the initAdUnit calls for every placement. JSON errors, for example a variant
     * string that is not numeric, are swallowed, so the initComplete message may lack later fields
     * but is still sent.
     */
    public static void init() {
        for(Map.Entry<String, AdUnit> entrySet: adUnitsMap.entrySet()) {
            AdUnit adUnit = entrySet.getValue();
            initAdUnitHelper(adUnit);
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        }
        isInitDone = true;

        JSONObject json = PSMopubAds.getBaseParamsForDartCall("initComplete", null);
        try {
            json.put("mType", 1);
            json.put("isPayer", AdsGameSpecific.getIsPayer());
            json.put("variant", Integer.parseInt(Experiment.getChosenVariant("psciRenderRateInterstitials")));
            json.put("adExpiryVariant", AdsGameSpecific.getAdExpiryVariant());

        }catch (Exception ex) {

        }
        FlutterBridge.sendDataToFlutterModule(json.toString(), false);
    }
    
    public static void initAdUnit(AdUnit adUnit) {
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    /**
     * True only for ids indexed by init or updateAdUnit.
     */
    public static boolean isInterstitialAdUnit(String adUnitId) {
        return adUnitToPlacement.containsKey(adUnitId);
    }
    /**
     * Availability means only that an ad is cached; a placement currently on screen still counts
     * until dismissal or display failure removes its ad.
     */
    public static boolean isPlacementAvailable(String placementName) {
        InterstitialAd interstitialAd = getObjectForPlacementName(placementName);
        return interstitialAd != null;
    }

    /**
     * Type 0 loads every registered placement and any other value loads only matching ones. The
     * early return checks only the counter at this index, while checkAndLoad raises each unit's
     * own type counter.
     */
    public static void load(int psAdType) {
        if (loadInProgressCount[psAdType] > 0) {
            String s = "gam log: interstitial: in load fn - load already in progress:" + loadInProgressCount[psAdType];
            return;
        }
        for(Map.Entry<String, AdUnit> entrySet: adUnitsMap.entrySet()) {
            AdUnit adUnit = entrySet.getValue();
            if(psAdType != 0) {
                if(adUnit.getPsAdType() != psAdType) continue;
            }
            PSGamInterstitials.checkAndLoad(adUnit);
        }
    }
    
    /**
     * Accepts only types 1 to 3, so a single placement can never use the index-0 "all" slot. It
     * also waits for init and for any pending load of the same type to finish.
     */
    public static void loadAdForPlacement(AdUnit adUnit) {
        int psAdType = adUnit.getPsAdType();
        if (psAdType <= 0 || psAdType >= loadInProgressCount.length) {
            return;

        }
        if (!PSGamInterstitials.isInitDone) {
            return;
        }

        if (loadInProgressCount[psAdType] > 0) {
            return;
        }
        PSGamInterstitials.checkAndLoad(adUnit);

    }
    
    /**
     * Drops the broken ad and requests a new one at once, then reports view_fail with the
     * shortened error text and the time to show.
     */
    public static void onAdDisplayFailed(AdError adError, AdUnit adUnit) {
        resetObjectForAdUnitId(adUnit.getAdUnitId());
        checkAndLoad(adUnit);
        PSGamAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(adUnit.getAdUnitId()), "view_fail", "" + PSGamAds.getErrorSubstring(adError.getCode() + " " +
                adError.getMessage()), "" + adUnit.getAdTimeToShow());

    }

    /**
     * Reads the mediation network from the ad still cached under this placement, so the click is
     * reported before any dismissal clears it.
     */
    public static void onClicked(final AdUnit adUnit) {
        InterstitialAd interstitialAd = getObjectForPlacementName(adUnit.getName());
        PSMopubAds.updateForAdClick(adUnit);
        PSGamAds.sendAdTrackingWithAdUnitId(adUnit, "click", "", PSGamAds.getMediationNetworkName(interstitialAd.getResponseInfo()));
    }

    /**
     * Type 3 grants a video reward, type 1 signals the end of an interstitial, and a null unit
     * also grants the reward. The slot is cleared afterwards, and a reload happens here only under
     * experiment variant 0.
     */
    public static void onDismissed(final AdUnit adUnit) {
        PSMopubAds.updatePlacementStatus(true, 1, adUnit);
        isPlacementPlaying = false;

        if (adUnit == null) {
            AdsGameSpecific.grantVideoReward();
        }else {
            if (adUnit.getPsAdType() == 3) {
                AdsGameSpecific.grantVideoReward();
            } else if (adUnit.getPsAdType() == 1) {
                AdsGameSpecific.interstitialAdDismiss();
            }
            // Must stay before resetObjectForAdUnitId, because the network name is read from the
            // cached ad that the next line removes.
            PSGamAds.sendAdTrackingWithAdUnitId(adUnit, "close", "", PSGamAds.getMediationNetworkName(getObjectForPlacementName(adUnit.getName()).getResponseInfo()));
            resetObjectForAdUnitId(adUnit.getAdUnitId());

            // With psciRenderRateInterstitials variant 0, a replacement of the same type is
            // requested right after dismissal; other variants leave reloading to other callers.
            if(Integer.parseInt(Experiment.getChosenVariant("psciRenderRateInterstitials")) == 0) {
                getBids(adUnit.getPsAdType());
            }
        }

    }

    /**
     * Clears the slot, lowers the pending count, reports load_fail, and schedules a retry with a
     * growing delay.
     */
    public static void onFailed(LoadAdError adError, final AdUnit adUnit) {
        resetObjectForAdUnitId(adUnit.getAdUnitId());
        loadInProgressCount[adUnit.getPsAdType()]--;
        String logmsg = "gam log: interstitial: " + adUnit.getName() + ": failed to load:" +
                loadInProgressCount[adUnit.getPsAdType()] + " - " +
                adError.getMessage();
        PSMopubAds.updatePlacementLoadStatus(false, adUnit);

        PSGamAds.sendAdTrackingWithAdUnitId(adUnit, "load_fail", PSGamAds.getErrorSubstring(adError.getCode() + " " +
                adError.getMessage()), ""+adUnit.getAdTimeToLoad());

        adUnit.incRetryAttempt();
        // exponential backoff, capped at 2^6 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(6, adUnit.getRetryAttempt())));
        String retryMsg = "gam log: interstitial: " + adUnit.getName() + ": load failure, retry after: " + delayMillis + " " + adUnit.getRetryAttempt();

        // Handler() binds to the looper of the thread running this callback. The retry goes
        // through getBids, so it is skipped if another load of the same type is pending by then.
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                getBids(adUnit.getPsAdType());
            }
        }, delayMillis);
    }
    /**
     * Caches the ad under its ad unit id, clears the update flag, lowers the pending count, marks
     * the placement loaded, and reports the load with network and time to load. Resetting the
     * retry attempt makes the next failure's backoff start again at 2 s.
     */
    public static void onLoaded(AdManagerInterstitialAd interstitialAd, final AdUnit adUnit) {
        adUnit.setAdLoadTime();
        setObjectForAdUnitId(adUnit.getAdUnitId(), interstitialAd);
        updateInterstitials.put(adUnit.getName(), false);
        if (adUnit == null) {
            Track.trackCounter("debug", "ad_tracking", "interstitial", "loaded", "ad_unit_null", "", "", "", "");
            return;
        }
        loadInProgressCount[adUnit.getPsAdType()]--;
        String logmsg = "gam log: interstitial: " + adUnit.getName() + ": is loaded:" +
                loadInProgressCount[adUnit.getPsAdType()] + " - " + adUnit.getAdUnitId() ;

        PSMopubAds.updatePlacementLoadStatus(true, adUnit);

        PSGamAds.sendAdTrackingWithAdUnitId(adUnit, "load", PSGamAds.getMediationNetworkName(interstitialAd.getResponseInfo()), adUnit.getAdTimeToLoad()+"");
        adUnit.resetRetryAttempt();
    }
    /**
     * The playing flag set here stays true until onDismissed.
     */
    public static void onShown(AdUnit adUnit) {
        PSGamInterstitials.isPlacementPlaying = true;
        PSMopubAds.updateForAdView(adUnit);
        PSGamAds.sendAdTrackingWithAdUnitId(adUnit, "view", "" + (PSGamAds.getMediationNetworkName(getObjectForPlacementName(adUnit.getName()).getResponseInfo())), adUnit.getAdTimeToShow()+"");
    }

    private static void resetObjectForAdUnitId(String adUnitId) {
        try {
            gamInterstitials.remove(adUnitId);
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Sends only a resetRetryCount message with mType 1 to Flutter; the retry attempts on native
     * AdUnit objects are left unchanged.
     */
    public static void resetRetryCount() {
        JSONObject json = PSMopubAds.getBaseParamsForDartCall("resetRetryCount", null);
        try {
            json.put("mType", 1);
        }catch (Exception ex) {

        }
        FlutterBridge.sendDataToFlutterModule(json.toString(), false);

    }


    /**
     * Required before checkAndLoad or showPlacement, which both call runOnUiThread on this
     * activity.
     */
    public static void setActivity(Activity mActivity) {
        PSGamInterstitials.activity = mActivity;
    }

    public static void setKeywords(String keywords) {
        PSGamInterstitials.keywords = keywords;
    }

    public static void setLocalExtras(Map<String, Object> localExtras) {
        PSGamInterstitials.localExtras = localExtras;
    }
    private static void setObjectForAdUnitId(String adUnitId, AdManagerInterstitialAd interstitialAd) {
        try {
            gamInterstitials.put(adUnitId, interstitialAd);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores screen and puzzleInfo on PSMopubAds, then, if an ad is cached, attaches callbacks and
     * shows it on the UI thread. It returns true once the show is queued.
     */
    public static boolean showPlacement(final String placementName, final String screen, final String puzzleInfo) {
        PSMopubAds.screen = screen;
        PSMopubAds.puzzleInfo = puzzleInfo;

        if (isPlacementAvailable(placementName)) {
            String s = "gam log: interstitial: " + placementName + ": is ready and is shown";
            AdManagerInterstitialAd interstitialAd = getObjectForPlacementName(placementName);
            AdUnit adUnit = adUnitsMap.get(placementName);

            activity.runOnUiThread(() -> {

                // Attached before the show call, so every full-screen event reaches onShown,
                // onClicked, onDismissed or onAdDisplayFailed.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        String s = "gam log: interstitial: " + placementName + ": onAdShowedFullScreenContent, network: " +
                                PSGamAds.getMediationNetworkName(interstitialAd.getResponseInfo());
                        PSGamInterstitials.onShown(adUnit);
                    }

                    @Override
                    public void onAdClicked() {
                        String s = "gam log: interstitial: " + placementName + ": onAdClicked";
                        PSGamInterstitials.onClicked(adUnit);
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        String s = "gam log: interstitial: " + placementName + ": onAdDismissedFullScreenContent";
                        PSGamInterstitials.onDismissed(adUnit);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        String s = "gam log: interstitial: " + placementName + ": onAdFailedToShowFullScreenContent " +
                                adError.getMessage();
                        PSGamInterstitials.onAdDisplayFailed(adError, adUnit);
                    }
                });
                // Paid events only build a message string here; no other handling follows.
                interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(@NonNull AdValue adValue) {
                        String s = "gam log: interstitial: " + placementName + ": onPaidEvent  currency:"
                                + adValue.getCurrencyCode() + " value:" + adValue.getValueMicros() + " precision:"
                                + adValue.getPrecisionType();
                    }
                });
                // The ad is displayed through SpecialsBridge.interstitialAdShow with the stored
                // activity, not by calling show on the ad directly.
                SpecialsBridge.interstitialAdShow(interstitialAd, activity);
            });

            return true;
        } else {
            String s = "gam log: interstitial: " + placementName + ": is not ready and not shown";
        }
        return false;
    }
    /**
     * Ignored before init. If the ad unit id changed, the old id's entry in adUnitToPlacement is
     * left in place.
     */
    public static void updateAdUnit(AdUnit adUnit) {
        if(!PSGamInterstitials.isInitDone) return;

        initAdUnitHelper(adUnit);
        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    /**
     * Has no body, so the calls from init, updateAdUnit and checkAndLoad have no effect.
     */
    private static void initAdUnitHelper(AdUnit adUnit) {
    }

}

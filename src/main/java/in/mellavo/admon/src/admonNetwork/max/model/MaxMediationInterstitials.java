/*
 * Loads and shows MAX interstitial ads, keeping one MaxInterstitialAd per ad unit and finding each
 * unit by its placement name. Units are first registered with initAdUnit; init then creates their
 * ad objects, records which ad unit id belongs to which placement, and starts loading every type.
 * loadInProgressCount tracks requests still in flight for each ad type: checkAndLoad raises it,
 * and onAdLoaded and onAdLoadFailed lower it. getBids, load and loadAdForPlacement start no new
 * load while a count is positive. Failed loads retry after a growing delay, and a close may start
 * a new load depending on an experiment variant. All state is static and shared through maxITObj.
 */
package in.mellavo.admon.src.admonNetwork.max.model;

import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import in.mellavo.AdsGameSpecific;
import in.mellavo.admon.src.admonNetwork.max.MaxMediationProvider;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.Experiment;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Interstitial ads served through the MAX mediation provider
 */

public class MaxMediationInterstitials extends MaxMediationProvider{

    /**
     * Shared instance; every field below is static, so all callers see the same maps and counters
     * through it.
     */
    public static MaxMediationInterstitials maxITObj = new MaxMediationInterstitials();

    private static boolean isInitDone = false;
    /**
     * Number of load requests in flight for each psAdType, indexed by the type value, so valid
     * types are 0 to 3; each checkAndLoad call adds one and each load or load-fail callback takes
     * one away.
     */
    private static final int [] loadInProgressCount = new int[4];
    private static boolean isPlacementPlaying = false;
    /**
     * Keyed by ad unit id; holds the ad object used to load and show that unit.
     */
    private static final HashMap<String, MaxInterstitialAd> maxInterstitials = new HashMap<>();
    /**
     * Keyed by ad unit name; a true value makes requestAd rebuild the ad object before loading,
     * and initAdUnitHelper resets the value to false.
     */
    private static final HashMap<String, Boolean> updateInterstitials = new HashMap<>();
    /**
     * Maps ad unit id to placement name; it is filled only by init and updateAdUnit, so before
     * init no id resolves and isInterstitialAdUnit returns false.
     */
    private static final HashMap<String, String> adUnitToPlacement = new HashMap<>();
    /**
     * Maps placement name to its AdUnit; initAdUnit fills it before init, which reads it to create
     * the ad objects.
     */
    private static final HashMap<String, AdUnit> adUnitsMap = new HashMap<>();


    public boolean isInterstitialAdUnit(String adUnitId){
        return adUnitToPlacement.containsKey(adUnitId);
    }

    public HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    public boolean getIsPlacementPlaying() {
        return isPlacementPlaying;
    }

    /**
     * Finds the unit by scanning the values with equals; returns null when the ad is not in
     * maxInterstitials.
     */
    private AdUnit getAdUnitForInterstitial(MaxInterstitialAd ad){
        try {
            for (Map.Entry<String, MaxInterstitialAd> entry : maxInterstitials.entrySet()) {
                if(entry.getValue().equals(ad)){
                    String adUnitId = entry.getKey();
                    return getAdUnitForAdUnitId(adUnitId);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public AdUnit getAdUnitForAdUnitId(String adUnitId){
        try {
            String placement = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(placement);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Placement name to AdUnit to ad unit id to ad object; returns null if the placement is
     * unregistered or init has not created its object yet.
     */
    private MaxInterstitialAd getObjectForPlacementName(String placementName){
        try {
            AdUnit adUnit = adUnitsMap.get(placementName);
            if (null == adUnit)
                return null;
            String adUnitId = adUnit.getAdUnitId();
            return maxInterstitials.get(adUnitId);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isPlacementAvailable(String placementName) {
        MaxInterstitialAd maxInterstitialAd = getObjectForPlacementName(placementName);
        if (null != maxInterstitialAd)
            return maxInterstitialAd.isReady();
        return false;
    }

    // helper fn to get currently load req in progress
    private int getTotalLoadInProgress(){
        // Sum over all ad types, used by getBids(0) to block a full load while any request is
        // pending.
        int count = 0;
        for(int i: loadInProgressCount){
            count += i;
        }
        return count;
    }

    /**
     * Creates a fresh ad object with the current activity and puts it in maxInterstitials,
     * replacing any earlier object stored under the same ad unit id.
     */
    private void initAdUnitHelper(AdUnit adUnit) {

        // initialize the interstitial object to be used to fetch this interstitial
        MaxInterstitialAd maxInterstitialAd = new MaxInterstitialAd(adUnit.getAdUnitId(), Mediation.mediation.getMActivity());

        // All three listeners go to the shared provider object rather than to this class.
        maxInterstitialAd.setRevenueListener(maxMediationProvider);
        maxInterstitialAd.setListener(maxMediationProvider);
        maxInterstitialAd.setAdReviewListener(maxMediationProvider);

        maxInterstitials.put(adUnit.getAdUnitId(), maxInterstitialAd);

        updateInterstitials.put(adUnit.getName(), false);
    }

    /**
     * Ignored before init, because init builds objects only for units already in adUnitsMap.
     */
    public void updateAdUnit(AdUnit adUnit){
        if(!isInitDone)
            return;

        // re-create the interstitial object for this ad unit
        initAdUnitHelper(adUnit);

        adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
    }


    /**
     * Type 0 means every type and is refused while any load is pending; other types are refused
     * only while their own count is positive. Example: with counts {0,1,0,0}, getBids(0) returns
     * false and getBids(3) loads.
     */
    public boolean getBids(int psAdType) {
        int loadInProgressCount = getTotalLoadInProgress();
        if(psAdType == 0 && loadInProgressCount > 0){
            String text = "mediation log: max: interstitial: " + "load already in progress:" + loadInProgressCount;
            return false;
        }
        if(MaxMediationInterstitials.loadInProgressCount[psAdType] > 0){
            String text = "mediation log: max: interstitial: " + "load already in progress - for psAdType:"+psAdType+" - " + MaxMediationInterstitials.loadInProgressCount[psAdType];
            return false;
        }

        load(psAdType);
        return true;
    }

    /**
     * Only registers the unit; its ad object is created later by init.
     */
    public void initAdUnit(AdUnit adUnit) {
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    @Override
    public void init() {
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            initAdUnitHelper(adUnit);
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
        }
        isInitDone = true;
        Track.trackCounter("ad_tracking_max", "interstitial_init", AD_MEDIATION_MAX, "", "", "", "", "", "");
        getBids(0);
    }

    // forward any ad load requests to specific placements to the ad load fn - load now - show later
    public void load(int psAdType){
        // For type 0 this checks only index 0, so pending loads of other types do not stop it
        // here; getBids has already checked the total.
        if(loadInProgressCount[psAdType] > 0){
            String text = "mediation log: max: interstitial: " + "in load fn - load already in progress:" + loadInProgressCount[psAdType];
            return;
        }
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            // psAdType 0 loads all ad units
            if(psAdType != 0 && adUnit.getPsAdType() != psAdType){
                continue;
            }
            checkAndLoad(adUnit);
        }
    }


    /**
     * Skips a unit whose ad is already ready unless adLoadForced marks it forced. If the name is
     * absent from adLoadForced, unboxing the null throws, the exception is logged, and no load
     * starts.
     */
    public void checkAndLoad(AdUnit adUnit){
        try {
                // load only if not already loaded or permission to force reload
                String text = "mediation log: max: interstitial: " + adUnit.getName() + ": is loading " + adUnit.getAdUnitId();
                MaxInterstitialAd maxInterstitialAd = maxInterstitials.get(adUnit.getAdUnitId());
                if (null != maxInterstitialAd) {

                    if (maxInterstitialAd.isReady()) {
                        boolean forced = AdsGameSpecific.adLoadForced.get(adUnit.getName());
                        if(!forced){
                            text = "mediation log: max: interstitial: " + adUnit.getName() + ": not loading - playing or present: - " + getIsPlacementPlaying();
                            return;
                        }
                    }
                }
                // The count goes up before the request is posted, so calls that arrive meanwhile
                // see the load as in flight; the matching decrement happens in onAdLoaded or
                // onAdLoadFailed.
                loadInProgressCount[adUnit.getPsAdType()] += 1;
                sendDebugAdTrackingWithAdUnitId(adUnit, loadInProgressCount[adUnit.getPsAdType()] +"");
                // The SDK request is made on the UI thread; the counter update above runs on the
                // caller's thread.
                Mediation.mediation.getMActivity().runOnUiThread(() -> { requestAd(adUnit); });
        }catch (Exception e){
            Analytics.logException(e);
        }
    }

    private void requestAd(AdUnit adUnit){
        String name = adUnit.getName();

        // Rebuilds the ad object only when the unit's flag is set, and the rebuild clears the
        // flag.
        if(updateInterstitials.containsKey(name) && updateInterstitials.get(name)){
            initAdUnitHelper(adUnit);
        }

        MaxInterstitialAd maxInterstitialAd = maxInterstitials.get(adUnit.getAdUnitId());
        if(null == maxInterstitialAd)
            return;

        adUnit.setAdRequestTime();
        // Type 1 units go through Amazon video interstitial bidding when it is enabled and its
        // init is done; every other case calls loadAd directly.
        if (maxMediationAPS.isAmazonVIAdsEnabled() && adUnit.getPsAdType() == 1 && maxMediationAPS.getInitDone()) {
            maxMediationAPSVideoInterstitials.getAmazonVideoInterstitialBids(maxInterstitialAd);
        } else {
            maxInterstitialAd.loadAd();
        }

        String text = "mediation log: max: interstitial: " + adUnit.getName() + ": request interstitial";
        adUnit.incRequestCount();
        sendAdTrackingWithAdUnitId(adUnit, "request", adUnit.getRequestCount() + "", "");
    }

    //===============================================================
    // callbacks here
    //===============================================================
    @Override
    public void onAdLoaded(final MaxAd ad){

        final String eventType = "load";
        // Looks the unit up by ad unit id, so this stays null if init or updateAdUnit never mapped
        // the id.
        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        if(null == adUnit){
            Track.trackCounter("debug","ad_tracking", "interstitial","loaded", "ad_unit_null", "", "", "","");
            return;
        }
        adUnit.setAdLoadTime();
        // Frees this type's in-flight slot so the next getBids or load can proceed.
        loadInProgressCount[adUnit.getPsAdType()] -= 1;

        String text = "mediation log: max: interstitial: " + adUnit.getName() + ": is loaded:" + loadInProgressCount[adUnit.getPsAdType()] + " - " + adUnit.getAdUnitId();

        MaxInterstitialAd maxInterstitialAd = maxInterstitials.get(adUnit.getAdUnitId());
        if(null == maxInterstitialAd)
            return;

        // A load callback can still leave the object not ready; that case is reported as
        // load_s_fail and passed on as a failed status.
        boolean adStatus = maxInterstitialAd.isReady();
        String eventName = eventType;
        if (!adStatus) {
            text = "mediation log: max: interstitial: " + adUnit.getName() + ": is loaded: fail" + ad.getNetworkName() + " - " + adUnit.getAdUnitId();
            eventName = "load_s_fail";
        }

        updatePlacementLoadStatus(adStatus, adUnit);

        String infoStr = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@" + ad.getWaterfall().getName();
        String valueStr = "";

        // Load time and time since the previous load are read before setLastLoadTime below
        // replaces that timestamp.
        valueStr += adUnit.getAdTimeToLoad();           // time taken to load ad from initial load
        valueStr += "@" + adUnit.getTimeFromLastLoad();   // time elapsed from last load
        valueStr += "@" + adUnit.getRequestCount();
        sendAdTrackingWithAdUnitId(adUnit, eventName, valueStr, ad.getNetworkName(),infoStr);
        sendAdTrackingWithAdUnitId(adUnit, "load_status", "", adUnit.getName(), infoStr);
        adUnit.setLastLoadTime();
        // A successful load resets the backoff, so the next failure waits 2 seconds again.
        adUnit.resetRetryAttempt();
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error){
        final String eventType = "load_fail";
        AdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if(null == adUnit){
            Track.trackCounter("debug","ad_tracking", "interstitial","fail", "ad_unit_null", "", "", "","");
            return;
        }

        // The decrement happens on failure too; otherwise this type would stay blocked for good.
        loadInProgressCount[adUnit.getPsAdType()] -= 1;
        String text = "mediation log: max: interstitial: " + adUnit.getName() + ": interstitial failed to load:" + loadInProgressCount[adUnit.getPsAdType()] + " - " + error;
        updatePlacementLoadStatus(false, adUnit);

        String infoStr = adUnit.getAdUnitId() + "@"  + error.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, eventType, ""+adUnit.getAdTimeToLoad(), error.toString().substring(0, 50), infoStr);
        String trackP = "ad_tracking_max" + "-" + adUnit.getTrackP() + "-" + eventType;
        Track.trackCounter("exception", "", error.toString(), trackP, "","","", "","");

        adUnit.incRetryAttempt();
        // Retry delay grows exponentially according to attempt count in exponential backoff fashion (in this case 2 secs, 4 secs, 8 secs etc.)
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())));
        text = "mediation log: max: interstitial: " + adUnit.getName() + ": load failure, retry after: " + delayMillis + " " + adUnit.getRetryAttempt() ;
        // Handler() with no arguments posts to the looper of the thread running this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String eventType = "retry";
                String infoStr = adUnit.getAdUnitId() + "@"  + error.getWaterfall().getName();
                String valueStr = adUnit.getRetryAttempt()+"";
                sendAdTrackingWithAdUnitId(adUnit, eventType, valueStr, "", infoStr);
                // The retry goes through checkAndLoad, so it raises the in-flight count again and
                // is skipped if an ad became ready in the meantime, unless forced.
                checkAndLoad(adUnit);
            }
        }, delayMillis);

        return;
    }


    @Override
    public void onAdDisplayed(final MaxAd ad){
        final String eventType = "view";
        String text = "mediation log: max: interstitial: " + ad.getPlacement() + ": onAdDisplayed, network "+ ad.getNetworkName();
        // Stays true until onAdHidden; checkAndLoad reads it only for log text.
        isPlacementPlaying = true;
        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());

        // Uses the previous view time, which setLastViewTime then replaces.
        String valueStr = adUnit.getAdTimeToShow() + "@" + adUnit.getLastViewTime() + "@" + adUnit.getRequestCount();
        String infoStr = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@" + ad.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, eventType, valueStr, ad.getNetworkName(), infoStr);
        adUnit.setLastViewTime();
        updateForAdView(adUnit);
        try {
            sendAdTrackingCreative(getAdUnitForAdUnitId(ad.getAdUnitId()), ad.getAdReviewCreativeId(), ad.getNetworkName(), ad.getNetworkPlacement(), "", ad.getRevenue() + "");
        }catch(Exception e){
            e.printStackTrace();
            Analytics.logException(e);
        }
    }


    @Override
    public void onAdHidden(final MaxAd ad){
        final String eventType = "close";
        String text = "mediation log: max: interstitial: " + ad.getPlacement() + ": onAdHidden";
        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        isPlacementPlaying = false;
        // With no matching unit the close is still treated as a rewarded completion and nothing is
        // tracked.
        if(null == adUnit){
            AdsGameSpecific.grantVideoReward();
            return;
        }
        // for rewarded case
        if(adUnit.getPsAdType() == 3){
            AdsGameSpecific.grantVideoReward();
        }
        // for interstitials
        else if(adUnit.getPsAdType() == 1){
            AdsGameSpecific.interstitialAdDismiss();
        }

        String infoStr = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement();
        sendAdTrackingWithAdUnitId(adUnit, eventType, ad.getAdReviewCreativeId(), ad.getNetworkName(), infoStr);

        // Variant 0 starts a load of the same type right after each close; any other value leaves
        // reloading to other calls. A non-numeric variant makes parseInt throw.
        if(Integer.parseInt(Experiment.getChosenVariant("psciRenderRateInterstitials")) == 0){
            getBids(adUnit.getPsAdType());
        }
    }

    @Override
    public void onAdClicked(final MaxAd ad){
        final String eventType = "click";
        String text = "mediation log: max: interstitial: " + ad.getPlacement() + ": onAdClicked";
        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        String infoStr = adUnit.getAdUnitId() + "@" + ad.getNetworkPlacement() + "@" + ad.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, eventType, ad.getAdReviewCreativeId(), ad.getNetworkName(), infoStr);
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error){
        final String eventType = "view_fail";
        String text = "mediation log: max: interstitial: " + ad.getPlacement() + ": onAdDisplayFailed";

        AdUnit adUnit = getAdUnitForAdUnitId(ad.getAdUnitId());
        String infoStr = adUnit.getAdUnitId() + "@" + ad.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, eventType, adUnit.getAdTimeToShow()+"", error.toString().substring(0, 50), infoStr);
        // After a failed show, the unit is sent back through checkAndLoad so another ad can be
        // fetched.
        checkAndLoad(adUnit);
    }

    public void loadAdForPlacement(AdUnit adUnit){
        int adType = adUnit.getPsAdType();
        // Accepts only types 1 to 3; type 0, which would mean every type, and out-of-range values
        // are rejected before they can index the array.
        if(adType <= 0 || adType >= loadInProgressCount.length){
            return;
        }
        // init not done yet
        if(!isInitDone)
            return;

        // One pending load of this type is enough to skip the request.
        if(loadInProgressCount[adType] > 0)
            return;
        checkAndLoad(adUnit);
    }

    public void resetRetryCount(){
        // Sends a resetRetryCount message with mType 1 across the Flutter bridge; the retry
        // attempts kept on the AdUnit are left as they are.
        JSONObject dataToSend = getBaseParamsForDartCall("resetRetryCount", null);
        try {
            dataToSend.put("mType", 1);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        FlutterBridge.sendDataToFlutterModule(dataToSend.toString(), false);
    }

    @Override
    public boolean showPlacement(String placement, String deepInfo, String eventData) {
        Mediation.mediation.setScreen(deepInfo);
        Mediation.mediation.setPuzzleInfo(eventData);
        AdUnit adUnit = adUnitsMap.get(placement);
        if(isPlacementAvailable(placement)) {
            String text = "mediation log: max: interstitial: " + placement + ": is ready and is shown";

            MaxInterstitialAd maxInterstitialAd = getObjectForPlacementName(placement);
            if(null ==  maxInterstitialAd)
                return false;
            Mediation.mediation.getMActivity().runOnUiThread(() -> {
                maxInterstitialAd.showAd(placement);
            });
            // The online status from PSUtil is sent along with the show request, and with
            // view_error in the branch below.
            sendAdTrackingWithAdUnitId(adUnit, "view_request", "", ""+PSUtil.isOnline(), adUnit.getAdUnitId());
            return true;
        } else{
            String text = "mediation log: max: interstitial: " + placement + ": is not ready and not shown";
            // An unknown placement returns false without tracking, since there is no unit to
            // attach the event to.
            if(null == adUnit)
                return false;
            sendAdTrackingWithAdUnitId(adUnit, "view_error", "", ""+PSUtil.isOnline(), adUnit.getAdUnitId());
            return false;
        }
    }
}

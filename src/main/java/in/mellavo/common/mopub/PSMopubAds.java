/*
 * Static front for the ad layer that sends each ad operation to either the MAX backend (PSMaxAds)
 * or PSGamAds, chosen on every call by comparing AdsGameSpecific.mediationType with "max" or
 * "gam". It also reports placement events to the Flutter side as JSON strings through
 * FlutterBridge, each tagged with route "mopub" and an action name, and dispatches commands coming
 * from Dart in handleDartCall. Shared static state (the activity, the cached uid and the config
 * flags) lives here, so init should run before getUid or any backend call. Dart first sends its
 * computed ad units; only then, and only if the game's privacy policy status is true, are the
 * backend units initialised.
 */
package in.mellavo.common.mopub;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;

import io.flutter.plugin.common.MethodCall;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.gam.PSGamAds;
import in.mellavo.common.max.PSMaxAds;

import org.json.JSONObject;

public class PSMopubAds {
    /**
     * Value of the "route" key on every message built here, which tells the Flutter side which
     * module gets it.
     */
    private static final String FLUTTER_ROUTE_NAME = "mopub";

    public static final String BANNER_FLUTTER = "BANNER_FLUTTER";
    public static final String BANNER_PREFIX = "BANNER";
    /**
     * Internal ad-type codes; note that the Flutter banner is 4 and rewarded is 3, so the numbers
     * do not follow declaration order.
     */
    public static final int PS_AD_TYPE_INTERSTITIAL = 1;
    public static final int PS_AD_TYPE_BANNER = 2;
    public static final int PS_AD_TYPE_BANNER_FLUTTER = 4;
    public static final int PS_AD_TYPE_REWARDED = 3;

    public static final int MOPUB_AD_TYPE_INTERSTITIAL = 1;
    public static final int MOPUB_AD_TYPE_BANNER = 2;
    public static final int MOPUB_AD_TYPE_REWARDED = 3;

    public static String AD_MEDIATION_MAX = "max";
    public static String AD_MEDIATION_GAM = "gam";

    /**
     * Current screen name, passed as the fourth field of every ad tracking counter sent below.
     */
    public static String screen="";
    public static String puzzleInfo="";

    private static Activity activity;
    public static String uid;
    /**
     * Set to true only by mopubDartUnitsComputed, after the units have been handed to the backend;
     * no shown code resets it.
     */
    private static Boolean dartUnitsComputed = false;
    private static Boolean shouldAdjustTrackRevenue = true;
    private static boolean shouldShowFlutterBanner = false;
    public static boolean adUnitsInitDone = false;

    public static void updateAdUnitAfterImpression(int priority , AdUnit adUnit) {
        // The "priority" key is added on top of the base route, action, isTablet and adUnit
        // fields; a failing put is ignored and the message is still sent.
        JSONObject object = getBaseParamsForDartCall("updateAdUnitAfterImpression", adUnit);
        try {
            object.put("priority", priority);
        } catch (Exception e){}
        FlutterBridge.sendDataToFlutterModule(object.toString(),false);
        // The game hook runs after the Flutter message has been queued, so both sides see the same
        // impression.
        AdsGameSpecific.afterImpression(adUnit);
    }

    public static String getUid() {
        // The id is fetched once and cached, but only on success: on an exception "" is returned
        // and uid stays null, so the next call tries again.
        if (uid == null){
            try{
                // Falls back to the activity stored by init when User has no context yet; before
                // init that activity is still null.
                if(!User.isContextSet()){
                    User.setContext(activity);
                }
                uid = User.get().getSyncId();
            }catch (Exception e){
                String errorMsg = "max log: gam log: sync id: exception fetching from native, "+e.getMessage();
                Log.e("WordPlanet", errorMsg);
                return "";
            }
        }
        return uid;
    }

    public static void setUid(String uid) {
        PSMopubAds.uid = uid;
        // Forwarded to PSMaxAds whatever the mediation type, so the MAX backend always holds the
        // same id.
        PSMaxAds.setUid(uid);
    }

    public static void onDestroy() {
    }

    public static void init(final Activity activity) {
        PSMopubAds.activity = activity;
        // MAX is checked first; if mediationType matches neither value, no backend is initialised
        // and the dispatch methods below do nothing or return false or null.
        if(isMaxMediation()){
            PSMaxAds.init(activity);
        }else if(isGamMediation()){
            PSGamAds.init(activity);
        }
    }

    public static void updateSessionInfo(boolean reset, int variant){
        String msg = "mopub log: updateSessionInfo "+reset +" - "+variant;

        // Null ad unit, so the message carries only route, action, isTablet, reset and variant.
        JSONObject object = getBaseParamsForDartCall("updateSessionInfo", null);
        try {
            object.put("reset", reset);
            object.put("variant", variant);
        }catch (Exception e){}
        FlutterBridge.sendDataToFlutterModule(object.toString(),false);
    }

    private static void revokeMopubConsent(){
        if(isMaxMediation()){
            PSMaxAds.revokeConsent(false);
        }else if(isGamMediation()){
            PSGamAds.revokeConsent(false);
        }
    }

    public static void grantMopubConsent(){
        if(isMaxMediation()){
            PSMaxAds.grantConsent(false);
        }else if(isGamMediation()){
            PSGamAds.grantConsent(false);
        }
    }

    public static void mopubDartUnitsComputed(String adUnitsJSONStr){
        String msg = "mopub log: mopubDartUnitsComputed - "+ adUnitsJSONStr;

        // Units must be stored in the backend before the flag is set and before
        // checkAndInitAdUnits reads them.
        updateAdUnits(adUnitsJSONStr);
        dartUnitsComputed = true;

        // Without the privacy policy status the units stay stored but are not initialised here;
        // checkAndInitAdUnits is public and can be called later.
        if (AdsGameSpecific.getGamePrivacyPolicyStatus()){
            checkAndInitAdUnits();
        }
    }



    /**
     * Returns the backend's answer, or false when no mediation type matches, so callers cannot
     * tell "no backend" from "load refused".
     */
    public static boolean loadMopubAdType(int mopubAdType, int adType){
        if(isMaxMediation()){
            return PSMaxAds.loadMopubAdType(mopubAdType, adType);
        }else if(isGamMediation()){
            return PSGamAds.loadMopubAdType(mopubAdType, adType);
        }

        return false;
    }

    public static boolean showPlacement(String location, String adTag, String placementTag) {
        if(isMaxMediation()){
            return PSMaxAds.showPlacement(location, adTag, placementTag);
        }else if(isGamMediation()){
            return PSGamAds.showPlacement(location, adTag, placementTag);
        }

        return false;

    }

    public static boolean showAnyPlacementAvailable(String locations,String adTag, String placementName){
        if(isMaxMediation()){
            return PSMaxAds.showAnyPlacementAvailable(locations, adTag, placementName);
        }else if(isGamMediation()){
            return PSGamAds.showAnyPlacementAvailable(locations, adTag, placementName);
        }

        return false;
    }

    public static boolean isPlacementAvailable(String locationName){
        if(isMaxMediation()){
            return PSMaxAds.isPlacementAvailable(locationName);
        }else if(isGamMediation()){
            return PSGamAds.isPlacementAvailable(locationName);
        }

        return false;
    }

    public static boolean isPlacementPlaying(int mopubAdType){
        if(isMaxMediation()){
            return PSMaxAds.isPlacementPlaying(mopubAdType);
        }else if(isGamMediation()){
            return PSGamAds.isPlacementPlaying(mopubAdType);
        }

        return false;
    }

    public static boolean hidePlacement(String location, String adTag, String placementTag) {
        if(isMaxMediation()){
            return PSMaxAds.hidePlacement(location, adTag, placementTag);
        }else if(isGamMediation()){
            return PSGamAds.hidePlacement(location, adTag, placementTag);
        }

        return false;
    }

    public static void checkAndInitAdUnits(){
        if(isMaxMediation()){
            PSMaxAds.checkAndInitAdUnits();
        }else if(isGamMediation()){
            PSGamAds.checkAndInitAdUnits();
        }
    }

    /**
     * Returns null both when the backend has no unit for that name and when no mediation type
     * matches.
     */
    public static AdUnit getAdUnitForPlacementName(String placementName) {
        if(isMaxMediation()){
            return PSMaxAds.getAdUnitForPlacementName(placementName);
        }else if(isGamMediation()){
            return PSGamAds.getAdUnitForPlacementName(placementName);
        }

        return null;
    }

    public static AdUnit getAdUnitForAdUnitId(String adUnitId){
        if(isMaxMediation()){
            return PSMaxAds.getAdUnitForAdUnitId(adUnitId);
        }else if(isGamMediation()){
            return PSGamAds.getAdUnitForAdUnitId(adUnitId);
        }

        return null;
    }

    public static void updateForAdView(AdUnit adUnit) {
        AdsGameSpecific.afterView(adUnit);
    }

    public static void updateForAdClick(AdUnit adUnit) {
        JSONObject object = getBaseParamsForDartCall("updateForAdClick",adUnit);
        FlutterBridge.sendDataToFlutterModule(object.toString(),false);
    }

    public static void updateMopubIdToUse(String placement, String mopubAdUnitId, String impressionTag) {
        if(isMaxMediation()){
            PSMaxAds.updateMopubIdToUse(placement, mopubAdUnitId, impressionTag);
        }else if(isGamMediation()){
            PSGamAds.updateMopubIdToUse(placement, mopubAdUnitId, impressionTag);
        }
    }

    public static void updatePlacementStatus(boolean shown, int type, AdUnit adUnit) {
        // A null unit is counted as a debug event but the message is still sent, just without the
        // "adUnit" key.
        if (adUnit == null) {
            Track.trackCounter("debug","ad_tracking","placement_status", ""+shown,"ad_unit_null","","","","");
        }
        JSONObject object = getBaseParamsForDartCall("updatePlacementStatus", adUnit);
        try {
            // The shown flag is sent under "close" and the type under "count"; the Dart side reads
            // these key names.
            object.put("close", shown);
            object.put("count", type);
        }catch (Exception e){}
        FlutterBridge.sendDataToFlutterModule(object.toString(),false);
    }

    public static void updatePlacementLoadStatus(boolean success, AdUnit adUnit){
        if (adUnit == null) {
            Track.trackCounter("debug","ad_tracking","placement_load_status", ""+success,"ad_unit_null","","","","");
        }
        JSONObject object = getBaseParamsForDartCall("updatePlacementLoadStatus", adUnit);
        try {
            object.put("success", success);
        }catch (Exception e){}

        // Only names already present in adLoadForced are reset to false; unknown names are not
        // added.
        if (adUnit != null && AdsGameSpecific.adLoadForced.containsKey(adUnit.getName()))
            AdsGameSpecific.adLoadForced.put(adUnit.getName(), false);

        // The game is told before Flutter so its own load bookkeeping is current when the Dart
        // side reacts.
        AdsGameSpecific.updatePlacementLoadStatus(success, adUnit);

        FlutterBridge.sendDataToFlutterModule(object.toString(),false);
    }

    public static void updatePlacementBidStatus(AdUnit adUnit, boolean success, long tsValidUntil) {

        // Unlike the other status updates, a null unit stops here and no message reaches Flutter.
        if (adUnit == null) {
            Track.trackCounter("debug","ad_tracking","bid_status", ""+success,"ad_unit_null","","","","");
            return;
        }
        JSONObject object = getBaseParamsForDartCall("updatePlacementBidStatus", adUnit);
        try {
            object.put("success", success);
            // tsValidUntil is passed on unchanged as "expireTimestamp"; its unit is whatever the
            // caller uses.
            object.put("expireTimestamp", tsValidUntil);
        }catch (Exception e){}
        FlutterBridge.sendDataToFlutterModule(object.toString(),false);
    }

    public static void updateAdUnitIdToUse(AdUnit adUnit) {
        if(isMaxMediation()){
            PSMaxAds.updateAdUnitIdToUse(adUnit);
        }else if(isGamMediation()){
            PSGamAds.updateAdUnitIdToUse(adUnit);
        }
    }

    /**
     * Builds the common message body, for example
     * {"route":"mopub","action":"updateForAdClick","isTablet":false,"adUnit":{...}}. Any JSON
     * error is swallowed, so a partly filled object can be returned.
     */
    public static JSONObject getBaseParamsForDartCall(String action, AdUnit adUnit) {
        JSONObject object = new JSONObject();
        try {
            object.put("route", FLUTTER_ROUTE_NAME);
            object.put("action", action);
            object.put("isTablet", PSUtil.isTablet());
            if (adUnit != null)
                object.put("adUnit", adUnit.getJSONObject());
        }catch (Exception e){}

        return object;
    }

    public static void updateCurrentConsentStatus(boolean optedOut) {
        GameSpecific.updateCurrentConsentStatusToGame(optedOut);
        // Built by hand rather than with getBaseParamsForDartCall, so this message has no isTablet
        // or adUnit key.
        JSONObject object = new JSONObject();
        try {
            object.put("route", FLUTTER_ROUTE_NAME);
            object.put("action", "updateConsentStatus");
            // Sent as the string "true" or "false", not as a JSON boolean.
            object.put("status", ""+optedOut);
        }catch (Exception e){}
        FlutterBridge.sendDataToFlutterModule(object.toString(),false);
    }

    private static boolean updateCurrentConsentStatusFromDart(String optedOut, String optReason) {
        boolean result = true;
        String msg = "CCPA: DATA_PRIVACY: CONSENT: got call from dart to native: "+ optedOut + ":" + optReason;

        // Only the exact lowercase string "true" counts as opted out; any other value grants
        // consent, and a null argument throws NullPointerException here.
        boolean rOptedOut = optedOut.equals("true");

        try{
            if (rOptedOut){
                if(isMaxMediation()){
                    PSMaxAds.revokeConsent(true);
                }else if(isGamMediation()){
                    PSGamAds.revokeConsent(true);
                }
            }else{
                if(isMaxMediation()){
                    PSMaxAds.grantConsent(true);
                }else if(isGamMediation()){
                    PSGamAds.grantConsent(true);
                }

            }
        }catch (Exception e){
            String errorMsg = "max log: gam log: privacy: exception "+e.getMessage();

            e.printStackTrace();
            Analytics.logException(e);
        }


        GameSpecific.updateUserChosenConsentStatusToGame(rOptedOut, optReason);

        return result;
    }

    public static boolean handleDartCall(MethodCall call) {
        // Argument "a" selects the command; a null value makes the string switch throw
        // NullPointerException.
        final String command = (String) call.argument("a");
        String adunit = (String) call.argument("adUnit");
        String msg = "mopub log: handle Dart Call - adUnit:" + adunit;

        boolean result = true;
        // The unit is parsed for every command, including those that never use it.
        final AdUnit adUnit = AdUnit.createFromJSONStr(adunit);
        switch(command){
            case "configLoaded":
                mopubDartConfigLoaded();
                break;

            case "unitsComputed":
                mopubDartUnitsComputed( (String) call.argument("adUnits"));
                break;

            case "loadMopubAdType":
                // The string "mType" is parsed as an int and 0 is passed as adType, which matches
                // none of the PS_AD_TYPE constants; for example mType "1" becomes
                // loadMopubAdType(1, 0). A missing or non-numeric value throws
                // NumberFormatException.
                result = loadMopubAdType(Integer.parseInt((String)call.argument("mType")), 0);
                break;

            case "loadPSAdType":
                result = loadMopubAdType(Integer.parseInt((String)call.argument("mType")), Integer.parseInt((String)call.argument("pType")));
                break;

            case "retryAdLoad": {
                // The plain retry clears the forced flag, and only for units already listed in
                // adLoadForced, then reloads with the unit's own two types.
                if (AdsGameSpecific.adLoadForced.containsKey(adUnit.getName())) {
                    AdsGameSpecific.adLoadForced.put(adUnit.getName(), false);
                }
                result = loadMopubAdType(adUnit.getMopubAdType(), adUnit.getPsAdType());
                if (result) {
                    // The "load_retry" counter is sent only when the backend accepted the load.
                    PSMopubAds.sendAdTrackingWithAdUnitId(adUnit,"load_retry");
                }
                break;
            }

            case "retryAdLoadForced": {
                // Same as retryAdLoad except that the forced flag is set to true, again only for
                // names already present.
                if (AdsGameSpecific.adLoadForced.containsKey(adUnit.getName())) {
                    AdsGameSpecific.adLoadForced.put(adUnit.getName(), true);
                }
                result = loadMopubAdType(adUnit.getMopubAdType(), adUnit.getPsAdType());
                if (result) {
                    PSMopubAds.sendAdTrackingWithAdUnitId(adUnit,"load_retry");
                }
                break;
            }

            case "isPlacementAvailable":
                result = isPlacementAvailable(adUnit.getName());
                break;

            case "isPlacementPlaying":
                result = isPlacementPlaying(adUnit.getMopubAdType());
                break;

            case "updateAdUnitIdToUse":
                // Replies true and does nothing else here.
                result = true;
                break;

            case "updateMopubConsentStatus":
                String optedOut = (String) call.argument("optedOut");
                String optReason = (String) call.argument("optReason");
                result = updateCurrentConsentStatusFromDart(optedOut,optReason);
                break;

            default:
                // Unknown commands return false, which tells the Dart side they were not handled.
                result = false;
        }

        return result;
    }

    public static void mopubDartConfigLoaded(){
        AdsGameSpecific.mopubDartConfigLoaded();
    }

    /**
     * Same effect as setShouldShowFlutterBanner.
     */
    public static void shouldShowFlutterBanner(boolean b) {
        setShouldShowFlutterBanner(b);
    }

    public static boolean getShouldShowFlutterBanner() {
        return shouldShowFlutterBanner;
    }

    public static void setShouldShowFlutterBanner(boolean showFlutterBanner) {
        shouldShowFlutterBanner = showFlutterBanner;
    }

    public static void updateAdUnits(String adUnits) {
        if(isMaxMediation()){
            PSMaxAds.updateAdUnits(adUnits);
        }else if(isGamMediation()){
            PSGamAds.updateAdUnits(adUnits);
        }
    }

    public static boolean isDartUnitsComputed() {
        return dartUnitsComputed;
    }

    /**
     * Null units are ignored; the counter carries the unit's track fields, the current screen,
     * whether the device is online and the ad unit id.
     */
    public static void sendAdTrackingWithAdUnitId(AdUnit adUnit, String status) {
        if (null == adUnit) return;

        Track.trackCounter("ad_tracking",adUnit.getTrackP(),status, PSMopubAds.screen
                ,""+PSUtil.isOnline(), adUnit.getTrackG(), adUnit.getAdUnitId(),"","");
    }

    /**
     * Same fields as sendAdTrackingWithAdUnitId but counted under "debug" instead of
     * "ad_tracking".
     */
    public static void sendDebugAdTrackingWithAdUnitId(AdUnit adUnit, String status) {
        if (null == adUnit) return;

        Track.trackCounter("debug",adUnit.getTrackP(),status, PSMopubAds.screen
                ,""+PSUtil.isOnline(), adUnit.getTrackG(), adUnit.getAdUnitId(),"","");
    }

    /**
     * These MAX callbacks always go to PSMaxAds, whatever mediationType says.
     */
    public static void onAdLoaded(MaxAd ad) {
        PSMaxAds.onAdLoaded(ad);
    }

    public static void onAdLoadFailed(String adUnitId, MaxError error) {
        PSMaxAds.onAdLoadFailed(adUnitId, error);
    }

    public static void onAdDisplayed(MaxAd ad) {
        PSMaxAds.onAdDisplayed(ad);
    }

    public static void onAdDisplayFailed(MaxAd ad, MaxError error) {
        PSMaxAds.onAdDisplayFailed(ad, error);
    }

    public static void onAdClicked(MaxAd ad) {
        PSMaxAds.onAdClicked(ad);
    }

    public static void onAdHidden(MaxAd ad) {
        PSMaxAds.onAdHidden(ad);
    }

    public static void onAdExpanded(MaxAd ad) {
        PSMaxAds.onAdExpanded(ad);
    }

    public static void onAdCollapsed(MaxAd ad) {
        PSMaxAds.onAdCollapsed(ad);
    }

    public static void onRewardedVideoStarted(MaxAd ad) {
        PSMaxAds.onRewardedVideoStarted(ad);
    }

    public static void onRewardedVideoCompleted(MaxAd ad) {
        PSMaxAds.onRewardedVideoCompleted(ad);
    }

    public static void onUserRewarded(MaxAd ad, final MaxReward reward) {
        PSMaxAds.onUserRewarded(ad, reward);
    }

    public static void onAdRevenuePaid(MaxAd ad) {
        PSMaxAds.onAdRevenuePaid(ad);
    }

    /**
     * Held here for other classes to read; no shown code here uses it.
     */
    public static void setShouldAdjustTrackRevenue(boolean shouldAdjustTrackRevenue) {
        PSMopubAds.shouldAdjustTrackRevenue = shouldAdjustTrackRevenue;
    }

    public static boolean getShouldAdjustTrackRevenue() {
        return shouldAdjustTrackRevenue;
    }

    public static void resetRetryCount(int adType){
        if(isMaxMediation()){
            PSMaxAds.resetRetryCount(adType);
        }else if(isGamMediation()){
            PSGamAds.resetRetryCount(adType);
        }
    }

    /**
     * Requires AdsGameSpecific.mediationType to be non-null, since equals is called on it; the
     * comparison is case-sensitive.
     */
    public static boolean isMaxMediation(){
        return AdsGameSpecific.mediationType.equals(AD_MEDIATION_MAX);
    }

    public static boolean isGamMediation(){
        return AdsGameSpecific.mediationType.equals(AD_MEDIATION_GAM);
    }

    public static void loadAdForPlacement(String placement){
        if(isMaxMediation()){
            PSMaxAds.loadAdForPlacement(placement);
        }else if(isGamMediation()){
            PSGamAds.loadAdForPlacement(placement);
        }
    }

    /**
     * Passes the placements string through unchanged; how several placements are separated is up
     * to the backend.
     */
    public static void loadAdForPlacements(String placements){
        if(isMaxMediation()){
            PSMaxAds.loadAdForPlacements(placements);
        }else if(isGamMediation()){
            PSGamAds.loadAdForPlacements(placements);
        }
    }
}

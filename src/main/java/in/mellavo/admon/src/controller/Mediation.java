/*
 * Routes ad-mediation requests between the Flutter (Dart) side, native Android code and the
 * provider held in MediationInstanceHandler.mediationProvider. Most methods forward straight to
 * that provider, while the singleton `mediation` keeps shared state inherited from Mediator: uid,
 * activity, and flags for computed units and received session data. Dart calls enter through
 * handleDartCall, which dispatches on the "a" argument, and native data goes back to Dart as JSON
 * strings through FlutterBridge. Ad-unit setup runs once: the first of initMediationSdkDefault or
 * the "unitsComputed" call sets the computed flag and may start provider initialization.
 */
package in.mellavo.admon.src.controller;

import android.app.Activity;
import android.util.Log;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.admon.src.model.MediationInstanceHandler;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;
import in.mellavo.common.User;
import in.mellavo.common.flutter.FlutterBridge;

import org.json.JSONObject;

import io.flutter.plugin.common.MethodCall;

/**
 * Extends Mediator to inherit its constants, including FLUTTER_ROUTE_NAME, and the per-session
 * state fields.
 */
public class Mediation extends Mediator {

    /**
     * Singleton used by the static methods, and by the instance methods too, which refer to
     * `mediation` rather than `this`, so all state lands on this one object whichever instance is
     * called.
     */
    public static Mediation mediation = new Mediation();

    private AdUnit getAdUnitForAdUnitId(String adUnitId) {
        return MediationInstanceHandler.mediationProvider.getAdUnitForAdUnitId(adUnitId);
    }

    public static void grantConsents() {
        MediationInstanceHandler.mediationProvider.grantConsent(false);
    }


    public static boolean hidePlacementNative(String placementName, String enterScreenName, String exitScreenName) {
        return MediationInstanceHandler.mediationProvider.hidePlacement(placementName, enterScreenName, exitScreenName);
    }

    /**
     * Native path for ad-unit setup that passes no unit JSON to updateAdUnits; it returns at once
     * if units were already computed. Unlike the Dart path it also marks session data as received,
     * and once it has run, a later "unitsComputed" call from Dart is ignored.
     */
    public static void initMediationSdkDefault() {
        if (mediation.isDartUnitsComputed()) return;
        // Records the two gating values, game privacy status and provider consent check, as
        // "true"/"false" strings at the moment of setup.
        Track.trackCounter("ad_tracking",
                "adUnits_computed",
                "from_dart",
                "" + AdsGameSpecific.getGamePrivacyPolicyStatus(),
                "" + MediationInstanceHandler.mediationProvider.checkIfConsentChecked(),
                "", "", "", ""
        );
        mediation.setDartUnitsComputed(true);
        mediation.setIsSessionDataReceived(true);

        // Provider units are initialized only when the game privacy status is true or the provider
        // reports consent already checked; with both false no initialization happens here, though
        // the computed flag stays set.
        if (AdsGameSpecific.getGamePrivacyPolicyStatus() || MediationInstanceHandler.mediationProvider.checkIfConsentChecked()) {
            MediationInstanceHandler.mediationProvider.checkAndInitAdUnits();
        }
    }

    public static boolean isAnyPlacementAvailableNative(String placementName) {

        return MediationInstanceHandler.mediationProvider.isAnyPlacementAvailable(placementName);
    }

    public static boolean isPlacementAvailableNative(String placementName) {

        return MediationInstanceHandler.mediationProvider.isPlacementAvailable(placementName);
    }


    public static void loadAdForPlacementNative(String placementName) {
        MediationInstanceHandler.mediationProvider.loadAdForPlacement(placementName);
    }

    public static void loadAdForPlacementsNative(String placementsString) {
        MediationInstanceHandler.mediationProvider.loadAdForPlacements(placementsString);
    }

    public static boolean loadMediationAdTypeNative(int psAdType, int mediationAdType) {
        return MediationInstanceHandler.mediationProvider.loadMediationAdType(psAdType, mediationAdType);
    }


    private void mediationDartConfigLoaded() {
        AdsGameSpecific.mediationDartConfigLoaded();
    }

    /**
     * Applies the unit JSON to the provider before setting the flag and before
     * checkAndInitAdUnits, so initialization sees the updated units; a repeat call after the flag
     * is set does nothing.
     */
    private void mediationDartUnitsComputed(String adUnitJsonObject) {
        if (mediation.isDartUnitsComputed()) return;
        updateAdUnits(adUnitJsonObject);

        mediation.setDartUnitsComputed(true);
        Track.trackCounter("ad_tracking",
                "adUnits_computed",
                "from_dart",
                AdsGameSpecific.getGamePrivacyPolicyStatus() + "",
                MediationInstanceHandler.mediationProvider.checkIfConsentChecked() + "",
                "", "", "", ""
        );

        if (AdsGameSpecific.getGamePrivacyPolicyStatus() || MediationInstanceHandler.mediationProvider.checkIfConsentChecked()) {
            MediationInstanceHandler.mediationProvider.checkAndInitAdUnits();
        }

    }

    private void newCPMCeilAfterBannerImpressionReceived(String adUnitJsonString) {
        MediationInstanceHandler.mediationProvider.newCPMCeilAfterBannerImpressionReceived(adUnitJsonString);
    }

    /*
    Resets the retry count for the given ad type so that ad requests start again.
     */
    public static void resetRetryCountNative(int psAdType) {
        // Forwards to the provider with the PS ad type numbering from Mediator (1 interstitial, 2
        // banner, 3 rewarded, 4 Flutter banner).
        MediationInstanceHandler.mediationProvider.resetRetryCount(psAdType);
    }

    private static void revokeConsents() {
        MediationInstanceHandler.mediationProvider.revokeConsent(false);
    }

    private void setBannerPriceCeilingCPM(String adUnitJsonObjectString, String optionalParamsString) {
        MediationInstanceHandler.mediationProvider.setBannerPriceCeilingCPM(adUnitJsonObjectString, optionalParamsString);
    }

    //This methods is native android methods to set up uid into mediation
    public static void setUidNative(String uidComing) {
        // Caches the uid on the singleton so getUid returns it without reading User, then passes
        // the same value to the provider.
        Mediation.mediation.setUid(uidComing);
        MediationInstanceHandler.mediationProvider.setMediationUid(uidComing);
    }

    public static void shouldShowFlutterBanner(boolean shouldShowFlutterBanner) {
        MediationInstanceHandler.mediationProvider.setShouldShowFlutterBanner(shouldShowFlutterBanner);
    }

    public static boolean showAnyPlacementAvailableNative(String placementName, String enterScreenName, String exitScreenName) {
        return MediationInstanceHandler.mediationProvider.showAnyPlacementAvailable(placementName, enterScreenName, exitScreenName);
    }

    public static boolean showPlacementNative(String placementName, String enterScreenName, String exitScreenName) {
        return MediationInstanceHandler.mediationProvider.showPlacement(placementName, enterScreenName, exitScreenName);
    }

    private void updateAdUnitAfterImpression(int psAdType, AdUnit adUnit){
        AdsGameSpecific.afterImpression(adUnit);
    }

    private void updateAdUnits(String adUnitJsonObjectString) {
        MediationInstanceHandler.mediationProvider.updateAdUnits(adUnitJsonObjectString);

    }


    /**
     * Maps Dart's opt-out string to provider consent: only the exact string "true" counts as opted
     * out. For example "true" leads to revokeConsent(true) and
     * updateUserChosenConsentStatusToGame(true, reason), while "false" or any other text leads to
     * grantConsent(true). Returns true so handleDartCall reports the action as handled.
     */
    private boolean updateCurrentConsentStatusFromDart(String string, String cotstr) {
        String toLog = "mediation log: consent: got call from dart to native: " + string + ":" + cotstr;
        boolean isUserOptedOut = (string.equals("true"));
        //so grant consent means user has opted in

        if (isUserOptedOut) {
            MediationInstanceHandler.mediationProvider.revokeConsent(true);
        } else {
            MediationInstanceHandler.mediationProvider.grantConsent(true);
        }

        GameSpecific.updateUserChosenConsentStatusToGame(isUserOptedOut, cotstr);
        return true;
    }

    private void updateSessionDataReceivedFromDart(MethodCall call) {
        // The flag is set before the call is forwarded, so it is already true while the provider
        // processes the session data.
        mediation.setIsSessionDataReceived(true);
        MediationInstanceHandler.mediationProvider.updateSessionDataReceivedFromDart(call);
    }



    /**
     * Builds an "updateSessionInfo" message for Dart. maxVariants must be a JSON object string; if
     * parsing fails, the exception is logged, the fields after it (ironsourceVariant,
     * isFirstSession, calendarDay, buildNum and the provider's data) are skipped, and the partial
     * map is still sent.
     */
    public static void updateSessionInfo(String maxVariants, int ironsourceVariant, boolean isFirstSession, int calendarDay) {
        String toLog = "mediation log: updateSessionInfo - max " + maxVariants + " ironsource - " + ironsourceVariant + " isFirstSession - " + isFirstSession;
        JSONObject dataMap =  mediation.getBaseParamsForDartCall("updateSessionInfo", null);
        try {
            dataMap.put("mediationType", AdsGameSpecific.getAdMediationType());
            JSONObject maxVariantsObject = new JSONObject(maxVariants);
            dataMap.put("maxVariants", maxVariantsObject);
            dataMap.put("ironsourceVariant", ironsourceVariant);
            dataMap.put("isFirstSession", isFirstSession);
            dataMap.put("calendarDay", calendarDay);
            dataMap.put("buildNum", PSUtil.getVersionCode());
            // lets the mediation provider add its own session data
            dataMap = MediationInstanceHandler.mediationProvider.getSessionData(dataMap);

        } catch (Exception e) {
            Analytics.logException(e);
        }
        FlutterBridge.sendDataToFlutterModule(dataMap.toString(), false);
    }

    private void updatedBannerUnitComputedWithCPMCeil(String adUnitJsonObjectString, String cpmCeilAsString) {
        // Banner ceiling updates that arrive before units are computed are dropped, not queued.
        if (!mediation.isDartUnitsComputed()) return;
        MediationInstanceHandler.mediationProvider.updateBannerAdUnitWithCPMCeil(adUnitJsonObjectString, cpmCeilAsString);
    }

    public void addBannerToFlutterView(Activity activity) {
        MediationInstanceHandler.mediationProvider.addBannerToFlutterView(activity);
    }

    public AdUnit getAdUnitForPlacementName(String placementName) {
        return MediationInstanceHandler.mediationProvider.getAdUnitForPlacementName(placementName);
    }

    /**
     * Common envelope for messages to Flutter: route, action, isTablet, plus the unit's JSON when
     * adUnit is non-null. A JSON failure is logged and the map built so far is returned, so
     * callers get a map even then.
     */
    public JSONObject getBaseParamsForDartCall(String action, AdUnit adUnit) {
        JSONObject dataMap = new JSONObject();
        try {
            dataMap.put("route", FLUTTER_ROUTE_NAME);
            dataMap.put("action", action);
            dataMap.put("isTablet", PSUtil.isTablet());
            if (adUnit != null) {
                dataMap.put("adUnit", adUnit.getJSONObject());
            }

        } catch (Exception e) {
            Analytics.logException(e);
        }
        return dataMap;
    }

    public boolean getShouldAdjustTrackRevenue() {
        return MediationInstanceHandler.mediationProvider.getShouldAdjustTrackRevenue();
    }

    public boolean getShouldShowFlutterBanner() {
        return MediationInstanceHandler.mediationProvider.getShouldShowFlutterBanner();
    }

    /**
     * Returns the cached uid if set. Otherwise it sets the User context from the stored activity
     * when none is set, caches the user's sync id and returns it. Any exception yields "" with
     * nothing cached, so the next call tries again.
     */
    public String getUid() {
        String uid = mediation._getUid();
        if (uid == null) {
            try {
                if (!User.isContextSet()) {
                    User.setContext(mediation.getMActivity());
                }
                User user = User.get();
                mediation.setUid(user.getSyncId());

                return mediation._getUid();

            } catch (Exception e) {
                Log.e("WordPlanet", "mediation log: sync id: exception fetching from native "+e.getMessage());
                return "";
            }

        }
        else return uid;
    }

    /**
     * Entry point for Dart method calls, with the action name under "a". A missing or unknown
     * action returns false, each handled action returns true, and "updateMediationConsentStatus"
     * returns its helper's result.
     */
    public boolean handleDartCall(MethodCall call) {
        String action = call.argument("a");
        if (action == null) {
            return false;
        }
        String toLog = "mediation log: handleDartCall " + action;
        switch (action) {
            case "unitsComputed":
            {
                // Reads the key "adUnits", plural; "setBannerCPMCeil" below reads "adUnit".
                String adUnitJsonObjectString = call.argument("adUnits");
                mediationDartUnitsComputed(adUnitJsonObjectString);
                return true;
            }
            case "setBannerCPMCeil":
            {
                String adUnitJsonObjectString = call.argument("adUnit");
                String optionalParamsObjectString = call.argument("cpmCeil");
                setBannerPriceCeilingCPM(adUnitJsonObjectString, optionalParamsObjectString);
                return true;
            }
            case "updatedBannerUnitWithCPMCeil":
            {
                String adUnitJsonObjectString = call.argument("adUnits");
                String cpmCeilAsString = call.argument("cpmCeil");
                updatedBannerUnitComputedWithCPMCeil(adUnitJsonObjectString, cpmCeilAsString);
                return true;
            }
            case "newCPMCeilAfterBannerImpression":
            {
                // The value under "cpmCeil" is passed on as the only argument.
                String adUnitJsonObjectString = call.argument("cpmCeil");
                newCPMCeilAfterBannerImpressionReceived(adUnitJsonObjectString);
                return true;
            }
            case "sessionData":
            {
                updateSessionDataReceivedFromDart(call);
                return true;
            }
            case "configLoaded":
            {
                mediationDartConfigLoaded();
                return true;
            }
            case "updateMediationConsentStatus":
            {
                // Both arguments are strings from Dart, for example "true" and a reason text.
                String optOutStr = call.argument("optedOut");
                String optRea = call.argument("optReason");
                return updateCurrentConsentStatusFromDart(optOutStr, optRea);
            }
        }
        return false;
    }

    public void initMediation() {
        MediationInstanceHandler.mediationProvider.init(false);
    }

    public boolean isPlacementPlaying(int psAdType) {
        return MediationInstanceHandler.mediationProvider.isPlacementPlaying(psAdType);
    }

    /**
     * This and the following lifecycle hooks each forward the matching Android activity event to
     * the provider.
     */
    public void mediationOnBackPressed() {
        MediationInstanceHandler.mediationProvider.onBackPressed();
    }

    public void mediationOnCreate() {
        MediationInstanceHandler.mediationProvider.onCreate();
    }

    public void mediationOnDestroy() {
        MediationInstanceHandler.mediationProvider.onDestroy();
    }

    public void mediationOnPause() {
        MediationInstanceHandler.mediationProvider.onPause();
    }

    public void mediationOnRestart() {
        MediationInstanceHandler.mediationProvider.onRestart();
    }

    public void mediationOnResume() {
        MediationInstanceHandler.mediationProvider.onResume();
    }

    public void mediationOnStart() {
        MediationInstanceHandler.mediationProvider.onStart();
    }

    public void mediationOnStop() {
        MediationInstanceHandler.mediationProvider.onStop();
    }

    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String eventName) {
        MediationInstanceHandler.mediationProvider.sendAdTrackingWithAdUnitId(adUnit, eventName);
    }

    public void sendDebugAdTrackingWithAdUnitId(AdUnit adUnit, String eventName) {
        MediationInstanceHandler.mediationProvider.sendDebugAdTrackingWithAdUnitId(adUnit, eventName);
    }

    /**
     * Stores the activity on the singleton; getUid uses it to set the User context, so it should
     * be set before the first getUid call that has no cached uid.
     */
    public void setActivity(Activity activity) {
        mediation.setMActivity(activity);
    }

    public void setShouldAdjustTrackRevenue(boolean shouldAdjustTrackRevenue) {
        MediationInstanceHandler.mediationProvider.setShouldAdjustTrackRevenue(shouldAdjustTrackRevenue);
    }

    /**
     * Pushes the game's stored privacy status to the provider: true grants consent, false revokes
     * it, both with a false flag, unlike the Dart-originated path, which passes true.
     */
    public void updateConsentStatus() {

        boolean consent = AdsGameSpecific.getGamePrivacyPolicyStatus();
        String toLog = "mediation log: consent: going to call grant/revoke consent: " + consent;
        if (consent) {
            //user has granted consent
            grantConsents();
        } else {
            revokeConsents();
        }
    }

    /**
     * Informs the game and then Flutter of the consent value, sent as the string "true" or
     * "false". The map is built here rather than with getBaseParamsForDartCall, so it carries no
     * isTablet field.
     */
    public void updateCurrentConsentStatus(boolean consent) {
        GameSpecific.updateCurrentConsentStatusToGame(consent);
        JSONObject dataMap = new JSONObject();
        try {
            dataMap.put("route", FLUTTER_ROUTE_NAME);
            dataMap.put("action", "updateConsentStatus");
            dataMap.put("status", "" + consent);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        FlutterBridge.sendDataToFlutterModule(dataMap.toString(), false);

    }

    public void updateForAdView(AdUnit adUnit) {
        AdsGameSpecific.afterView(adUnit);
    }

    /**
     * A null unit is logged as a debug counter but is still forwarded to AdsGameSpecific.
     */
    public void updatePlacementLoadStatus(boolean forAnyPlacement, AdUnit adUnit) {
        if (adUnit == null) {
            Track.trackCounter("debug",
                    "ad_tracking",
                    "placement_load_status",
                    "" + forAnyPlacement,
                    "ad_unit_null",
                    "", "", "", "");

        }
        // Clears the forced-load entry for this unit's name to false; names not already in
        // adLoadForced are not added.
        if(adUnit != null && adUnit.getName() != null && AdsGameSpecific.adLoadForced.containsKey(adUnit.getName())){
            AdsGameSpecific.adLoadForced.put(adUnit.getName(), false);
        }
        AdsGameSpecific.updatePlacementLoadStatus(forAnyPlacement, adUnit);
    }

    /**
     * Overload that also passes the ad network and mediation network names to the provider.
     */
    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String eventName, String adNetwork, String mediationNetwork) {
        MediationInstanceHandler.mediationProvider.sendAdTrackingWithAdUnitId(adUnit, eventName, adNetwork, mediationNetwork);
    }
}

/*
 * Contract a mediation backend fulfils so callers can load, check and show ads by placement name
 * or mediation ad type, look up AdUnit objects, and send tracking events tied to an AdUnit. It
 * also covers consent, forwarding of Android Activity lifecycle events, banner CPM price ceilings,
 * and session and banner state exchanged with Flutter through MethodCall.
 */
package in.mellavo.admon.src.model;

import android.app.Activity;

import org.json.JSONObject;

import io.flutter.plugin.common.MethodCall;

public interface MediationInterface {

    boolean isPlacementAvailable(final String placement);

    void loadAdForPlacement(final String placement);

    /**
     * Takes a single string that covers several placements, unlike loadAdForPlacement.
     */
    void loadAdForPlacements(final String rewardedVideoPlacementsString);

    void resetRetryCount(int mediationAdType);

    boolean hidePlacement(final String placement, final String action, final String name);

    boolean isAnyPlacementAvailable(final String placement);

    boolean isPlacementPlaying(final int mediationAdType);

    boolean showAnyPlacementAvailable(final String placement, final String action, final String name);

    boolean showPlacement(final String placement, final String action, final String name);

    void sendDebugAdTrackingWithAdUnitId(final AdUnit adUnit, final String str);

    JSONObject getSessionData(final JSONObject jsonObject);

    /**
     * Overload of the two-argument tracking call below, with two more string parameters.
     */
    void sendAdTrackingWithAdUnitId(final AdUnit adUnit, final String str, final String param, final String param2);

    void sendAdTrackingWithAdUnitId(final AdUnit adUnit, final String str);

    AdUnit getAdUnitForPlacementName(final String placement);

    AdUnit getAdUnitForAdUnitId(String adUnitId);

    boolean loadMediationAdType(final int mediationAdType, int psAdType);

    boolean checkIfConsentChecked();

    boolean getShouldAdjustTrackRevenue();

    void setShouldAdjustTrackRevenue(boolean shouldAdjustTrackRevenue);

    void addBannerToFlutterView(final Activity activity);

    void checkAndInitAdUnits();

    void grantConsent(boolean hasApproval);
    void revokeConsent(boolean hasApproval);

    /**
     * Names mirror the Android Activity lifecycle callbacks.
     */
    void onCreate();
    void onPause();
    void onResume();
    void onRestart();
    void onStart();
    void onStop();
    void onDestroy();
    void onBackPressed();

    /**
     * Two init forms, matching the two static helpers in MediationInterfaceDefaults.
     */
    void init();

    void init(boolean isDefaultAdView);

    void updateAdUnits(final String jsonStr);

    void setBannerPriceCeilingCPM(final String adUnitId, final String winningBidPrice);

    void newCPMCeilAfterBannerImpressionReceived(String bannerKey);

    void updateSessionDataReceivedFromDart(final MethodCall methodCall);

    boolean getShouldShowFlutterBanner();

    void setShouldShowFlutterBanner(boolean shouldShowFlutterBanner);

    void updateBannerAdUnitWithCPMCeil(String bannerKey, String valToSet);

    void setMediationUid(String mediationUid);

}

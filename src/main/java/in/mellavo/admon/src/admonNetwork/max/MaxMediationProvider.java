/*
 * Connects the AppLovin MAX SDK to the shared Mediation controller through one static instance.
 * That instance is the listener the SDK calls back on; it classifies each callback by ad unit ID
 * and forwards it to the banner, interstitial or rewarded-video handler singleton. Placement
 * queries are answered by looking the placement name up in the merged ad-unit maps of those three
 * handlers and dispatching on the unit's mediation ad type. Startup is gated: init starts the SDK,
 * and the SDK callback sets maxInitComplete. checkAndInitAdUnits then initialises the three
 * handlers once, after Dart ad units are computed and consent is checked or the privacy policy is
 * accepted. Consent calls, Dart session data and revenue callbacks feed AppLovin privacy flags,
 * banner price ceilings, tracking counters, Firebase and Flutter.
 */
package in.mellavo.admon.src.admonNetwork.max;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.admon.src.admonNetwork.max.aps.MaxMediationAPS;
import in.mellavo.admon.src.admonNetwork.max.aps.MaxMediationAPSBanners;
import in.mellavo.admon.src.admonNetwork.max.aps.MaxMediationAPSVideoInterstitials;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationBanners;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationInterstitials;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationRewardedVideos;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.admon.src.model.MediationInterface;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.PSXpromoAds;
import in.mellavo.common.Track;
import in.mellavo.common.flutter.FlutterBridge;

import java.util.HashMap;

import org.json.JSONObject;

import io.flutter.plugin.common.MethodCall;

/**
 * Implements the mediation contract and the MAX listener interfaces together, so the single shared
 * instance can be registered as the ad view, revenue and review listener and still reach the
 * per-format handlers.
 */
public class MaxMediationProvider extends Mediation implements MediationInterface, MaxAdViewAdListener, MaxAdListener, MaxRewardedAdListener, MaxAdRevenueListener, MaxAdReviewListener {

    /**
     * Shared instance that addBannerToFlutterView registers as listener. The consent and init
     * flags are per instance, so state is only consistent when callers go through this object.
     */
    public static MaxMediationProvider maxMediationProvider = new MaxMediationProvider();
    /**
     * Set to true by both grantConsent and revokeConsent, so it records that a choice was made,
     * not which choice; either answer lets ad units initialise.
     */
    private Boolean consentChecked = false;
    /**
     * Becomes true only inside the SDK initialization callback. It gates checkAndInitAdUnits and
     * apsNetworkInit, and decides whether a consent call must start the SDK first.
     */
    private Boolean maxInitComplete = false;
    /**
     * Defaults to true until init copies the game-specific setting over it.
     */
    private Boolean shouldAdjustTrackRevenue = true;
    /**
     * Static variant numbers copied from Dart session data; they read 0 until
     * updateSessionDataReceivedFromDart runs.
     */
    private static int bannerVariant;
    private static int interstitialVariant;
    private static int videoVariant;
    /**
     * One-shot guard that keeps the three handlers from being initialised more than once.
     */
    private boolean adUnitsInitDone = false;

    /**
     * APS helper objects, created eagerly with the provider.
     */
    public MaxMediationAPS maxMediationAPS = new MaxMediationAPS();
    public MaxMediationAPSBanners maxMediationAPSBanners = new MaxMediationAPSBanners();
    public MaxMediationAPSVideoInterstitials maxMediationAPSVideoInterstitials = new MaxMediationAPSVideoInterstitials();

    /**
     * Leaves an identifier that the SDK already holds untouched. Only a null or empty identifier
     * is replaced by the base class uid.
     */
    private void checkAndSetUid() {
        String existingUserId = AppLovinSdk.getInstance(mediation.getMActivity()).getUserIdentifier();
        if (existingUserId == null || existingUserId.equals("")) {
            setMediationUid(getUid());
        }
    }

    public static int getMaxBannerVariant() {
        return bannerVariant;
    }

    public static int getMaxInterstitialVariant() {
        return interstitialVariant;
    }

    public static int getMaxVideoVariant() {
        return videoVariant;
    }

    // mediation ad types: 1 = interstitial, 2 = banner, 3 = rewarded video
    private int getMediationAdTypeForAdUnitId(String adUnitId) {
        if(MaxMediationRewardedVideos.maxRVObj.isRewardedVideoAdUnit(adUnitId)){
            return 3;
        }
        else if(MaxMediationInterstitials.maxITObj.isInterstitialAdUnit(adUnitId)){
            return 1;
        }
        return 2;
    }

    /**
     * Builds the ad-unit maps first so that the handlers have units to work with, then sets the
     * user identifier before the SDK starts. Initialisation is asynchronous: ad units are only
     * initialised from the callback, or later from a consent call.
     */
    private void initMax() {
        AdsGameSpecific.initAdUnitMaps();
        checkAndSetUid();

        // Make sure to set the mediation provider value to "max" to ensure proper functionality
        AppLovinSdk.getInstance(mediation.getMActivity()).setMediationProvider("max");
        AppLovinSdk.initializeSdk(mediation.getMActivity(), new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                // Records the successful SDK start before any gating, so the counter fires even
                // when consent is still pending.
                Track.trackCounter("ad_tracking_max", "", "init_callback", "", "success", "", "", "", "");
                // Must be set before checkAndInitAdUnits runs, because that method re-checks this
                // flag.
                maxInitComplete = true;
                try{
                    // Without an accepted privacy policy or a recorded consent choice, the
                    // handlers stay uninitialised until grantConsent or revokeConsent calls
                    // checkAndInitAdUnits.
                    if(AdsGameSpecific.getGamePrivacyPolicyStatus() || consentChecked){
                        checkAndInitAdUnits();
                    }
                } catch (Exception e) {
                    Analytics.logException(e);
                }
            }
        });
    }

    @Override
    public void addBannerToFlutterView(Activity mActivity) {
        AdUnit adUnit = MaxMediationBanners.maxBNObj.getAdUnitsMap().get("BANNER");
        if (adUnit == null) {
            return;
        }
        MaxAdView adView = new MaxAdView(adUnit.getAdUnitId(), mActivity);
        GameSpecific.setFlutterBannerBackgroundColor(adView);

        // The adaptive flag is set before loadAd so that the first request already uses adaptive
        // sizing.
        adView.setExtraParameter("adaptive_banner", "true");
        int adaptiveHeight = MaxAdFormat.BANNER.getAdaptiveSize(mActivity).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(mActivity, adaptiveHeight);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx);
        // The game setting picks top or bottom gravity inside the content FrameLayout.
        if(AdsGameSpecific.getIsBannerAtTop()) {
            params.gravity= Gravity.TOP;
        } else {
            params.gravity=Gravity.BOTTOM;
        }
        adView.setLayoutParams(params);
        // Add MAX ad to the root view
        final ViewGroup rootView = mActivity.findViewById(android.R.id.content);
        rootView.addView(adView);

        // Registering the shared instance sends this view's callbacks through
        // getMediationAdTypeForAdUnitId, which routes them to the banner handler.
        adView.setRevenueListener(maxMediationProvider);
        adView.setListener(maxMediationProvider);
        // The request is tracked with empty revenue and CPM ranges before the first load is
        // issued.
        sendAdTrackingWithAdUnitId(adUnit, "request", "", "");
        // Load the first banner
        adView.loadAd();
    }

    /**
     * All three conditions must hold. It is called both from checkAndInitAdUnits and after Dart
     * session data arrives, so whichever happens last can start APS.
     */
    public void apsNetworkInit(){
        if(mediation.getIsSessionDataReceived() && mediation.isDartUnitsComputed() && maxInitComplete){
            maxMediationAPS.init(mediation.getMActivity());
        }
    }

    @Override
    public void checkAndInitAdUnits() {
        String logMessage = "mediation log: max: privacy: checkAndInitAdUnits " + mediation.isDartUnitsComputed() + " " + maxInitComplete + " " + consentChecked;
        // The flag is set before the UI-thread work is posted, so repeated triggers (SDK callback,
        // consent, privacy status) can only initialise the handlers once.
        if (mediation.isDartUnitsComputed() && maxInitComplete && (consentChecked || AdsGameSpecific.getGamePrivacyPolicyStatus()) && !adUnitsInitDone) {
            adUnitsInitDone = true;
            apsNetworkInit();
            // Handler initialisation is posted to the activity's UI thread instead of running on
            // the caller's thread.
            mediation.getMActivity().runOnUiThread(() -> {
                MaxMediationBanners.maxBNObj.init();
                MaxMediationInterstitials.maxITObj.init();
                MaxMediationRewardedVideos.maxRVObj.init();
            });
        }
    }

    @Override
    public boolean checkIfConsentChecked() {
        return consentChecked;
    }

    @Override
    public AdUnit getAdUnitForAdUnitId(String adUnitId) {
        AdUnit adUnit = MaxMediationRewardedVideos.maxRVObj.getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) {
            adUnit = MaxMediationInterstitials.maxITObj.getAdUnitForAdUnitId(adUnitId);
            if (adUnit == null) {
                adUnit = MaxMediationBanners.maxBNObj.getAdUnitForAdUnitId(adUnitId);
            }
        }
        return adUnit;
    }

    @Override
    public AdUnit getAdUnitForPlacementName(String placementName) {
        // The map is rebuilt on every call. Later putAll calls overwrite earlier ones, so a name
        // present in both the rewarded and banner maps resolves to the banner unit.
        HashMap<String, AdUnit> allAdUnits = new HashMap<>();
        allAdUnits.putAll(MaxMediationRewardedVideos.maxRVObj.getAdUnitsMap());
        allAdUnits.putAll(MaxMediationInterstitials.maxITObj.getAdUnitsMap());
        allAdUnits.putAll(MaxMediationBanners.maxBNObj.getAdUnitsMap());

        return allAdUnits.get(placementName);
    }

    /**
     * Merges in the same order as getAdUnitForPlacementName and returns a fresh map keyed by
     * placement name; updateAdUnits iterates over it.
     */
    public HashMap<String, AdUnit> getAdUnitsByName() {
        HashMap<String, AdUnit> allAdUnits = new HashMap<>();
        allAdUnits.putAll(MaxMediationRewardedVideos.maxRVObj.getAdUnitsMap());
        allAdUnits.putAll(MaxMediationInterstitials.maxITObj.getAdUnitsMap());
        allAdUnits.putAll(MaxMediationBanners.maxBNObj.getAdUnitsMap());

        return allAdUnits;
    }

    @Override
    public JSONObject getSessionData(JSONObject dataJson) {
        try {
            JSONObject pcbInfoObj = new JSONObject();
            pcbInfoObj.put("initPCB", AdsGameSpecific.getIsPriceCeilingBannerFeatureEnabled());
            pcbInfoObj.put("pcbRuntimes", AdsGameSpecific.loadAdmonMaxPCBRuntime());
            dataJson.put("pcbInfo", pcbInfoObj.toString());
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return dataJson;
    }
    @Override
    public boolean getShouldAdjustTrackRevenue() {
        return shouldAdjustTrackRevenue;
    }

    @Override
    public boolean getShouldShowFlutterBanner() {
        return MaxMediationBanners.maxBNObj.getShouldShowFlutterBanner();
    }

    @Override
    public void grantConsent(boolean isCmpFlow) {
        Track.trackCounter("consent", "max_mediation", "true","","","","","","");
        AppLovinPrivacySettings.setHasUserConsent(true, mediation.getMActivity());
        AppLovinPrivacySettings.setDoNotSell(false, mediation.getMActivity());
        updateCurrentConsentStatus(true);
        consentChecked = true;
        try {
            Track.trackCounter("consent_sdk", "max_mediation", "" + AppLovinPrivacySettings.hasUserConsent(mediation.getMActivity()), "", "", "", "", "", "");
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
        if(!isCmpFlow) {
            if(AdsGameSpecific.isCMPVariantUser() && !maxInitComplete){
                init(true);
            }else{
                checkAndInitAdUnits();
            }
        }
    }

    @Override
    public boolean hidePlacement(String placementName, String tag, String shopStatus) {
        AdUnit adUnit = getAdUnitForPlacementName(placementName);

        if (adUnit == null) {
            MaxMediationBanners.maxBNObj.setShouldShowPlacement(false);
            return (false);
        }
        int adType = adUnit.getMediationAdType();
        if (adType == 2 && adUnit.getPsAdType() != 4) {
            return (MaxMediationBanners.maxBNObj.hidePlacement(tag, shopStatus));
        }
        else {
            return (false);
        }
    }

    @Override
    public void init(boolean offlineInit) {
        if(offlineInit || !AdsGameSpecific.isCMPVariantUser()){
            initMax();
        } else{
            Track.trackCounter("debug", "cmp", "ads_init", "stopped", "", "", ""+PSUtil.getCurrentTimestampMs(), "", "");
            return;
        }
        maxMediationAPS.loadAdmonAPSEligibleVariants();
        setShouldAdjustTrackRevenue(AdsGameSpecific.getShouldAdjustTrackRevenue());
    }

    @Override
    public boolean isAnyPlacementAvailable(String placement) {
        String[] placementsArr = placement.split(":");
        for (String temp : placementsArr) {
            if (isPlacementAvailable(temp)) {
                return (true);
            }
        }
        if(PSXpromoAds.canShowPSXpromoAds() && PSXpromoAds.checkIfOnlyRewardedVideosReq(placementsArr)){
            return true;
        }

        return (false);
    }

    @Override
    public boolean isPlacementAvailable(String placementName) {
        AdUnit adUnit = getAdUnitForPlacementName(placementName);

        if (adUnit == null) {
            return (false);
        }
        int adType = adUnit.getMediationAdType();
        boolean isPlacementAvailable = false;
        switch (adType) {
            case 1:
                isPlacementAvailable = MaxMediationInterstitials.maxITObj.isPlacementAvailable(placementName);
                break;
            case 3:
                isPlacementAvailable = MaxMediationRewardedVideos.maxRVObj.isPlacementAvailable(placementName) || PSXpromoAds.canShowPSXpromoAds();
                break;
            case 2:
                isPlacementAvailable = true;
                break;
        }
        return (isPlacementAvailable);
    }

    @Override
    public boolean isPlacementPlaying(int adType) {
        boolean isPlacementPlaying = false;
        switch (adType) {
            case 1:
                isPlacementPlaying = MaxMediationInterstitials.maxITObj.getIsPlacementPlaying();
                break;
            case 3:
                isPlacementPlaying = MaxMediationRewardedVideos.maxRVObj.getIsPlacementPlaying();
                break;
        }
        return (isPlacementPlaying);
    }

    @Override
    public void loadAdForPlacement(String placement) {
        AdUnit adUnit = getAdUnitForPlacementName(placement);
        if (adUnit == null) {
            return;
        }
        int adType = adUnit.getMediationAdType();
        switch (adType) {
            case 2:
                if(adUnit.getPsAdType() != 4) {
                    MaxMediationBanners.maxBNObj.load();
                }
                break;
            case 1:
                MaxMediationInterstitials.maxITObj.loadAdForPlacement(adUnit);
                break;
            case 3:
                MaxMediationRewardedVideos.maxRVObj.loadAdForPlacement(adUnit);
                break;
        }
    }

    @Override
    public void loadAdForPlacements(String placements) {
        String[] placementsArr = placements.split(":");

        for (String placement : placementsArr) {
            loadAdForPlacement(placement);
        }
    }

    @Override
    public boolean loadMediationAdType(int adType, int adPriority) {
        boolean loadStatus = false;
        switch (adType) {
            case 1:
                loadStatus = MaxMediationInterstitials.maxITObj.getBids(adPriority);
                break;
            case 3:
                loadStatus = MaxMediationRewardedVideos.maxRVObj.getBids(adPriority);
                break;
            case 2:
                if(adPriority != 4){
                    loadStatus = MaxMediationBanners.maxBNObj.getBids();
                }
        }
        return (loadStatus);
    }

    @Override
    public void newCPMCeilAfterBannerImpressionReceived(String adUnitId) {
        MaxMediationBanners.maxBNObj.newCPMCeilAfterBannerImpressionReceived(adUnitId);
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        String logMessage = "mediation log: max: onAdClicked " + ad.getPlacement();
        int mediationAdType = getMediationAdTypeForAdUnitId(ad.getAdUnitId());
        switch (mediationAdType) {
            case 1:
                MaxMediationInterstitials.maxITObj.onAdClicked(ad);
                break;
            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdClicked(ad);
                break;
            case 2:
                MaxMediationBanners.maxBNObj.onAdClicked(ad);
                break;
        }
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        String logMessage = "mediation log: max: onAdCollapsed " + ad.getPlacement();

        int mediationAdType = getMediationAdTypeForAdUnitId(ad.getAdUnitId());
        switch (mediationAdType) {
            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdCollapsed(ad);
                break;
            case 2:
                MaxMediationBanners.maxBNObj.onAdCollapsed(ad);
                break;
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        String logMessage = "mediation log: max: onAdDisplayFailed " + ad.getPlacement();
        int mediationAdType = getMediationAdTypeForAdUnitId(ad.getAdUnitId());
        switch (mediationAdType) {
            case 1:
                MaxMediationInterstitials.maxITObj.onAdDisplayFailed(ad, error);
                break;
            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdDisplayFailed(ad, error);
                break;
            case 2:
                MaxMediationBanners.maxBNObj.onAdDisplayFailed(ad, error);
                break;
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        String logMessage = "mediation log: max: onAdDisplayed " + ad.getPlacement() + " " + ad.getNetworkName();
        int mediationAdType = getMediationAdTypeForAdUnitId(ad.getAdUnitId());
        switch (mediationAdType) {
            case 1:
                MaxMediationInterstitials.maxITObj.onAdDisplayed(ad);
                break;
            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdDisplayed(ad);
                break;
        }
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        String logMessage = "mediation log: max: onAdExpanded " + ad.getPlacement();

        int mediationAdType = getMediationAdTypeForAdUnitId(ad.getAdUnitId());
        switch (mediationAdType) {
            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdExpanded(ad);
                break;
            case 2:
                MaxMediationBanners.maxBNObj.onAdExpanded(ad);
                break;
        }
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        String logMessage = "mediation log: max: onAdHidden " + ad.getPlacement();

        int mediationAdType = getMediationAdTypeForAdUnitId(ad.getAdUnitId());
        switch (mediationAdType) {
            case 1:
                MaxMediationInterstitials.maxITObj.onAdHidden(ad);
                break;
            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdHidden(ad);
                break;
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        String logMessage = "mediation log: max: onAdLoadFailed " + adUnitId + ", " + error.getMessage();
        int mediationAdType = getMediationAdTypeForAdUnitId(adUnitId);
        switch (mediationAdType) {
            case 1:
                MaxMediationInterstitials.maxITObj.onAdLoadFailed(adUnitId, error);
                break;
            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdLoadFailed(adUnitId, error);
                break;
            case 2:
                MaxMediationBanners.maxBNObj.onAdLoadFailed(adUnitId, error);
                break;
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        String logMessage = "mediation log: max: onAdLoaded " + ad.getPlacement() + " " + ad.getNetworkName();

        int mediationAdType = getMediationAdTypeForAdUnitId(ad.getAdUnitId());
        switch (mediationAdType) {
            case 1:
                MaxMediationInterstitials.maxITObj.onAdLoaded(ad);
                break;
            case 3:
                MaxMediationRewardedVideos.maxRVObj.onAdLoaded(ad);
                break;
            case 2:
                MaxMediationBanners.maxBNObj.onLoaded(ad);
                break;
        }
    }

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
        try {
            String encrypctCPM = "";
            if(ad != null){
                try {
                    encrypctCPM = ad.getAdValue("encrypted_cpm", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A missing or empty encrypted_cpm leaves the string empty, and the tracked revenue
            // then falls back to the numeric getRevenue value as text.
            boolean isEncrpytedCpm = !encrypctCPM.equals("");
            String revenue = isEncrpytedCpm ? "" + encrypctCPM : (ad != null ? "" + ad.getRevenue() : "");
            // A null ad returns here, so nothing is tracked, forwarded or logged for it.
            if (ad == null) {
                return;
            }

            // The network name and the current screen are joined with a dot into one tracking
            // field.
            Track.trackCounter("max_ilrd", ad.getNetworkPlacement(), ad.getPlacement(), ad.getAdUnitId(), ad.getNetworkName() + "." + mediation.getScreen(), ad.getAdReviewCreativeId(), revenue, "","");

            // Flutter forwarding only happens for plain revenue; ads reporting an encrypted CPM
            // skip this block.
            if(!isEncrpytedCpm){
                try{
                    String adType = ad.getPlacement();
                    if (adType != null) {
                        JSONObject paramsObj = new JSONObject();
                        paramsObj.put("placementType", adType);
                        String logMsg = "mediation log: max: " + ad.getRevenue();

                        paramsObj.put("revenue", ad.getRevenue());
                        // Placement names map to buckets, but only BANNER (bucket 0) triggers a
                        // Flutter call; for example, "VIDEO_1" yields 1 and sends nothing.
                        int adTypeBucket;
                        switch (adType) {
                            case "VIDEO_1":
                                adTypeBucket = 1;
                                break;
                            case "VIDEO_2":
                                adTypeBucket = 2;
                                break;
                            case "INTERSTITIAL":
                                adTypeBucket = 3;
                                break;
                            case "BANNER":
                                adTypeBucket = 0;
                                break;
                            case "RV_BACKFILL":
                                adTypeBucket = 4;
                                break;
                            default:
                                adTypeBucket = -1;
                                break;
                        }
                        if (adTypeBucket == 0) {
                            // Sends an onImpressionReceived call whose impressionInfo is the
                            // placement type and revenue serialised as a JSON string.
                            JSONObject dartJson = getBaseParamsForDartCall("onImpressionReceived", null);
                            try{
                                dartJson.put("impressionInfo", paramsObj.toString());
                            }catch (Exception e){
                                Analytics.logException(e);
                            }
                            FlutterBridge.sendDataToFlutterModule(dartJson.toString(), false);
                        }
                    }
                } catch (Exception exception) {
                    Analytics.logException(exception);
                }
            }

            // The Firebase event is logged for every non-null ad, encrypted or not, with revenue
            // taken from getRevenue and empty currency and precision.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(mediation.getMActivity());
            Bundle ampBundle = new Bundle();
            ampBundle.putString("adunit_id", ad.getAdUnitId());
            ampBundle.putString("adunit_name", ad.getPlacement());
            ampBundle.putString("publisher_revenue", "" + ad.getRevenue());
            ampBundle.putString("currency", "");
            ampBundle.putString("network_name", ad.getNetworkName());
            ampBundle.putString("precision", "");
            firebaseAnalytics.logEvent("ad_impression_shown", ampBundle);

            String logMessage = "mediation log: max: impression data received: " + ad.getNetworkName() + " - " + ad.getAdUnitId() + " - " + ad.getAdReviewCreativeId() + " - " + ad.getRevenue() + " - " + ad.getNetworkPlacement() + " - " + ad.getPlacement() + " - " + mediation.getScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreativeIdGenerated(String creativeId, MaxAd ad) {
        String logMessage = "mediation log: max: onCreativeIdGenerated " + creativeId;
        sendAdTrackingCreative(getAdUnitForAdUnitId(ad.getAdUnitId()), ad.getAdReviewCreativeId(), ad.getNetworkName(), ad.getNetworkPlacement(), "onCreativeIdGenerated", "" + ad.getRevenue());
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        String logMessage = "mediation log: max: onRewardedVideoCompleted " + ad.getPlacement();

        MaxMediationRewardedVideos.maxRVObj.onRewardedVideoCompleted(ad);
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        String logMessage = "mediation log: max: onRewardedVideoStarted " + ad.getPlacement();

        MaxMediationRewardedVideos.maxRVObj.onRewardedVideoStarted(ad);
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        String logMessage = "mediation log: max: onUserRewarded " + ad.getPlacement();

        MaxMediationRewardedVideos.maxRVObj.onUserRewarded(ad, reward);
    }

    @Override
    public void resetRetryCount(int adType) {
        switch (adType) {
            case 1:
                MaxMediationInterstitials.maxITObj.resetRetryCount();
                break;
        }
    }

    @Override
    public void revokeConsent(boolean isCmpFlow) {
        Track.trackCounter("consent", "max_mediation", "false","","","","","","");
        AppLovinPrivacySettings.setHasUserConsent(false, mediation.getMActivity());
        AppLovinPrivacySettings.setDoNotSell(true, mediation.getMActivity());
        updateCurrentConsentStatus(false);
        consentChecked = true;
        try {
            Track.trackCounter("consent_sdk", "max_mediation", "" + AppLovinPrivacySettings.hasUserConsent(mediation.getMActivity()), "", "", "", "", "", "");
        } catch (Exception e) {
            e.printStackTrace();
            Analytics.logException(e);
        }
        if(!isCmpFlow) {
            if(AdsGameSpecific.isCMPVariantUser() && !maxInitComplete){
                init(true);
            }else{
                checkAndInitAdUnits();
            }
        }
    }

    /**
     * Skips tracking for an unknown ad unit; otherwise it records the unit's P label with the
     * supplied creative fields.
     */
    public void sendAdTrackingCreative(AdUnit adUnit, String creativeid, String adUnitId, String networkPlacement, String adEventType, String revenue) {
        if (adUnit == null) {
            return;
        }

        Track.trackCounter("ad_tracking_creative", adUnit.getTrackP(), creativeid, adUnitId, networkPlacement, adEventType, revenue,"","");
    }

    @Override
    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String adEventType) {
        if (adUnit == null) {
            return;
        }
        Track.trackCounter("ad_tracking_max", adUnit.getTrackP(), adEventType, mediation.getScreen(), "" + PSUtil.isOnline(), adUnit.getTrackG(), adUnit.getAdUnitId(), "", "");
    }

    @Override
    public void sendDebugAdTrackingWithAdUnitId(AdUnit adUnit, String adEventType) {
        if (adUnit == null) {
            return;
        }
        Track.trackCounter("debug", adUnit.getTrackP(), adEventType, mediation.getScreen(), "" + PSUtil.isOnline(), adUnit.getTrackG(), adUnit.getAdUnitId(), "", "");
    }

    @Override
    public void setBannerPriceCeilingCPM(String adUnitId, String priceCeilCPM){
        MaxMediationBanners.maxBNObj.setPriceCeilingCPM(adUnitId, priceCeilCPM);
    }

    @Override
    public void setMediationUid(String uid) {
        AppLovinSdk.getInstance(mediation.getMActivity()).setUserIdentifier(uid);
    }

    @Override
    public void setShouldAdjustTrackRevenue(boolean adjustTrackRevenue) {
        shouldAdjustTrackRevenue = adjustTrackRevenue;
    }

    @Override
    public void setShouldShowFlutterBanner(boolean shouldShowFlutterBanner) {
        MaxMediationBanners.maxBNObj.setShouldShowFlutterBanner(shouldShowFlutterBanner);
    }

    @Override
    public boolean showAnyPlacementAvailable(String placement, String tag, String shopStatus) {
        String[] placementsArr = placement.split(":");
        for (String temp : placementsArr) {
            if (isPlacementAvailable(temp)) {
                boolean isShownOrLoading = showPlacement(temp, tag, shopStatus);
                if(isShownOrLoading){
                    return isShownOrLoading;
                }
            }
        }
        if(PSXpromoAds.canShowPSXpromoAds() && PSXpromoAds.checkIfOnlyRewardedVideosReq(placementsArr)){
            PSXpromoAds.showPlacement();
            return true;
        }
        return (false);
    }

    @Override
    public boolean showPlacement(String placementName, String tag, String shopStatus) {
        AdUnit adUnit = getAdUnitForPlacementName(placementName);
        if (adUnit == null) {
            return (false);
        }
        int adType = adUnit.getMediationAdType();
        boolean isShownOrLoading = false;
        switch (adType) {
            case 2:
                if(adUnit.getPsAdType() != 4) {
                    isShownOrLoading = MaxMediationBanners.maxBNObj.showPlacement(tag, shopStatus);
                }
                break;
            case 1:
                isShownOrLoading = MaxMediationInterstitials.maxITObj.showPlacement(placementName, tag, shopStatus);
                break;
            case 3:
                isShownOrLoading = MaxMediationRewardedVideos.maxRVObj.showPlacement(placementName, tag, shopStatus);
                break;
        }
        return (isShownOrLoading);
    }

    @Override
    public void updateAdUnits(String adUnitsStr) {
        String logMessage = "mediation log: max: updateAdUnits: " + adUnitsStr;

        // Null and an empty JSON object skip parsing entirely.
        if (adUnitsStr == null || adUnitsStr.equals("{}")) {
            return;
        }

        try {
            JSONObject adUnitsJson = new JSONObject(adUnitsStr);
            HashMap<String, AdUnit> storedAdUnits = getAdUnitsByName();
            for (String name : storedAdUnits.keySet()) {
                AdUnit adUnit = storedAdUnits.get(name);
                String tempAdUnitId = "";

                if (adUnitsJson.has(name)) {
                    tempAdUnitId = adUnitsJson.getString(name);
                }

                if (adUnit != null) {
                    if (!tempAdUnitId.equals("null") && !tempAdUnitId.equals("")) {
                        // The unit is updated in place and then handed to its format handler, so
                        // the handler picks up the new ID.
                        adUnit.setAdUnitId(tempAdUnitId);
                        logMessage = "mediation max log: updated ad unit: " + adUnit.getName() + " " + adUnit.getAdUnitId();

                        int adType = adUnit.getMediationAdType();
                        switch (adType) {
                            case 2:
                                MaxMediationBanners.maxBNObj.updateAdUnit(adUnit);
                                break;
                            case 1:
                                MaxMediationInterstitials.maxITObj.updateAdUnit(adUnit);
                                break;
                            case 3:
                                MaxMediationRewardedVideos.maxRVObj.updateAdUnit(adUnit);
                                break;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            logMessage = "mediation log: max: updateAdUnits - Unable to parse as json - " + adUnitsStr;
        }
    }

    @Override
    public void updateBannerAdUnitWithCPMCeil(String adUnitsStr, String cpmCeil) {
        String logMessage = "mediation log: max: updateBannerAdUnitWithCPMCeil: " + adUnitsStr;

        if (adUnitsStr == null || adUnitsStr.equals("{}")) {
            return;
        }

        try {
            JSONObject adUnitsJson = new JSONObject(adUnitsStr);
            HashMap<String, AdUnit> storedAdUnits = MaxMediationBanners.maxBNObj.getAdUnitsMap();
            for (String name : storedAdUnits.keySet()) {
                AdUnit adUnit = storedAdUnits.get(name);
                String tempAdUnitId = "";

                if (adUnitsJson.has(name)) {
                    tempAdUnitId = adUnitsJson.getString(name);
                }

                if (adUnit != null) {
                    if (!tempAdUnitId.equals("null") && !tempAdUnitId.equals("")) {
                        adUnit.setAdUnitId(tempAdUnitId);
                        logMessage = "mediation max log: updateBannerAdUnit: " + adUnit.getName() + " " + adUnit.getAdUnitId();

                        int adType = adUnit.getMediationAdType();
                        switch (adType) {
                            case 2:
                                MaxMediationBanners.maxBNObj.updateAdUnit(adUnit);
                                MaxMediationBanners.maxBNObj.setPriceCeilingCPM(tempAdUnitId, cpmCeil);
                                break;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            logMessage = "mediation max log: updateBannerAdUnit - Unable to parse as json - " + adUnitsStr;
        }
    }

    @Override
    public void updateSessionDataReceivedFromDart(MethodCall mc) {
        bannerVariant = (int) mc.argument("bannerVariant");
        interstitialVariant = (int) mc.argument("interstitialVariant");
        videoVariant = (int) mc.argument("videoVariant");
        String logMessage = "mediation log: max: updateSessionDataReceivedFromDart: " + bannerVariant + " " + interstitialVariant + " " + videoVariant;
        String bannerAdUnitId = (String)mc.argument("bannerAdUnit");
        String bannerCPMCeil = (String)mc.argument("bannerCPMCeil");
        if(bannerAdUnitId != null && bannerCPMCeil != null){
            setBannerPriceCeilingCPM(bannerAdUnitId, bannerCPMCeil);
        }
        apsNetworkInit();
    }

    @Override
    public void init() {
        MediationInterface.super.init();
    }

    @Override
    public void onCreate() {}

    @Override
    public void onStart() {}

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onBackPressed() {}

    @Override
    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String adEventType, String revenueRange, String cpmRange) {
        if (adUnit == null) {
            return;
        }
        Track.trackCounter("ad_tracking_max", adUnit.getTrackP(), adEventType, mediation.getScreen(), revenueRange, cpmRange, adUnit.getAdUnitId(), "","");
    }

    /**
     * Same as the four-argument variant, except the price-ceiling value takes the field the other
     * variant uses for the ad unit ID.
     */
    public void sendAdTrackingWithAdUnitId(AdUnit adUnit, String adEventType, String revenueRange, String cpmRange, String pcb) {
        if (adUnit == null) {
            return;
        }
        Track.trackCounter("ad_tracking_max", adUnit.getTrackP(), adEventType, mediation.getScreen(), revenueRange, cpmRange, pcb, "","");
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onDestroy() {

    }
}

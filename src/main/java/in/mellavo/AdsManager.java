/*
 * Connects the game's JavaScript layer to the Admon ad mediation library. Session data pushed from
 * the game through updateSessionInfo is kept in static fields, and the anonymous AdmonConfig reads
 * those fields back whenever the library asks for user, consent or feature settings. init
 * registers this instance as the library's mediation, feature and audio listener and starts
 * mediation, but only after session info has arrived and, for CMP-variant users, after a consent
 * decision has been recorded. Library events flow back out as strings or JSON through
 * Util.sendJSCallBack to named game-side functions. Static methods let the game request banners,
 * interstitials, rewarded videos and audio-ad actions.
 */
package in.mellavo;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import in.crossword.wordplanet.Experiment;
import in.crossword.wordplanet.Game;
import in.crossword.wordplanet.R;
import in.crossword.wordplanet.User;
import in.crossword.wordplanet.Util;
import in.mellavo.admon.AdmonConfig;
import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.AdmonMediationSettings;
import in.mellavo.admon.audioMediation.audio.model.EvtaVioUiConfig;
import in.mellavo.admon.callbacks.AudioMediationListeners;
import in.mellavo.admon.callbacks.FeatureListeners;
import in.mellavo.admon.callbacks.MediationListeners;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.PSUtil;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

public class AdsManager implements MediationListeners, FeatureListeners, AudioMediationListeners {

    /**
     * Set only at the end of init, and checked by grantConsent and revokeConsent so that a consent
     * decision starts ad setup only when mediation has not yet been initialized.
     */
    static boolean isInitialized = false;
    /**
     * Gate for init: stays false until updateSessionInfo has run once, even if parsing the session
     * JSON failed part way.
     */
    static boolean sessionInfoUpdated = false;
    /**
     * Read by admonConfig.hasConsent(); written by updateSessionInfo and by the consent methods,
     * which write it only before initialization.
     */
    static boolean hasConsent = false;
    /**
     * Second gate for init, needed only by CMP-variant users; either grantConsent or revokeConsent
     * sets it, so an opt-out also unblocks init.
     */
    static boolean consentChecked = false;
    static boolean isSubscriber = false;
    /**
     * These statics are filled from the session JSON and are read on every call to the matching
     * admonConfig getter, so the library sees whatever value is current at the time it asks.
     */
    static int videoLimit = 0;
    /**
     * -1 marks "not yet supplied"; updateSessionInfo replaces it, and a supplied 0 becomes the
     * current timestamp instead.
     */
    static long installTimestamp = -1;
    static long purchaseTimestamp = -1;
    static int walletBalance = 0;
    static double totalIAPAmount = 0;
    static String syncId = "";
    static String trackingId = "";
    static String userHashParams = "";


    /**
     * Configuration handed to AdmonMediation.initialize; most feature flags are fixed constants,
     * while user and session values come from the static fields above or from helper calls at
     * request time.
     */
    AdmonConfig admonConfig = new AdmonConfig() {
        @Override
        public int gameId() {
            return 15;
        }

        @NonNull
        @Override
        public String applicationId() {
            return "in.crossword.wordplanet";
        }

        @NonNull
        @Override
        public String countryCode() {
            // Lookup failures are logged and an empty country code is returned instead of
            // propagating the exception to the library.
            String countryCode = "";
            try {
                countryCode = PSUtil.getCountry();
            } catch (Exception ex) {
                Analytics.logException(ex);
            }
            return countryCode;
        }

        @Override
        public String installSource() {
            // "paid" is the result whenever there is no attribution, no trackerName key, or the
            // attribution string is not valid JSON.
            String installSource = "paid";
            String adjustAttr = PSUtil.getAdjustUserAttribution();

            try {
                if (!adjustAttr.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(adjustAttr);
                    if (jsonObject.has("trackerName")) {
                        // The tracker name is lowercased, so a trackerName of "Organic" is
                        // reported as "organic".
                        installSource = jsonObject.get("trackerName").toString().toLowerCase();
                    }
                }
            } catch (Exception e) {
                // Keep the default install source when the attribution can't be parsed.
            }

            return installSource;
        }

        @NonNull
        @Override
        public String syncId() {
            return syncId;
        }

        @NonNull
        @Override
        public String userEmail() {
            String email = "";
            try {
                email = User.get().getEmail();
            } catch (Exception ex) {
                Analytics.logException(ex);
            }
            return email;
        }

        @NonNull
        @Override
        public String trackingId() {
            return trackingId;
        }

        @NonNull
        @Override
        public String userHashParams() {
            return userHashParams;
        }

        @Override
        public void logException(@NonNull Exception e) {
            Analytics.logException(e);
        }

        @Override
        public boolean testMode() {
            try {
                // Only the "staging" environment turns on test mode; any other value, or an
                // exception while reading it, gives false.
                if (Game.get().getGameEnv().equals("staging")) {
                    return true;
                }
            } catch (Exception ex) {
                Analytics.logException(ex);
            }
            return false;
        }

        @NonNull
        @Override
        public String getRuntime(@NonNull String runtime) {
            // A runtime the script side has not saved is empty.
            String value = PSRuntime.getRawRuntimeString(runtime);
            return value == null ? "" : value;
        }

        @Override
        public int getExperimentVariant(@NonNull String experimentName) {
            // The chosen variant string is parsed as a decimal integer, so a variant of "2" is
            // returned as 2; an experiment the user has no variant of gives 0.
            String variant = Experiment.getChosenVariant(experimentName);
            return variant == null ? 0 : Integer.parseInt(variant);
        }
        @Override
        public boolean featureSoundTracking() {
            return true;
        }


        @Override
        public boolean featurePostBidEnabled() {
            return true;
        }

        @Override
        public boolean featurePriceCeilingBannerEnabled() {
            return true;
        }

        @Override
        public boolean featureAppOpenEnabled() {
            return true;
        }

        @Override
        public boolean featureForceClose() {
            return true;
        }

        @Override
        public int dtBuildNumber() {
            return -1;
        }

        @Override
        public boolean amazonBuild() {
            return false;
        }

        @Override
        public boolean dtBuild() {
            return false;
        }

        @Override
        public boolean featureSelectiveInitEnabled() {
            return true;
        }

        @Override
        public boolean featureMultipleBannerCachingEnabled() {
            return true;
        }

        @Override
        public boolean featureLimitedAdTypesInit() {
            return true;
        }

        @Override
        public boolean featureMultiMediationEnabled() {
            return true;
        }

        @Override
        public boolean featureCustomAdapterEnabled() {
            return true;
        }

        @Override
        public boolean featureITCachingV3Enabled() {
            return true;
        }

        @Override
        public boolean featureDTBuildEnabled() {
            return true;
        }

        @Override
        public boolean featureUIDIntegration() {
            return true;
        }

        @Override
        public boolean featureEarlyCohortEnabled() {
            return true;
        }

        @Override
        public boolean featureRVCachingEnabled() {
            return true;
        }

        @Override
        public boolean hasConsent() {
            return hasConsent;
        }

        @Override
        public int walletBalance() {
            return walletBalance;
        }

        @Override
        public double totalIAPAmount() {
            return totalIAPAmount;
        }

        @Override
        public boolean isSubscriber() {
            return isSubscriber;
        }

        @Override
        public int getVideoLimit() {
            return videoLimit;
        }

        @Override
        public long installTimestamp() {
            return installTimestamp;
        }

        @Override
        public long purchaseTimestamp() {
            return purchaseTimestamp;
        }

        @Override
        public boolean featureRVCoolDownPayersEnabled() {
            return true;
        }

        @Override
        public boolean featureRVAfterReward() {
            return true;
        }

        @Override
        public boolean getGameStatusToShowAppOpen() {
            return true;
        }

        @Override
        public boolean featureAudioAdsEnabled() {
            return true;
        }

        @Override
        public boolean featureReducedRewardedVideoEnabled() {
            return true;
        }

        @Override
        public boolean featureAdSurfacingBannerEnabled() {
            return true;
        }

        @Override
        public boolean featureAdSurfacingVideoEnabled() {
            return true;
        }

        @Override
        public boolean featureAdSurfacingInterstitialEnabled() {
            return true;
        }

        @NonNull
        @Override
        public String[] getAudioDiscontinuePopups() {
            // No popup ends audio ads, while "outro" is the only continue screen and "puzzle" and
            // "main_puzzle" are the trigger screens.
            return new String[]{};
        }

        @Override
        public String[] getAudioContinueScreens() {
            return new String[]{"outro"};
        }

        @Override
        public String[] getAudioTriggerScreens() {
            return new String[] {"puzzle", "main_puzzle"};
        }

        @Override
        public EvtaVioUiConfig getEvtaVioUIConfig(int bannerSide) {
            EvtaVioUiConfig evtaVioUiConfig = new EvtaVioUiConfig();

            // Picks the audio banner layout and its view ids by bannerSide; every branch sets the
            // same four fields, so the returned config is always fully populated.
            switch (bannerSide) {
                // Value 2 selects the left-side layout and ids.
                case 2:
                    evtaVioUiConfig.setEvtaVioBannerUi(R.layout.evtavio_banner_ui_left);

                    evtaVioUiConfig.setAdSkip(R.id.ad_skip_left);
                    evtaVioUiConfig.setAdTimerRectangle(R.id.ad_timer_rectangle_left);
                    evtaVioUiConfig.setAdRectangle(R.id.ad_rectangle_left);
                    break;
                // Value 10 selects the banner-overlap right layout and ids.
                case 10:
                    evtaVioUiConfig.setEvtaVioBannerUi(R.layout.evtavio_banner_ui_banner_overlap_right);
                    evtaVioUiConfig.setAdSkip(R.id.ad_skip_banner_overlap_right);
                    evtaVioUiConfig.setAdTimerRectangle(R.id.ad_timer_rectangle_banner_overlap_right);
                    evtaVioUiConfig.setAdRectangle(R.id.ad_rectangle_banner_overlap_right);
                    break;
                // Any other value, including unexpected ones, falls back to the plain right-side
                // layout.
                default:
                    evtaVioUiConfig.setEvtaVioBannerUi(R.layout.evtavio_banner_ui_right);

                    evtaVioUiConfig.setAdSkip(R.id.ad_skip_right);
                    evtaVioUiConfig.setAdTimerRectangle(R.id.ad_timer_rectangle_right);
                    evtaVioUiConfig.setAdRectangle(R.id.ad_rectangle_right);
                    break;
            }

            return evtaVioUiConfig;
        }
    };

    /**
     * May be called several times; each call that passes both gates re-registers the callbacks and
     * calls initialize again.
     */
    public void init(Activity activity) {

        // Without session data the config getters would return their defaults such as -1
        // timestamps and empty ids, so init waits until updateSessionInfo has run.
        if(!sessionInfoUpdated) {
            return;
        }

        // CMP-variant users must have a recorded consent decision before the library starts; other
        // users skip this check.
        if (isCmpVariantUser() && !consentChecked) {
            return;
        }

        // The activity and activity class are set on the settings before initialize so the library
        // has them when it starts.
        AdmonMediationSettings.Companion.setActivity(activity);
        AdmonMediationSettings.Companion.setActivityClass(AppActivity.class);
        AdmonMediation admonMediation = AdmonMediation.Companion.getInstance();
        // This one object fills all three listener roles, so every mediation, feature and audio
        // event arrives in the overrides below.
        admonMediation.setCallbacks(this, this, this);
        admonMediation.initialize(admonConfig);


        // Marked only after initialize returns, so an exception thrown by setup leaves the flag
        // false.
        isInitialized = true;
    }

    /**
     * Any error while reading the game flag is logged and treated as "not a CMP-variant user",
     * which lets init proceed without waiting for consent.
     */
    private static boolean isCmpVariantUser() {
        boolean cmpVariantUser = false;

        try {
            cmpVariantUser = Game.get().getIsCmpVariantAndCmpNeeded();
        } catch (Exception e) {
            Analytics.logException(e);
        }

        return cmpVariantUser;
    }

    /**
     * Forwards the grant to the mediation layer first, then records that consent has been decided.
     */
    public static void grantConsent() {
        AdmonMediation.Companion.getInstance().getMediation().grantConsent();


        // Set on every call, before the initialization check, so a later init call passes the
        // consent gate.
        consentChecked = true;

        // After initialization hasConsent is left unchanged, so admonConfig keeps reporting the
        // value it had when mediation started.
        if(!isInitialized) {
            hasConsent = true;
            initAds();

        }
    }

    /**
     * Mirrors grantConsent with hasConsent set to false; an opt-out still counts as a decision and
     * unblocks init.
     */
    public static void revokeConsent() {
        AdmonMediation.Companion.getInstance().getMediation().revokeConsent();


        consentChecked = true;

        if(!isInitialized) {
            hasConsent = false;
            initAds();

        }
    }

    /**
     * Returns the mediation layer's own status, which may differ from the hasConsent field once
     * initialization has happened.
     */
    public static boolean getCurrentMediationConsentStatus() {
        return AdmonMediation.Companion.getInstance().getMediation().getConsentStatus();
    }

    /**
     * Cached copies of the latest availability event, read by the static getters below without
     * querying the library.
     */
    static boolean isInterstitialAvailable = false;
    static boolean isRewardedVideoAvailable = false;

    public static boolean isInterstitialAvailable() {
        return isInterstitialAvailable;
    }

    public static boolean isRewardedVideoAvailable() {
        return isRewardedVideoAvailable;
    }

    /**
     * Stores both flags, then reports them to the game in two forms: a combined string and a
     * per-placement load status for each ad type that became available.
     */
    @Override
    public void onAdAvailabilityChanged(boolean interstitialAvailable, boolean rewardedVideoAvailable) {
        isInterstitialAvailable = interstitialAvailable;
        isRewardedVideoAvailable = rewardedVideoAvailable;
        // Encodes both flags as "interstitial:rewarded", for example "true:false" when only an
        // interstitial is ready.
        String result = (interstitialAvailable ? "true" : "false") + ":" + (rewardedVideoAvailable ? "true" : "false");
        // The combined result is posted to the UI thread before it is sent, whereas the placement
        // status messages below are sent on the calling thread.
        PSUtil.getActivity().runOnUiThread(() -> Util.sendJSCallBack("adsManagerObj.onAdAvailabilityChanged", result));

        JSONObject jsonObject;
        // Only a true flag produces a placement message, naming the unit as "INTERSTITIAL" or
        // "VIDEO_1"; a false flag sends nothing for that unit.
        if (interstitialAvailable) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("success", true);
                jsonObject.put("adUnitName", "INTERSTITIAL");
            } catch (Exception e) {
                Analytics.logException(e);
            }
            Util.sendJSCallBack("adsObj.updatePlacementLoadStatus", jsonObject.toString());
        }
        if (rewardedVideoAvailable) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("success", true);
                jsonObject.put("adUnitName", "VIDEO_1");
            } catch (Exception e) {
                Analytics.logException(e);
            }
            Util.sendJSCallBack("adsObj.updatePlacementLoadStatus", jsonObject.toString());
        }
    }

    public static void showMediationDebugger() {
        AdmonMediation.Companion.getInstance().getMediation().showMediationDebugger();
    }

    /**
     * The callback name is passed back to the game inside the result string so the game side can
     * route the outcome; the same pattern is used for hide, interstitial and rewarded video.
     */
    public static void showBanner(String gameCallBackFunctionName) {
        AdmonMediation.Companion.getInstance().getMediation().showBanner((Boolean result) -> {
            // A null or empty callback name means the caller wants no result, so nothing is sent;
            // otherwise a name "onShown" with success yields "onShown:true".
            if (gameCallBackFunctionName != null && !gameCallBackFunctionName.isEmpty()) {
                String resultString = gameCallBackFunctionName + ":" + (result ? "true" : "false");
                PSUtil.getActivity().runOnUiThread(() -> Util.sendJSCallBack("adsManagerObj.bannerShowResult", resultString));
            }
            return Unit.INSTANCE;
        });
    }

    public static void hideBanner(String gameCallBackFunctionName) {
        AdmonMediation.Companion.getInstance().getMediation().hideBanner((Boolean result) -> {
            if (gameCallBackFunctionName != null && !gameCallBackFunctionName.isEmpty()) {
                String resultString = gameCallBackFunctionName + ":" + (result ? "true" : "false");
                PSUtil.getActivity().runOnUiThread(() -> Util.sendJSCallBack("adsManagerObj.bannerHideResult", resultString));
            }
            return Unit.INSTANCE;
        });
    }

    public static void showInterstitial(String gameCallBackFunctionName) {
        AdmonMediation.Companion.getInstance().getMediation().showInterstitial((Boolean result) -> {
            if (gameCallBackFunctionName != null && !gameCallBackFunctionName.isEmpty()) {
                String resultString = gameCallBackFunctionName + ":" + (result ? "true" : "false");
                PSUtil.getActivity().runOnUiThread(() -> Util.sendJSCallBack("adsManagerObj.interstitialShowResult", resultString));
            }
            return Unit.INSTANCE;
        });
    }

    public static void showRewardedVideo(String gameCallBackFunctionName) {
        // An empty placement string is passed for every rewarded video request.
        AdmonMediation.Companion.getInstance().getMediation().showRewardedVideo("", (Boolean result) -> {
            if (gameCallBackFunctionName != null && !gameCallBackFunctionName.isEmpty()) {
                String resultString = gameCallBackFunctionName + ":" + (result ? "true" : "false");
                PSUtil.getActivity().runOnUiThread(() -> Util.sendJSCallBack("adsManagerObj.rewardedVideoShowResult", resultString));
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onBannerAdLoaded() {
    }

    @Override
    public void onBannerAdDisplayFailed(@NonNull String bannerAdResult) {
    }

    @Override
    public void onBannerAdClicked() {
    }

    @Override
    public void onBannerAdExpanded() {
    }

    @Override
    public void onBannerAdCollapsed() {
    }

    @Override
    public void onInterstitialAdDisplayed() {
    }

    @Override
    public void onInterstitialAdDisplayFailed(@NonNull String interstitialAdResult) {
    }

    @Override
    public void onInterstitialAdClicked() {
    }

    @Override
    public void onInterstitialAdHidden() {

    }

    /**
     * When a reward is granted, the game receives grantVideoReward before rewardedVideoClosed, so
     * it can apply the reward before reacting to the close; without a reward only the close is
     * sent.
     */
    @Override
    public void onRewardedVideoAdHidden(boolean rewardGranted, @NonNull String adResult) {

        if (rewardGranted) {
            Util.sendJSCallBack("adsObj.grantVideoReward", "");
        }
        Util.sendJSCallBack("adsObj.rewardedVideoClosed", "");
    }

    @Override
    public void onRewardedVideoAdDisplayFailed(@NonNull String adResult) {
    }

    @Override
    public void onRewardedVideoAdClicked() {
    }

    @Override
    public void onMysteryBoxSessionUpdated(@NonNull String mysteryBoxSessionData) {
    }

    @Override
    public void onScreenTransitionAdClicked() {
    }

    @Override
    public void onScreenTransitionAdDisplayFailed(@NonNull String placement) {
    }

    @Override
    public void onScreenTransitionAdDisplayed() {
    }

    @Override
    public void onScreenTransitionAdHidden(int callBackType) {
    }

    @Override
    public void showScreenTransitionAdBreakScreen(int page, int result, @NonNull String tag) {
    }

    /**
     * Rewarded video display is one of the few ad events forwarded to the game; most other banner,
     * interstitial, app-open and screen-transition events are accepted and ignored.
     */
    @Override
    public void onRewardedVideoAdDisplayed() {
        Util.sendJSCallBack("adsObj.rewardedVideoDisplayed", "");
    }

    /**
     * Splits the mediation session data into per-feature JSON objects and sends each one to its
     * own game-side function.
     */
    @Override
    public void onInitialized(@NonNull String mediationSessionData) {

        try {
            JSONObject data = new JSONObject(mediationSessionData);
            // Each key is optional and skipped when absent; if a present key holds a non-object
            // value, getJSONObject throws and the keys after it are not sent.
            if (data.has("asb")) {
                Util.sendJSCallBack("adsManagerObj.adSurfacingBannerSessionData", data.getJSONObject("asb").toString());
            }
            if (data.has("asi")) {
                Util.sendJSCallBack("adsManagerObj.adSurfacingInterstitialSessionData", data.getJSONObject("asi").toString());
            }
            if (data.has("asv")) {
                Util.sendJSCallBack("adsManagerObj.adSurfacingVideoSessionData", data.getJSONObject("asv").toString());
            }
            if (data.has("audioSurfacing")) {
                Util.sendJSCallBack("adsManagerObj.audioAdsSessionData", data.getJSONObject("audioSurfacing").toString());
            }
            if (data.has("rvAfterReward")) {
                Util.sendJSCallBack("adsManagerObj.rvAfterRewardSessionData", data.getJSONObject("rvAfterReward").toString());
            }
        } catch (JSONException exception) {

        }
    }

    @Override
    public void onInitializationFailed() {

    }

    /**
     * Both data callbacks forward the library's string unchanged to the game.
     */
    @Override
    public void rvAfterRewardData(@NonNull String rvAfterRewardData) {
        Util.sendJSCallBack("adsManagerObj.rvAfterRewardData", rvAfterRewardData);
    }

    @Override
    public void rvCoolDownPayersData(@NonNull String rvPayersCoolDownData) {
        Util.sendJSCallBack("adsManagerObj.rvCoolDownPayersData", rvPayersCoolDownData);
    }

    @Override
    public void showXPromoAd() {
    }

    @Override
    public void onAppOpenAdDisplayed() {

    }

    @Override
    public void onAppOpenAdDisplayFailed(@NonNull String error) {

    }

    @Override
    public void onAppOpenAdClicked() {

    }

    @Override
    public void onAppOpenAdHidden() {

    }

    @Override
    public void onMidPuzzleAdDisplayed() {//no-impl
    }

    @Override
    public void onMidPuzzleAdDisplayFailed(@NonNull String error) {//no-impl
    }

    @Override
    public void onMidPuzzleAdHidden() {
//no-impl
    }

    @Override
    public void onMidPuzzleAdClicked() {//no-impl
    }

    @Override
    public void updateAudioAdsGameSideRuntime(String audioAdsGameSideRuntime) {
    }

    @Override
    public void onAudioAdLoaded() {
//no-impl
    }

    /**
     * Audio ad view and close are reported to the game with empty payloads.
     */
    @Override
    public void onAudioAdDisplayed() {
        Util.sendJSCallBack("adsManagerObj.afterAudioAdView", "");
    }

    @Override
    public void onAudioAdClosed() {
        Util.sendJSCallBack("adsManagerObj.afterAudioAdClose", "");
    }

    /**
     * Builds {"optOutCooldown": n, "uiPos": side} for the game; if a put fails, whatever was added
     * so far is still sent.
     */
    @Override
    public void showAudioAdToasterOnStart(int optOutCooldown, int bannerSide) {
        JSONObject params = new JSONObject();
        try {
            params.put("optOutCooldown", optOutCooldown);
            params.put("uiPos", bannerSide);
        } catch (Exception e) {

        }
        Util.sendJSCallBack("adsManagerObj.showAudioAdToasterOnStart", params.toString());
    }

    /**
     * Sends only the banner side as uiPos, for example {"uiPos":2}.
     */
    @Override
    public void showAudioAdToasterOnEnd(int bannerSide) {
        JSONObject params = new JSONObject();
        try {
            params.put("uiPos", bannerSide);
        } catch (Exception e) {

        }
        Util.sendJSCallBack("adsManagerObj.showAudioAdToasterOnEnd", params.toString());
    }

    public static void setIsAudioAdCanceledByUser() {
        AdmonMediation.Companion.getInstance().getAudioMediation().setIsAudioAdCanceledByUser();
    }

    /**
     * Lifecycle hooks that pass straight through to the mediation singleton.
     */
    public void onPause() {
        AdmonMediation.Companion.getInstance().onAppPause();
    }

    /**
     * The parameter shadows the static isInitialized field; the caller's value is what reaches
     * onAppResume.
     */
    public void onResume(boolean isInitialized) {
        AdmonMediation.Companion.getInstance().onAppResume(isInitialized);
    }

    /**
     * Last screen reported by onScreenChange; used only to tag ad revenue events and empty until
     * the first screen change.
     */
    static String screen = "";

    /**
     * Packages an impression's revenue details and passes them to the game's revenue handler as a
     * JSON string.
     */
    @Override
    public void onAdRevenuePaid(@NonNull String placement, @NonNull String adUnitId, @NonNull String adGroupName, @NonNull String networkPlacement, @NonNull String revenue, @NonNull String format, int mediationType) {
        JSONObject params = new JSONObject();

        try {
            params.put("networkPlacement", networkPlacement);
            params.put("placement", placement);
            params.put("adUnitId", adUnitId);
            // The current screen is appended to the ad group, so group "groupA" on screen "puzzle"
            // becomes "groupA.puzzle", and before any screen change it becomes "groupA.".
            params.put("adGroupName", adGroupName + "." + screen);
            params.put("revenueDetails", revenue);
            params.put("adFormat", format);
            // The mediation type is sent as a string, so 3 becomes "3".
            params.put("mediationSource", "" + mediationType);
        } catch (Exception e) {

        }
        Util.sendJSCallBack("adjustRevenueObj.calculateAndUpdateAdRevenueFromImpressionMax", params.toString());
    }

    public static void onAction(String callName) {
        AdmonMediation.Companion.getInstance().onAction(callName);
    }

    /**
     * The full JSON string goes to the mediation action handler first, then the current screen is
     * pulled from it for revenue tagging.
     */
    public static void onScreenChange(String data) {
        AdmonMediation.Companion.getInstance().onAction(data);

        try {
            JSONObject jsonObject = new JSONObject(data);

            // If currScreen is missing or the data is not valid JSON, the previous screen value is
            // kept.
            if (jsonObject.has("currScreen")) {
                screen = jsonObject.getString("currScreen");
            }
        } catch (Exception ex) {
            Log.e("WordPlanet", "Admon: Game: Error in setting game screen");
        }
    }

    public static void setAppOpenPauseScreen(String screenName) {
        AdmonMediation.Companion.getInstance().getMediation().setScreenAfterAppPause(screenName);
    }

    /**
     * Thin wrapper; both the consent methods and updateSessionInfo go through this to start ad
     * setup.
     */
    public static void initAds() {
        PSUtil.initAds();
    }

    /**
     * Every key is optional, and a missing key leaves its field unchanged; if a value has the
     * wrong type, the getter throws and the keys after it are skipped, although keys read before
     * it stay applied.
     */
    public static void updateSessionInfo(String sessionInfoJson) {

        try {
            JSONObject jsonObject = new JSONObject(sessionInfoJson);

            if (jsonObject.has("hasConsent")) {
                hasConsent = jsonObject.getBoolean("hasConsent");
            }
            if (jsonObject.has("installTimestamp")) {
                // The 0 check runs only when the key is present, so an absent key leaves
                // installTimestamp at its earlier value, which is -1 if it was never set.
                installTimestamp = jsonObject.getLong("installTimestamp");
                // A zero install timestamp falls back to the current time.
                if (installTimestamp == 0) {
                    installTimestamp = PSUtil.getCurrentTimestamp();
                }
            }
            if (jsonObject.has("purchaseTimestamp")) {
                purchaseTimestamp = jsonObject.getLong("purchaseTimestamp");
            }
            if (jsonObject.has("syncId")) {
                syncId = jsonObject.getString("syncId");
            }
            if (jsonObject.has("trackingId")) {
                trackingId = jsonObject.getString("trackingId");
            }
            if (jsonObject.has("userHashParams")) {
                userHashParams = jsonObject.getString("userHashParams");
            }

            if (jsonObject.has("videoLimit")) {
                videoLimit = jsonObject.getInt("videoLimit");
            }
            if (jsonObject.has("isSubscriber")) {
                isSubscriber = jsonObject.getBoolean("isSubscriber");
            }
            if (jsonObject.has("walletBalance")) {
                walletBalance = jsonObject.getInt("walletBalance");
            }
            if (jsonObject.has("totalIAPAmount")) {
                totalIAPAmount = jsonObject.getDouble("totalIAPAmount");
            }
            if (jsonObject.has("userPuzzleNum")) {
                AdmonMediation.Companion.getInstance().setPuzzleNum(jsonObject.getInt("userPuzzleNum"));
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
        // Runs even when parsing failed, so init is unblocked with whatever fields were read
        // before the failure.
        sessionInfoUpdated = true;
        initAds();
    }

    /**
     * adOptOut true revokes consent, false grants it; either way the decision and consent string
     * are then passed to the game, and the result is always true.
     */
    public static boolean updateConsentFromDart(boolean adOptOut, String gdprConsentString) {
        if (adOptOut) {
            AdsManager.revokeConsent();
        } else {
            AdsManager.grantConsent();
        }
        GameSpecific.updateUserChosenConsentStatusToGame(adOptOut, gdprConsentString);
        return true;
    }

    /**
     * Both setters pass straight through to the mediation singleton.
     */
    public static void updateUserIdentifier(String uid) {
        AdmonMediation.Companion.getInstance().getMediation().updateUserIdentifier(uid);
    }

    public static void setPuzzleClearThresholdStatus(boolean hasReached) {
        AdmonMediation.Companion.getInstance().setPuzzleClearThresholdStatus(hasReached);
    }

}

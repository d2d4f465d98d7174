/*
 * Static glue between MAX ad mediation and the game's script layer. Ad events and load results are
 * forwarded as named callbacks through Util.sendJSCallBack. Placement ad units are registered with
 * the rewarded, interstitial and banner mediation objects, and the class keeps banner position and
 * rewarded-playing state in static fields. Game, user and runtime settings are read with
 * exceptions turned into fixed defaults. initAdUnitMaps must run before getIndexForPlacementName
 * can return anything but -1 and before adLoadForced holds any entries.
 */
package in.mellavo;

import android.os.CountDownTimer;
import android.widget.FrameLayout;

import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationBanners;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationInterstitials;
import in.mellavo.admon.src.admonNetwork.max.model.MaxMediationRewardedVideos;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdsGameSpecific {
    /**
     * Changed only by setNewBannerPosition, and read by shouldDisplayBannerAtBottom.
     */
    public static String currentBannerPos = "BOTTOM";
    public static String previousBannerPos = "TOP";
    /**
     * Maps rewarded placement names to small indices and stays empty until initRewardedVideoMap
     * runs.
     */
    private static final HashMap<String, Integer> VIDEO_MAP = new HashMap();
    private static final boolean BANNER_IS_AT_TOP = false;
    public static final String POSITION_BOTTOM = "BOTTOM";
    public static final String POSITION_TOP = "TOP";
    public static final String EXP_RENDER_RATE_INTERSTITIAL = "psciRenderRateInterstitials";
    public static final String RUNTIME_MAX_RV2 = "psciMaxRv2";
    private static final boolean isPriceCeilingBannerFeatureEnabled = true;
    /**
     * Keyed by the placement names, with every flag set to false by initAdLoadedForced. No method
     * in this class sets a flag to true.
     */
    public static HashMap<String, Boolean> adLoadForced = new HashMap<>();
    public static String mediationType;
    private static boolean isRewardedVideoAdRunning;

    static {
        // Defaults to MAX when the class loads, and setAdMediationType later assigns the same
        // value again.
        mediationType = Mediation.AD_MEDIATION_MAX;
        isRewardedVideoAdRunning = false;
    }

    public static void afterImpression(AdUnit adUnit) {
        Util.sendJSCallBack("mediationObj.afterImpression", adUnit.getJSONObject().toString());
    }

    public static void afterView(AdUnit adUnit) {
        Util.sendJSCallBack("mediationObj.afterView", adUnit.getJSONObject().toString());
    }

    /**
     * An adType of 0 acts as a wildcard, so every registered rewarded unit is checked. Any other
     * value checks only the units whose ps ad type equals it.
     */
    public static void checkRewardedPlacementsToLoadAd(int adType) {
        for (Map.Entry<String, AdUnit> oneAdUnitMapItem : MaxMediationRewardedVideos.maxRVObj.getAdUnitsMap().entrySet()) {
            AdUnit adUnit = oneAdUnitMapItem.getValue();
            if (adType == 0 || adUnit.getPsAdType() == adType) {
                MaxMediationRewardedVideos.maxRVObj.checkAndLoad(adUnit);
            }
        }
    }

    public static void cleanGarbageBeforeAdLoad() {
        // This only requests a collection, and the runtime is free to ignore it.
        Runtime.getRuntime().gc();
    }

    public static String getAdMediationType() {
        return mediationType;
    }

    public static FrameLayout getFrameLayout() {
        return GameSpecific.getActivity().getmFrameLayout();
    }

    /**
     * Any exception from the game object is logged and reported as false.
     */
    public static boolean getGamePrivacyPolicyStatus() {
        try {
            return Game.get().getPrivacyPolicyStatus();
        } catch (Exception exc) {
            Analytics.logException(exc);
            return false;
        }
    }

    /**
     * Returns -1 for a null unit or for an unmapped name. For example, VIDEO_1 gives 0, VIDEO_2
     * gives 1 and INTERSTITIAL gives -1.
     */
    public static int getIndexForPlacementName(AdUnit adUnit) {
        if (adUnit == null) {
            return -1;
        }
        String placementName = adUnit.getName();
        HashMap<String, Integer> hashMap = VIDEO_MAP;
        if (hashMap.containsKey(placementName)) {
            String str = "mediation log: max: getIndexForPlacementName: - 1 - " + placementName + " - " + VIDEO_MAP.get(placementName);
            return VIDEO_MAP.get(placementName);
        }
        return -1;
    }

    /**
     * Falls back to the string "0" when the user lookup throws, and unlike the other getters it
     * logs nothing.
     */
    public static String getIsPayer() {
        try {
            return User.get().getIsPayer();
        } catch (Exception e) {
            return "0";
        }
    }

    public static boolean getIsRewardedVideoAdRunning() {
        return isRewardedVideoAdRunning;
    }

    public static void grantVideoReward() {
        Util.sendJSCallBack("adsObj.grantVideoReward", "");
    }

    public static void initAdLoadedForced() {
        adLoadForced.put("VIDEO_1", Boolean.FALSE);
        adLoadForced.put("VIDEO_2", Boolean.FALSE);
        adLoadForced.put("INTERSTITIAL", Boolean.FALSE);
        adLoadForced.put("RV_BACKFILL", Boolean.FALSE);
        adLoadForced.put("BANNER", Boolean.FALSE);
    }

    /**
     * Registers each placement with its mediation object and then fills the index map and the
     * forced-load flags. VIDEO_2 is registered only when the runtime value is 1, yet it still gets
     * index 1 and a flag either way. RV_BACKFILL goes to the interstitial object.
     */
    public static void initAdUnitMaps() {
        MaxMediationRewardedVideos.maxRVObj.initAdUnit(new AdUnit(0, "VIDEO_1", 3, "YOUR_MAX_VIDEO_1_AD_UNIT_ID", "w2e", "max_1", 3));
        MaxMediationInterstitials.maxITObj.initAdUnit(new AdUnit(1, "INTERSTITIAL", 1, "YOUR_MAX_INTERSTITIAL_AD_UNIT_ID", "interstitial", "max_vi", 1));
        MaxMediationInterstitials.maxITObj.initAdUnit(new AdUnit(2, "RV_BACKFILL", 1, "YOUR_MAX_RV_BACKFILL_AD_UNIT_ID", "w2e", "max_rv_backfill", 3));
        MaxMediationBanners.maxBNObj.initAdUnit(new AdUnit(3, "BANNER", 2, "YOUR_MAX_BANNER_AD_UNIT_ID", "banner", "max_banner", 2));
        // The literal equals RUNTIME_MAX_RV2.
        if (PSRuntime.getRawRuntimeInt("psciMaxRv2") == 1) {
            MaxMediationRewardedVideos.maxRVObj.initAdUnit(new AdUnit(5, "VIDEO_2", 3, "YOUR_MAX_VIDEO_2_AD_UNIT_ID", "w2e", "max_2", 3));
        }
        initRewardedVideoMap();
        initAdLoadedForced();
    }

    public static void initRewardedVideoMap() {
        VIDEO_MAP.put("VIDEO_1", 0);
        VIDEO_MAP.put("VIDEO_2", 1);
    }

    public static void interstitialAdDismiss() {
    }

    public static boolean isCMPVariantUser() {
        try {
            Game game = Game.get();
            String str = "crux: native side: inside isCMPVariantUser: " + game.getIsCmpVariantAndCmpNeeded();
            return game.getIsCmpVariantAndCmpNeeded();
        } catch (Exception exc) {
            Analytics.logException(exc);
            return false;
        }
    }

    /**
     * Returns the runtime string ampcb, or an empty string when it is absent or when reading it
     * throws.
     */
    public static String loadAdmonMaxPCBRuntime() {
        try {
            String rawRuntimeString = PSRuntime.getRawRuntimeString("ampcb");
            return rawRuntimeString != null ? rawRuntimeString : "";
        } catch (Exception exc) {
            Analytics.logException(exc);
            return "";
        }
    }

    public static void mediationDartConfigLoaded() {
        // retries the JS callback every second for up to 10 seconds until it is delivered
        new CountDownTimer(10000L, 1000L) {
            // Belongs to this one timer instance. Once a send reports delivery, later ticks return
            // at once.
            boolean taskDone = false;

            // If no tick delivered the callback, it is dropped when the countdown ends.
            @Override
            public void onFinish() {
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (this.taskDone) {
                    return;
                }
                this.taskDone = Util.sendJSCallBack("mediationObj.dartConfigLoaded", "");
            }
        }.start();
    }

    public static void rewardedVideoClosed(String str) {
        Util.sendJSCallBack("adsObj.rewardedVideoClosed", "");
    }

    public static void setAdMediationType() {
        mediationType = Mediation.AD_MEDIATION_MAX;
        String str = "mediation log: max: setting mediation type to " + mediationType;
    }

    public static void setIsRewardedVideoAdRunning(boolean isRunning) {
        isRewardedVideoAdRunning = isRunning;
    }

    /**
     * true maps to BOTTOM and false to TOP. previousBannerPos is not touched here.
     */
    public static void setNewBannerPosition(boolean shouldDisplayBannerAtBottom) {
        if (shouldDisplayBannerAtBottom) {
            currentBannerPos = POSITION_BOTTOM;
        } else {
            currentBannerPos = POSITION_TOP;
        }
    }

    public static Boolean shouldChangeBannerPosition() {
        return false;
    }

    /**
     * Returns the flag last passed to setNewBannerPosition, and true before any call.
     */
    public static boolean shouldDisplayBannerAtBottom() {
        return currentBannerPos.equals(POSITION_BOTTOM);
    }

    /**
     * Test mode is on only when the game environment is exactly "staging". A failure gives false.
     */
    public static boolean shouldEnableAPSTestMode() {
        try {
            return Game.get().getGameEnv().equals("staging");
        } catch (Exception exc) {
            Analytics.logException(exc);
            return false;
        }
    }

    /**
     * The callback is sent even when building the JSON fails. For example, a null adUnit throws
     * after success is put, so the script side receives only {"success":...}.
     */
    public static void updatePlacementLoadStatus(boolean success, AdUnit adUnit) {
        JSONObject adStatus = new JSONObject();
        try {
            adStatus.put("success", success);
            adStatus.put("adUnitName", adUnit.getName());
        } catch (Exception e) {
            Analytics.logException(e);
        }
        Util.sendJSCallBack("adsObj.updatePlacementLoadStatus", adStatus.toString());
    }

    /**
     * Fixed at false and independent of currentBannerPos.
     */
    public static boolean getIsBannerAtTop() {
        return BANNER_IS_AT_TOP;
    }

    public static boolean getIsPriceCeilingBannerFeatureEnabled() {
        return isPriceCeilingBannerFeatureEnabled;
    }

    public static boolean getShouldAdjustTrackRevenue() {
        return false;
    }
}

/*
 * Gathers fixed values for ad features: the app-open surface screen map, two UID endpoint configs,
 * network notation codes for UID tokens, screen-transition type and failure codes, phases, popup
 * variants, string keys for per-ad data, and several limits. The maps are private and reached only
 * through getters.
 */
package in.mellavo.admon.constants;

import java.util.Map;

import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

import kotlin.TuplesKt;

public final class FeatureConstants {
    @NotNull
    public static final FeatureConstants INSTANCE = new FeatureConstants();

    /**
     * Keys 0 to 4 are contiguous, so a new surface screen takes key 5. Map.get on any key outside
     * 0–4 returns null.
     */
    @NotNull
    private static final Map<Integer, String> AD_APP_OPEN_SURFACE_SCREEN_MAP = MapsKt.mapOf(
            TuplesKt.to(0, "actual_minimize"),
            TuplesKt.to(1, "payment"),
            TuplesKt.to(2, "help_center"),
            TuplesKt.to(3, "banner_click"),
            TuplesKt.to(4, "other_screens"));

    @NotNull
    public static final String IT_ADS_PERSONALISATION = "itAdsPer";

    @NotNull
    public static final String CONFIRMED_CLICK = "cc";

    /**
     * The staging and production maps hold the same three keys, url, subscriptionId and publicKey,
     * so code that reads one can read the other with the same keys.
     */
    @NotNull
    private static final Map<String, String> AD_UID_STAGING_CONFIG = MapsKt.mapOf(
            TuplesKt.to("url", "https://operator-integ.uidapi.com"),
            TuplesKt.to("subscriptionId", "UID_STAGING_SUBSCRIPTION_ID_PLACEHOLDER"),
            TuplesKt.to("publicKey", "UID_STAGING_PUBLIC_KEY_PLACEHOLDER"));

    @NotNull
    private static final Map<String, String> AD_UID_PROD_CONFIG = MapsKt.mapOf(
            TuplesKt.to("url", "https://prod.uidapi.com"),
            TuplesKt.to("subscriptionId", "UID_PROD_SUBSCRIPTION_ID_PLACEHOLDER"),
            TuplesKt.to("publicKey", "UID_PROD_PUBLIC_KEY_PLACEHOLDER"));


    /**
     * Two-letter codes that tag AppLovin, MobileFuse, InMobi and Odeeo in turn.
     */
    @NotNull
    public static final String AD_UID_APPLOVIN_NOTATION = "al";

    @NotNull
    public static final String AD_UID_MOBILEFUSE_NOTATION = "mf";

    @NotNull
    public static final String AD_UID_INMOBI_NOTATION = "im";

    @NotNull
    public static final String AD_UID_ODEEO_NOTATION = "od";


    /**
     * Transition types 0, 1 and 2 form the valid range. -1 sits outside it as the invalid marker,
     * so a check for 0 to 2 rejects it.
     */
    public static final int AD_STA_TYPE_INTO = 0;

    public static final int AD_STA_TYPE_OUT = 1;

    public static final int AD_STA_TYPE_ANY = 2;

    public static final int AD_STA_TYPE_INVALID = -1;

    @NotNull
    public static final String AD_STA_SCREEN_PUZZLE = "puzzle";

    /**
     * AD_STA_PUZZLE_TYPE_MAIN and AD_MAIN_PUZZLE both hold "main", so comparing against either
     * gives the same result.
     */
    @NotNull
    public static final String AD_STA_PUZZLE_TYPE_MAIN = "main";

    @NotNull
    public static final String AD_MAIN_PUZZLE = "main";

    @NotNull
    public static final String AD_STA_PUZZLE_GAP = "STA_PUZ_GAP";

    @NotNull
    public static final String AD_STA_SEEN = "STA_SEEN";

    /**
     * Failure codes run 0 to 10 with no gaps, so a new reason should take 11 and leave the
     * existing codes unchanged.
     */
    public static final int AD_STA_TRIGGER_FAIL_STA = 0;

    public static final int AD_STA_TRIGGER_FAIL_AO = 1;

    public static final int AD_STA_TRIGGER_FAIL_AUDIO = 2;

    public static final int AD_STA_TRIGGER_FAIL_IT = 3;

    public static final int AD_STA_TRIGGER_FAIL_RV = 4;

    public static final int AD_STA_TRIGGER_FAIL_MP = 5;

    public static final int AD_STA_TRIGGER_FAIL_PUZZLE_GAP = 6;

    public static final int AD_STA_TRIGGER_FAIL_MAX_ADS = 7;

    public static final int AD_STA_TRIGGER_FAIL_TRANSITION_THRESHOLD = 8;

    public static final int AD_STA_TRIGGER_FAIL_AD_NOT_AVAILABLE = 9;

    public static final int AD_STA_TRIGGER_FAIL_PNP_STATUS = 10;

    public static final int AD_BANNER_IMPRESSION_LIMIT = 500;

    public static final int AD_PHASE_0 = 0;

    public static final int AD_PHASE_1 = 1;

    public static final int AD_PHASE_2 = 2;

    public static final int AD_PHASE_3 = 3;

    public static final int AD_PHASE_4 = 4;

    /**
     * These two alias phase numbers: MEMORY_LOGIC equals AD_PHASE_2 and REVERT_LOGIC equals
     * AD_PHASE_1. A check against either name matches the same value.
     */
    public static final int AD_PHASE_MEMORY_LOGIC = 2;

    public static final int AD_PHASE_REVERT_LOGIC = 1;

    @NotNull
    public static final String AD_MAX_REV_LOAD_TIME = "toBeShownLoadTime";

    @NotNull
    public static final String AD_FLUTTER_MIGRATION_STATUS = "FLUTTER_MIGRATION_STATUS_v2";

    @NotNull
    public static final String RV_SOURCE_MYSTERY_BOX = "mystery_box";

    /**
     * Popup variant codes start at 1, not 0: the meter variants are 1–2 and the button variants
     * 3–4.
     */
    public static final int AD_POPUP_WITH_W2E_METER_1 = 1;

    public static final int AD_POPUP_WITH_W2E_METER_2 = 2;

    public static final int AD_POPUP_WITH_W2E_BUTTON_1 = 3;

    public static final int AD_POPUP_WITH_W2E_BUTTON_2 = 4;

    @NotNull
    public static final String AD_POPUP_TYPE_RV_AFTER_REWARD = "rvAfterReward";

    @NotNull
    public static final String AD_POPUP_DISMISS_CLOSE = "close";

    @NotNull
    public static final String AD_POPUP_DISMISS_W2E_TRIGGER = "w2e_trigger";

    public static final int AD_FULL_SCREEN_IMPS_LIMIT = 100;

    /**
     * Several key names differ from their strings; for example, AD_KEY_NETWORK_ERROR is "error"
     * and AD_KEY_LATEST_REQUEST_TIME is "freshRequestTime". The string is the actual key, so
     * renaming a constant is harmless but editing its string changes the key.
     */
    @NotNull
    public static final String AD_KEY_NETWORK = "network";

    @NotNull
    public static final String AD_KEY_NETWORK_ERROR = "error";

    @NotNull
    public static final String AD_KEY_NETWORK_PLACEMENT_ID = "networkPlacementID";

    @NotNull
    public static final String AD_KEY_REQUEST_ID = "requestId";

    @NotNull
    public static final String AD_KEY_REQUEST_REASON = "requestReason";

    @NotNull
    public static final String AD_KEY_RETRY_REQUEST_TIME = "retryRequestTime";

    @NotNull
    public static final String AD_KEY_LATEST_REQUEST_TIME = "freshRequestTime";

    @NotNull
    public static final String AD_KEY_AD_DISPLAY_TIME = "adDisplayTime";

    @NotNull
    public static final String AD_KEY_SESSION_COUNT = "sessionCount";

    @NotNull
    public static final String AD_KEY_REQUEST_TRACK_G = "requestTrackG";

    @NotNull
    public static final String AD_KEY_REQUEST_TRACK_O = "requestTrackO";

    @NotNull
    public static final String AD_KEY_LAST_LOAD_TIME = "lastLoadTime";

    @NotNull
    public static final String AD_KEY_IMPS = "imps";

    @NotNull
    public static final String AD_KEY_CLICKS = "clicks";

    @NotNull
    public static final String AD_KEY_REV_SUM = "revenue_sum";

    @NotNull
    public static final String AD_KEY_AVERAGE_CPM = "average_cpm";

    @NotNull
    public static final String AD_KEY_CURRENT_USED_CPM = "current_used_cpm";

    public static final int AD_DATA_LIMIT = 100;

    @NotNull
    public static final String AD_ADMOB_PRELOADING = "admonPreloading";

    private FeatureConstants() {
    }

    /**
     * Returns the field itself rather than a copy, so every caller shares one map object.
     */
    @NotNull
    public final Map<Integer, String> getAD_APP_OPEN_SURFACE_SCREEN_MAP() {
        return AD_APP_OPEN_SURFACE_SCREEN_MAP;
    }

    @NotNull
    public final Map<String, String> getAD_UID_STAGING_CONFIG() {
        return AD_UID_STAGING_CONFIG;
    }

    @NotNull
    public final Map<String, String> getAD_UID_PROD_CONFIG() {
        return AD_UID_PROD_CONFIG;
    }
}

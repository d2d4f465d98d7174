/*
 * Holds the integer and string keys that the ad mediation code shares. These are numeric ids for
 * mediation sources, ad types and game placements, and string codes for sources, pricing keys,
 * user types, events, destroy and request reasons, networks and screens, plus a lookup from
 * network names to short codes. Everything is static. The single INSTANCE exists only to reach the
 * four getters, which hand out the same list and map objects on every call. Several numeric groups
 * reuse the same small integers, so a bare 1 or 3 means nothing without knowing which group it
 * came from.
 */
package in.mellavo.admon.constants;

import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

import kotlin.TuplesKt;

public final class MediationConstants {

    /**
     * The only instance, since the constructor is private. The getters are instance methods, so
     * callers reach the lists and the map through this field.
     */
    @NotNull
    public static final MediationConstants INSTANCE = new MediationConstants();

    @NotNull
    public static final String AD_PROD = "prod";

    /**
     * 1 - MAX
     * 2 - ODEEO
     * 3 - POSTBID
     * 4 - LP
     * 5 - ADMOB
     * 6 - PREBID
     */

    public static final int AD_MEDIATION_SOURCE_MAX = 1;
    /**
     * ODEEO has an id but is left out of mediationSourceArray, so code that walks that list never
     * visits source 2.
     */
    public static final int AD_MEDIATION_SOURCE_ODEEO = 2;
    public static final int AD_MEDIATION_SOURCE_PB = 3;
    public static final int AD_MEDIATION_SOURCE_LP = 4;
    public static final int AD_MEDIATION_SOURCE_ADMOB = 5;
    public static final int AD_MEDIATION_SOURCE_PREBID = 6;

    /**
     * Iteration order is 1, 3, 4, 5, 6. ODEEO (2) is the only source id missing.
     */
    @NotNull
    private static final List<Integer> mediationSourceArray = CollectionsKt.listOf(AD_MEDIATION_SOURCE_MAX,
            AD_MEDIATION_SOURCE_PB,
            AD_MEDIATION_SOURCE_LP,
            AD_MEDIATION_SOURCE_ADMOB,
            AD_MEDIATION_SOURCE_PREBID);

    /**
     * 1 - Interstitial
     * 2 - banner
     * 3 - rewarded
     * 4 - App open
     * 6 - Audio
     */
    public static final int AD_TYPE_INTERSTITIAL = 1;
    /**
     * The ids jump from 4 to 6 with no 5, and audio (6) is not in adTypeArray.
     */
    public static final int AD_TYPE_BANNER = 2;
    public static final int AD_TYPE_REWARDED = 3;
    public static final int AD_TYPE_APP_OPEN = 4;
    public static final int AD_TYPE_AUDIO = 6;
    /**
     * Banner comes first, so the list order is 2, 1, 3, 4 rather than numeric order. Audio is
     * absent.
     */
    @NotNull
    private static final List<Integer> adTypeArray = CollectionsKt.listOf(AD_TYPE_BANNER,
            AD_TYPE_INTERSTITIAL,
            AD_TYPE_REWARDED,
            AD_TYPE_APP_OPEN);

    /**
     * 24 * 60 * 60 = 86400, which fits easily in an int.
     */
    public static final int AD_SECOND_IN_DAY = 24 * 60 * 60;

    /**
     * Placement ids 1 to 4 and 6 equal the ad type ids of the same format. Placements add mid
     * puzzle (5) and screen transition (7), which have no ad type id.
     */
    public static final int AD_GAME_PLACEMENT_INTERSTITIAL = 0x1;
    public static final int AD_GAME_PLACEMENT_BANNER = 0x2;
    public static final int AD_GAME_PLACEMENT_REWARDED = 0x3;
    public static final int AD_GAME_PLACEMENT_APP_OPEN = 0x4;
    public static final int AD_GAME_PLACEMENT_MID_PUZZLE = 0x5;
    public static final int AD_GAME_PLACEMENT_AUDIO = 0x6;
    public static final int AD_GAME_PLACEMENT_SCREEN_TRANSITION = 7;

    /**
     * Order is 2, 1, 3, 4, 5, 7. The audio placement (6) is not listed, so code walking this list
     * skips it.
     */
    @NotNull
    private static final List<Integer> placementArray = CollectionsKt.listOf(AD_GAME_PLACEMENT_BANNER,
            AD_GAME_PLACEMENT_INTERSTITIAL,
            AD_GAME_PLACEMENT_REWARDED,
            AD_GAME_PLACEMENT_APP_OPEN,
            AD_GAME_PLACEMENT_MID_PUZZLE,
            AD_GAME_PLACEMENT_SCREEN_TRANSITION);

    /**
     * Only these sources have display names. LP has none, and "IS" has no numeric source id above.
     * These names are upper case, while AD_MAX below is lower case "max", so a case-sensitive
     * equals between the two fails.
     */
    @NotNull
    public static final String AD_MEDIATION_SOURCE_NAME_MAX = "MAX";
    @NotNull
    public static final String AD_MEDIATION_SOURCE_NAME_ODEEO = "ODEEO";
    @NotNull
    public static final String AD_MEDIATION_SOURCE_NAME_POSTBID = "POSTBID";
    @NotNull
    public static final String AD_MEDIATION_SOURCE_NAME_ADMOB = "ADMOB";
    @NotNull
    public static final String AD_MEDIATION_SOURCE_NAME_IRONSOURCE = "IS";
    @NotNull
    public static final String AD_MEDIATION_SOURCE_NAME_PREBID = "PREBID";

    /**
     * Only MAX, POSTBID, LP and ADMOB have two-letter codes. "PB" and "AM" are the prefixes of the
     * post-bid names "PBIT0"/"PBRV0" and of the default "AMIT0"-style unit names below.
     */
    @NotNull
    public static final String AD_MEDIATION_SOURCE_CODE_MAX = "MX";
    @NotNull
    public static final String AD_MEDIATION_SOURCE_CODE_POSTBID = "PB";
    @NotNull
    public static final String AD_MEDIATION_SOURCE_CODE_LP = "LP";
    @NotNull
    public static final String AD_MEDIATION_SOURCE_CODE_ADMOB = "AM";

    /**
     * The pricing keys come in numbered pairs: ceil and floor with suffix _1, and ceil and floor
     * with suffix _2.
     */
    @NotNull
    public static final String AD_CEIL_MULTIPLIER_1 = "ceil_multiplier_1";
    @NotNull
    public static final String AD_FLOOR_MULTIPLIER_1 = "floor_multiplier_1";
    @NotNull
    public static final String AD_CEIL_MULTIPLIER_2 = "ceil_multiplier_2";
    @NotNull
    public static final String AD_FLOOR_MULTIPLIER_2 = "floor_multiplier_2";

    @NotNull
    public static final String AD_MIN_CEIL = "min_ceil";
    @NotNull
    public static final String AD_NO_CEIL = "no_ceil";
    @NotNull
    public static final String AD_MIN_FLOOR = "min_floor";
    @NotNull
    public static final String AD_MAX_FLOOR = "max_floor";
    @NotNull
    public static final String AD_NO_FLOOR = "no_floor";

    @NotNull
    public static final String AD_COUNTRY_CODE_US = "us";

    /**
     * Each _DT user type is its base code with "_dt" appended, so "pc" becomes "pc_dt". "bd" here
     * is also the exact string of AD_BIDMACHINE_NET_KEY, so a field holding either kind cannot
     * tell them apart.
     */
    @NotNull
    public static final String AD_USER_TYPE_BASE_DEFAULT = "bd";
    @NotNull
    public static final String AD_USER_TYPE_DEFAULT = "d";
    @NotNull
    public static final String AD_USER_TYPE_PRICE_CEILING = "pc";
    @NotNull
    public static final String AD_USER_TYPE_EARLY_COHORT = "ec";
    @NotNull
    public static final String AD_USER_TYPE_DEFAULT_DT = "d_dt";
    @NotNull
    public static final String AD_USER_TYPE_BASE_DEFAULT_DT = "bd_dt";
    @NotNull
    public static final String AD_USER_TYPE_PRICE_CEILING_DT = "pc_dt";
    @NotNull
    public static final String AD_USER_TYPE_EARLY_COHORT_DT = "ec_dt";

    @NotNull
    public static final String AD_EVENT_INTERSTITIAL_SHOWN = "IT";
    @NotNull
    public static final String AD_EVENT_VIDEO_SHOWN = "RV";
    @NotNull
    public static final String AD_EVENT_APP_OPEN_SHOWN = "appOpen";
    @NotNull
    public static final String AD_EVENT_MID_PUZZLE_SHOWN = "mid_puzzle";
    @NotNull
    public static final String AD_EVENT_ACTUAL_MINIMIZE = "actual_minimize";
    @NotNull
    public static final String AD_EVENT_BANNER_CLICK = "banner_click";

    /**
     * "LOST_FROM_POSTBID" is the same string as PostBidConstants.DESTROY_REASON_LOST_FROM_POSTBID,
     * so an equals check against either constant matches both.
     */
    @NotNull
    public static final String AD_DESTROY_REASON_RV_THRESHOLD = "RV_THRESHOLD_HIGHER";
    @NotNull
    public static final String AD_DESTROY_REASON_IT_THRESHOLD = "IT_THRESHOLD_HIGHER";
    @NotNull
    public static final String AD_DESTROY_REASON_DE_INIT = "deInitializeAdUnit";
    @NotNull
    public static final String AD_DESTROY_REASON_NOT_SHOWN_TIMER = "NOT_SHOWN_TIMER";
    @NotNull
    public static final String AD_DESTROY_REASON_LOST_FROM_POSTBID = "LOST_FROM_POSTBID";
    @NotNull
    public static final String AD_DESTROY_REASON_RELOAD_SWITCH = "RELOAD_SWITCH";
    @NotNull
    public static final String AD_DESTROY_REASON_DEFAULT_DESTROY = "ADMOB_DEFAULT_DESTROY";

    /**
     * "view_or_not_highest" starts with "view", the value of AD_REQUEST_REASON_AD_VIEWED. A prefix
     * test on "view" therefore matches this reason and "view_failed" too, while only equals tells
     * them apart.
     */
    @NotNull
    public static final String AD_REQUEST_REASON_VIEW_NOT_HIGHEST = "view_or_not_highest";
    @NotNull
    public static final String AD_REQUEST_REASON_AD_VIEWED = "view";
    @NotNull
    public static final String AD_REQUEST_REASON_DISPLAY_FAILED = "view_failed";
    @NotNull
    public static final String AD_REQUEST_REASON_LOADED_NOT_SHOWN = "loaded_not_shown_request";
    @NotNull
    public static final String AD_REQUEST_REASON_RELOAD_REQUEST = "reload_request";
    @NotNull
    public static final String AD_REQUEST_REASON_INITIAL_REQUEST = "initial_request";
    @NotNull
    public static final String AD_REQUEST_REASON_RETRY = "retry_request";
    @NotNull
    public static final String AD_REQUEST_REASON_FORCED_RETRY = "force_retry_request";
    @NotNull
    public static final String AD_REQUEST_REASON_FLOOR_DECREASE = "floor_decrease";

    /**
     * Each default unit name joins the ADMOB code "AM", a two-letter type ("IT", "BN", "RV") and
     * the index 0.
     */
    @NotNull
    public static final String AD_DEFAULT_INTER_AD_UNIT_NAME = "AMIT0";
    @NotNull
    public static final String AD_DEFAULT_BANNER_AD_UNIT_NAME = "AMBN0";
    @NotNull
    public static final String AD_DEFAULT_REWARDED_AD_UNIT_NAME = "AMRV0";

    @NotNull
    public static final String AD_NETWORK_APPLOVIN = "applovin";
    @NotNull
    public static final String AD_NETWORK_INMOBI = "inmobi";
    @NotNull
    public static final String AD_NETWORK_BIDMACHINE = "bidmachine";
    @NotNull
    public static final String AD_NETWORK_VUNGLE = "vungle";

    /**
     * These short keys differ from the abbreviations in NETWORK_NAMES_ABBREVIATIONS. AppLovin is
     * "ap" here but "apl" there, InMobi is "im" versus "inm", and BidMachine is "bd" versus "bid",
     * so the two schemes are not interchangeable.
     */
    @NotNull
    public static final String AD_APPLOVIN_NET_KEY = "ap";
    @NotNull
    public static final String AD_INMOBI_NET_KEY = "im";
    @NotNull
    public static final String AD_BIDMACHINE_NET_KEY = "bd";

    @NotNull
    public static final String AD_VIDEO_2 = "VIDEO_2";
    @NotNull
    public static final String AD_VIDEO_1 = "VIDEO_1";
    @NotNull
    public static final String AD_RV_BACKFILL = "RV_BACKFILL";
    @NotNull
    public static final String AD_MID_INTERSTITIAL = "MID_INTERSTITIAL";
    @NotNull
    public static final String AD_BANNER = "BANNER";
    @NotNull
    public static final String AD_REWARDED = "REWARDED";
    @NotNull
    public static final String AD_INTERSTITIAL = "INTERSTITIAL";
    @NotNull
    public static final String AD_APP_OPEN = "APP_OPEN";

    @NotNull
    public static final String AD_SCREEN_OTHER = "other_screens";
    @NotNull
    public static final String AD_SCREEN_PAYMENT = "payment";
    @NotNull
    public static final String AD_SCREEN_HELP_CENTER = "help_center";

    @NotNull
    public static final String AD_MAX = "max";

    @NotNull
    public static final String AD_STAGING = "staging";

    /**
     * Maps lower-case network names without spaces to short codes. Several aliases share one code:
     * "dtexchange" and "fyber" both give "fyb", and "admob" and "googleadmob" both give "adm", so
     * the values are not unique and cannot be reversed into one name. "odeeo" maps to itself.
     * Lookups are case-sensitive, so "AppLovin" finds nothing, and an unknown name yields null
     * from get.
     */
    @NotNull
    private static final Map<String, String> NETWORK_NAMES_ABBREVIATIONS = MapsKt.mapOf(TuplesKt.to("amazonadmarketplace", "aps"), TuplesKt.to("aps", "aps"),
            TuplesKt.to("dtexchange", "fyb"), TuplesKt.to("fyber", "fyb"),
            TuplesKt.to("liftoffmonetize", "vun"), TuplesKt.to("vungle", "vun"),
            TuplesKt.to("admanager", "adx"), TuplesKt.to("googleadmanager", "adx"),
            TuplesKt.to("admob", "adm"),
            TuplesKt.to("applovin", "apl"), TuplesKt.to("applovindirectsold", "apl"), TuplesKt.to("applovinexchange", "apl"),
            TuplesKt.to("bidmachine", "bid"),
            TuplesKt.to("chartboost", "cbt"),
            TuplesKt.to("facebook", "fan"),
            TuplesKt.to("googleadmob", "adm"),
            TuplesKt.to("hyprmx", "hyp"),
            TuplesKt.to("inmobi", "inm"), TuplesKt.to("inmobicustomnetwork", "inm"),
            TuplesKt.to("ironsource", "irn"),
            TuplesKt.to("mintegral", "min"),
            TuplesKt.to("mobilefuse", "mob"),
            TuplesKt.to("moloco", "mol"),
            TuplesKt.to("odeeo", "odeeo"),
            TuplesKt.to("unityads", "uni"),
            TuplesKt.to("verve", "pub"), TuplesKt.to("smaato", "sma"),
            TuplesKt.to("evtavio", "amb"),
            TuplesKt.to("pangle", "pan"),
            TuplesKt.to("bigo", "big"),
            TuplesKt.to("ogury", "ogu"),
            TuplesKt.to("tapjoy", "tap"));

    /**
     * Private, so INSTANCE stays the only object of this class.
     */
    private MediationConstants() {}

    /**
     * Returns the static list itself rather than a copy, so every caller shares the same object.
     * The other getters below behave the same way.
     */
    @NotNull
    public final List<Integer> getPlacementArray() {
        return placementArray;
    }

    @NotNull
    public final Map<String, String> getNETWORK_NAMES_ABBREVIATIONS() {
        return NETWORK_NAMES_ABBREVIATIONS;
    }

    @NotNull
    public final List<Integer> getAdTypeArray() {
        return adTypeArray;
    }

    @NotNull
    public final List<Integer> getMediationSourceArray() {
        return mediationSourceArray;
    }
}

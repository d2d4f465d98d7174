/*
 * Declares the string keys, limits and separator characters for ad tracking, plus two tables that
 * assign a rank to each reason an app-open ad or an audio ad is held back. Every member except the
 * two maps is a compile-time constant that needs no initialization. The maps are filled once, by
 * the static initializer, when the class loads, and are read only through getters on the singleton
 * INSTANCE. Event keys are snake_case, and feature names are PascalCase.
 */
package in.mellavo.admon.constants;

import java.util.Map;

import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

/**
 * Final class with a private constructor and a public INSTANCE, so exactly one object exists.
 * Every String and int constant here has a literal initializer, so Java inlines its value into
 * each class that uses it. After changing a value, those classes must be recompiled as well, or
 * they keep the old text.
 */
public final class TrackConstants {
   @NotNull
public static final String AD_TRACK_AMPRELOAD = "ad_tracking_ampreload";

   @NotNull
public static final String AD_TRACK_AUDIO = "audio";

   /**
    * The value "audio_ad_cooldown" is also written as a literal in the audio priority table, at
    * rank 4.
    */
   @NotNull
public static final String AD_TRACK_AUDIO_AD_COOLDOWN = "audio_ad_cooldown";

   @NotNull
public static final String AD_TRACK_BANNER = "banner";

   @NotNull
public static final String AD_TRACK_MULTIPLE_BANNERS = "multiple_banners";

   /**
    * The value "it_ad_cooldown" appears as a literal in both priority tables: rank 3 for app open
    * and rank 4 for audio.
    */
   @NotNull
public static final String AD_TRACK_IT_AD_COOLDOWN = "it_ad_cooldown";

   @NotNull
public static final String AD_TRACK_W2E = "w2e";

   /**
    * Like it_ad_cooldown, "w2e_ad_cooldown" is ranked in both tables (3 for app open, 4 for
    * audio).
    */
   @NotNull
public static final String AD_TRACK_W2E_AD_COOLDOWN = "w2e_ad_cooldown";

   @NotNull
public static final String AD_TRACK_W2E_INIT = "w2e_init";

   @NotNull
public static final String AD_TRACK_AD_EXCEED_NOT_SHOWN = "ad_exceed_not_shown";

   /**
    * Paired with AIRPLANE_MODE_ON below; the two values differ only in the on/off suffix.
    */
   @NotNull
public static final String AD_TRACK_AIRPLANE_MODE_OFF = "airplane_mode_off";

   @NotNull
public static final String AD_TRACK_AIRPLANE_MODE_ON = "airplane_mode_on";

   @NotNull
public static final String AD_TRACK_SCREEN_TRANSITION = "screen_transition";

   /**
    * Plain int limits, inlined into callers like the strings; the one-shot limit of 500 is five
    * times the cache size of 100.
    */
   public static final int MAX_TRACKING_ONE_SHOT = 500;
   public static final int MAX_TRACKING_CACHE_SIZE = 100;
   @NotNull
   public static final String TRACKING_DATA_FILE = "tracking_data.bin";
   /**
    * None of the keys in this class contains "^" or ":", so neither separator can occur inside one
    * of them. Keep it that way when adding keys, and keep the two separators different from each
    * other.
    */
   @NotNull
   public static final String TRACKING_SEPARATOR = "^";
   @NotNull
   public static final String TRACK_FIELD_SEPARATOR = ":";
   @NotNull
public static final String AD_TRACK_INIT_START = "init_start";
   /**
    * These are the same texts that String.valueOf(true) and String.valueOf(false) produce.
    */
   @NotNull
public static final String AD_TRACK_TRUE = "true";
   @NotNull
public static final String AD_TRACK_FALSE = "false";
   /**
    * Config lifecycle keys (opted, saved, loaded); download-related keys are defined further down
    * as config_downloaded and config_download_attempt.
    */
   @NotNull
public static final String AD_TRACK_CONFIG_OPTED = "config_opted";
   @NotNull
public static final String AD_TRACK_CONFIG_SAVED = "config_saved";
   @NotNull
public static final String AD_TRACK_CONFIG_LOADED = "config_loaded";
   @NotNull
public static final String AD_TRACK_CALENDAR_DAY = "calendar_day";
   @NotNull
public static final String AD_TRACK_DAU_DAYS = "dau_days";
   @NotNull
public static final String AD_TRACK_CONSENT = "consent";
   @NotNull
public static final String AD_TRACK_CONSENT_SDK = "consent_sdk";
   @NotNull
public static final String AD_TRACK_CODE_INIT_CALLBACK = "code_init_callback";
   @NotNull
public static final String AD_TRACK_GENERATE_IDENTITY = "generate_identity";
   @NotNull
public static final String AD_TRACK_GRANT = "grant";
   @NotNull
public static final String AD_TRACK_GRANT_APPROVED = "grant_approved";
   @NotNull
public static final String AD_TRACK_REVOKE = "revoke";
   @NotNull
public static final String AD_TRACK_DT_FLAG = "dt_flag";
   @NotNull
public static final String AD_TRACK_UID = "uid";
   @NotNull
public static final String AD_TRACK_COUNTRY_ELIGIBILITY = "country_eligibility";
   @NotNull
public static final String AD_TRACK_FEATURE_RUNTIME = "feature_runtime";
   @NotNull
public static final String AD_TRACK_FEATURE_ELIGIBILITY = "feature_eligibility";
   @NotNull
public static final String AD_TRACK_BANNER_INIT = "banner_init";
   @NotNull
public static final String AD_TRACK_IMPS_ELIGIBILITY = "imps_eligibility";
   @NotNull
public static final String AD_TRACK_INTERSTITIAL = "interstitial";
   @NotNull
public static final String AD_TRACK_INTERSTITIAL_INIT = "interstitial_init";
   @NotNull
public static final String AD_TRACK_INIT_REQUEST = "init_request";
   @NotNull
public static final String AD_TRACK_INIT_CALLBACK = "init_callback";
   @NotNull
public static final String AD_TRACK_AD_TRIGGER = "ad_trigger";
   @NotNull
public static final String AD_TRACK_AD_TRIGGER_DETAILED = "ad_trigger_detailed";
   @NotNull
public static final String AD_TRACK_AD_NOT_LOADED = "ad_not_loaded";
   /**
    * The value "ad_not_available" has the highest audio rank, 7, and is absent from the app-open
    * table. Compare AD_TRACK_NOT_AVAILABLE further down, whose value has no ad_ prefix.
    */
   @NotNull
public static final String AD_TRACK_AD_NOT_AVAILABLE = "ad_not_available";
   @NotNull
public static final String AD_TRACK_MID_INTERSTITIAL = "mid_interstitial";
   /**
    * Rank 1 in the app-open table; "min_session" just below is rank 0 there.
    */
   @NotNull
public static final String AD_TRACK_FREQUENCY_GAP = "frequency_gap";
   @NotNull
public static final String AD_TRACK_MIN_SESSION = "min_session";
   @NotNull
public static final String AD_TRACK_SESSION_START = "session_start";
   @NotNull
public static final String AD_TRACK_HARD_LAUNCH = "hard_launch";
   @NotNull
public static final String AD_TRACK_PUZZLE_NUM = "puzzle_num";
   @NotNull
public static final String AD_TRACK_PAYER_FLAG = "payer_flag";
   @NotNull
public static final String AD_TRACK_SOUND_TRACKING = "sound_tracking";
   /**
    * Rank 2 in the app-open table. Distinct from "puzzle_gap_limit", which is ranked 3 in the
    * audio table.
    */
   @NotNull
public static final String AD_TRACK_PUZZLE_GAP = "puzzle_gap";
   @NotNull
public static final String AD_TRACK_REQUEST = "request";
   @NotNull
public static final String AD_TRACK_FAIL = "fail";
   @NotNull
public static final String AD_TRACK_LOAD = "load";
   @NotNull
public static final String AD_TRACK_AD_SHOWN = "ad_shown";
   @NotNull
public static final String AD_TRACK_SUCCESS = "success";
   @NotNull
public static final String AD_TRACK_GAME_VIEW_REQUEST = "game_view_request";
   @NotNull
public static final String AD_TRACK_PRELOAD_REQUEST_START = "preload_request_start";
   @NotNull
public static final String AD_TRACK_REQUEST_START = "request_start";
    @NotNull
    public static final String AD_TRACK_VIEW_REQUEST = "view_request";
   @NotNull
public static final String AD_TRACK_EXCEPTION = "exception";
   @NotNull
public static final String AD_TRACK_RUNTIME_VARIANT = "runtime_variant";
   @NotNull
public static final String AD_TRACK_RUNTIME_INVALID = "runtime_invalid";
   /**
    * The only action key here without the AD_TRACK_ prefix; its value is simply "sync".
    */
   @NotNull
public static final String SYNC_ACTION = "sync";
   @NotNull
public static final String AD_TRACK_AD_UNIT_INIT = "ad_unit_init";
   @NotNull
public static final String AD_TRACK_ALT_ADUNIT_INIT = "alt_adunit_init";
   /**
    * The name says COMPLETE but the value is "video_completed"; AD_TRACK_COMPLETED further down
    * holds the different value "completed".
    */
   @NotNull
public static final String AD_TRACK_VIDEO_COMPLETE = "video_completed";
   @NotNull
public static final String AD_TRACK_CONFIG_DOWNLOADED = "config_downloaded";
   @NotNull
public static final String AD_TRACK_CONFIG_DOWNLOAD_ATTEMPT = "config_download_attempt";
   @NotNull
public static final String AD_TRACK_RETRY = "retry";
   @NotNull
public static final String AD_TRACK_PLACEMENT_TYPE_INFO = "placement_type_info";
   /**
    * Feature names use PascalCase values, unlike the snake_case event keys. "SelectiveInit" here
    * and "selective_init" further down are therefore two distinct strings.
    */
   @NotNull
public static final String AD_TRACK_FEATURE_DT_BUILD = "DTBuild";
   @NotNull
public static final String AD_TRACK_FEATURE_EARLY_COHORT = "EarlyCohort";
   @NotNull
public static final String AD_TRACK_FEATURE_SELECTIVE_INIT = "SelectiveInit";
   @NotNull
public static final String AD_TRACK_FEATURE_UID_INTEGRATION = "UIDIntegration";
   @NotNull
public static final String TRACK_SERVER_REST = "https://track.gamestudio.example/tracking/rest";
   @NotNull
public static final String TRACK_CONTROLLER = "track";
   public static final int TRACK_SYNC_INTERVAL = 180;
   public static final int TRACK_MOD_VAL = 10000000;
   @NotNull
public static final String AD_TRACK_NORMAL_INIT = "normal_init";
    @NotNull
    public static final String AD_TRACK_DEBUG = "debug";

    @NotNull
    public static final String AD_TRACK_ERROR = "error";
   @NotNull
public static final String AD_TRACK_FEATURE_REDUCED_REWARDED_VIDEO = "ReducedRewardedVideo";
   @NotNull
public static final String AD_TRACK_FEATURE_RV_CACHING = "RVCaching";
   @NotNull
public static final String AD_TRACK_FEATURE_RV_AFTER_REWARD = "RVAfterReward";
   @NotNull
public static final String AD_TRACK_FEATURE_LIMITED_AD_TYPES_INIT = "LimitedAdTypesInit";
   @NotNull
public static final String AD_TRACK_MAX_ILRD = "max_ilrd";
   @NotNull
public static final String AD_TRACK_ADMOB_ILRD = "admob_ilrd";
   @NotNull
public static final String AD_TRACK_AUDIO_ILRD = "audio_ilrd";
   @NotNull
public static final String AD_TRACK_POSTBID_ILRD = "postbid_ilrd";
   /**
    * Several failure keys look alike but are separate values: "fail", "failed", "request_fail",
    * "request_failed", "load_fail", "view_fail". Matching on one does not match another.
    */
   @NotNull
public static final String AD_TRACK_REQUEST_FAILED = "request_failed";
   @NotNull
public static final String AD_TRACK_NO_AD = "no_ad";
   @NotNull
public static final String AD_TRACK_BN_UNCLICKABLE = "bn_unclickable";
   @NotNull
public static final String AD_TRACK_APP_OPEN = "app_open";
   @NotNull
public static final String AD_TRACK_APP_OPEN_INIT = "app_open_init";
   @NotNull
public static final String AD_TRACK_APP_OPEN_TRIGGER = "app_open_trigger";
   @NotNull
public static final String AD_TRACK_APP_RESUME = "app_resume";
   @NotNull
public static final String AD_TRACK_APP_MINIMIZE = "app_minimize";
   @NotNull
public static final String AD_TRACK_AFTER_LOAD_MULTIPLIER = "after_load_multiplier";
   @NotNull
public static final String AD_TRACK_SESSION_START_MULTIPLIER = "session_start_multiplier";
   /**
    * The name says APP_LAUNCH_COOLDOWN but the value is "launch_cooldown_time"; that value is the
    * literal ranked 3 in the app-open table.
    */
   @NotNull
public static final String AD_TRACK_APP_LAUNCH_COOLDOWN = "launch_cooldown_time";
   @NotNull
public static final String AD_TRACK_ODEEO = "odeeo";
   @NotNull
public static final String AD_TRACK_AD_TRACKING_MAX = "ad_tracking_max";
   @NotNull
public static final String AD_TRACK_AD_TRACKING_AUDIO = "ad_tracking_audio";
   @NotNull
public static final String AD_TRACK_AD_TRACKING_CREATIVE = "ad_tracking_creative";
   @NotNull
public static final String AD_TRACK_AD_TRACKING_ID = "ad_tracking_id";
   /**
    * The value is camelCase, unlike both the snake_case event keys and the PascalCase feature
    * names.
    */
   @NotNull
public static final String AD_TRACK_MULTI_MED_IT_CACHING = "multiMediationItCaching";
   @NotNull
public static final String AD_TRACK_FEATURE_FORCE_CLOSE = "ForceClose";
   @NotNull
public static final String AD_TRACK_GAME_RETURN = "game_return";
   @NotNull
public static final String AD_TRACK_GAME_SHOW = "game_show";
   @NotNull
public static final String AD_TRACK_FEATURE_RV_PAYER_COOLDOWN = "RVPayerCoolDown";
   @NotNull
public static final String AD_TRACK_ADMON_PAYER_RV_COOLDOWN = "admon_payer_RV_cooldown";
   @NotNull
public static final String AD_TRACK_MEMORY = "memory";
   @NotNull
public static final String AD_TRACK_PRICE_CEILING_SET = "price_ceiling_set";
   @NotNull
public static final String AD_TRACK_PCF_SET = "pcf_set";
   @NotNull
public static final String AD_TRACK_FEATURE_MEMORY_TRACKING = "MemoryTracking";
   @NotNull
public static final String AD_TRACK_MEMORY_TRACKING = "memory_tracking";
   @NotNull
public static final String AD_TRACK_FEATURE_AUDIO_AD = "AudioAd";
   @NotNull
public static final String AD_TRACK_USER_EMAIL = "user_email";
   /**
    * "sound_not_on", "grid_cell_overlap" and "pnp_status" are ranked 1, 2 and 0 in the audio
    * table.
    */
   @NotNull
public static final String AD_TRACK_SOUND_NOT_ON = "sound_not_on";
   @NotNull
public static final String AD_TRACK_GRID_CELL_OVERLAP = "grid_cell_overlap";
   @NotNull
public static final String AD_TRACK_PNP_STATUS = "pnp_status";
   /**
    * The value uses the plural "audio_ads_seen_limit", which differs from the constant's name; the
    * audio table ranks that exact string at 6.
    */
   @NotNull
public static final String AD_TRACK_AUDIO_AD_SEEN_LIMIT = "audio_ads_seen_limit";
   @NotNull
   public static final String AD_TRACK_AVAILABLE = "available";
    @NotNull
    public static final String AD_TRACK_EVTAVIO = "evtavio";
   @NotNull
public static final String AD_TRACK_RV_IN_IT_ELIGIBILITY = "rv_in_it_eligibility";
   /**
    * Ranked 4 in the audio table, tied with the three cooldown keys.
    */
   @NotNull
public static final String AD_TRACK_PUZZLE_OPEN_COOLDOWN = "puzzle_open_cooldown";
   @NotNull
public static final String AD_TRACK_PUZZLE_CLEAR = "puzzle_clear";
   @NotNull
public static final String AD_TRACK_VIEW_CPM = "view_cpm";
   @NotNull
public static final String AD_TRACK_SHOW_AUDIO_CPM = "show_audio_cpm";
   @NotNull
public static final String AD_TRACK_VIEW_CACHING_CPM = "view_caching_cpm";
   @NotNull
public static final String AD_TRACK_FEATURE_IT_CACHING_V3 = "ITCachingV3";
   @NotNull
public static final String AD_TRACK_VIEW_FAIL = "view_fail";
   @NotNull
public static final String AD_TRACK_CLICK = "click";
   @NotNull
public static final String AD_TRACK_VIEW_ERROR = "view_error";
   @NotNull
public static final String AD_TRACK_CLOSE = "close";
   @NotNull
public static final String AD_TRACK_FIREBASE_VALIDATION = "firebase_validation";
   @NotNull
public static final String AD_TRACK_MEDIATION_INTEGRATION = "mediation_integration";
   @NotNull
public static final String AD_TRACK_MEDIATION_INIT = "mediation_init";
   @NotNull
public static final String AD_TRACK_MEDIATION_ADUNITS = "mediation_adunits";
   @NotNull
public static final String AD_TRACK_ADVERTISING_TOKEN = "advertising_token";
   @NotNull
public static final String AD_TRACK_AD_SWITCH = "ad_switch";
   @NotNull
public static final String AD_TRACK_PHASE_CHANGE = "phase_change";
   @NotNull
public static final String AD_TRACK_DESTROY = "destroy";
   /**
    * The name says CONFIRM_CLICK but the value is "confirmed_click".
    */
   @NotNull
public static final String AD_TRACK_CONFIRM_CLICK = "confirmed_click";
   @NotNull
public static final String AD_TRACK_HEALTH = "health";
   @NotNull
public static final String AD_TRACK_MUTE = "mute";
   @NotNull
public static final String AD_TRACK_SHOW = "show";
   @NotNull
public static final String AD_TRACK_COMPLETED = "completed";
   @NotNull
public static final String AD_TRACK_SKIPPED = "skipped";
   @NotNull
public static final String AD_TRACK_REQUEST_FAIL = "request_fail";
   @NotNull
public static final String AD_TRACK_LOAD_FAIL = "load_fail";
   @NotNull
public static final String AD_TRACK_RESUME = "resume";
   /**
    * Revert-related keys: "reverted", "phase_reverted_change" and "default_reverted" are separate
    * values, next to "phase_change" and "default_phase".
    */
   @NotNull
public static final String AD_TRACK_REVERTED = "reverted";
   @NotNull
public static final String AD_TRACK_PHASE_REVERTED_CHANGE = "phase_reverted_change";
   @NotNull
public static final String AD_TRACK_DEFAULT_REVERTED = "default_reverted";
   @NotNull
public static final String AD_TRACK_MULTIPLE_INTERSTITIALS = "multiple_interstitials";
   @NotNull
public static final String AD_TRACK_MAX_MEDIATION = "max_mediation";
   @NotNull
public static final String AD_TRACK_DEFAULT_PHASE = "default_phase";
   @NotNull
public static final String AD_TRACK_HISTORIC_DATA_TRACKING = "historic_data_tracking";
   @NotNull
public static final String AD_TRACK_HISTORIC_PLACEMENT_TRACKING = "historic_placement_tracking";
   @NotNull
public static final String AD_TRACK_HISTORIC_DEBUG = "historic_debug";
   @NotNull
public static final String AD_TRACK_DATA_ABSENT = "data_absent";
   @NotNull
public static final String AD_TRACK_FRESH = "fresh";
   @NotNull
public static final String AD_TRACK_RESET = "reset";
   @NotNull
public static final String AD_TRACK_HIDDEN = "hidden";
   @NotNull
public static final String AD_TRACK_VIEW = "view";
   @NotNull
public static final String AD_TRACK_AD_FORCE_CLOSE = "ad_force_close";
   @NotNull
public static final String AD_TRACK_AD_DESTROY = "ad_destroy";
   @NotNull
public static final String AD_TRACK_AD_CRASHES_BOUNCE = "ad_crashes_bounce";
   @NotNull
public static final String AD_TRACK_AD_NOT_HIGHEST = "ad_not_highest";
   @NotNull
public static final String AD_TRACK_NOT_AVAILABLE = "not_available";
   @NotNull
public static final String AD_TRACK_FAILED = "failed";
   @NotNull
public static final String AD_TRACK_PAUSE = "pause";
   @NotNull
public static final String AD_TRACK_NORMAL = "normal";
   @NotNull
public static final String AD_TRACK_END = "end";
   @NotNull
public static final String AD_TRACK_START = "start";
   @NotNull
public static final String AD_TRACK_LAUNCH_SWITCH = "launch_switch";
   @NotNull
public static final String AD_TRACK_SOFT_LAUNCH = "soft_launch";
   /**
    * "puzzle_left_words" is ranked 5 and "puzzle_gap_limit" is ranked 3 in the audio table.
    */
   @NotNull
public static final String AD_TRACK_PUZZLE_LEFT_WORDS = "puzzle_left_words";
   @NotNull
public static final String AD_TRACK_PUZZLE_GAP_LIMIT = "puzzle_gap_limit";
   @NotNull
public static final String AD_TRACK_STOPPED = "stopped";
   @NotNull
public static final String AD_TRACK_SELECTIVE_DE_INIT = "selective_de_init";
   @NotNull
public static final String AD_TRACK_FLOW_LOGIC = "flow_logic";
   @NotNull
public static final String AD_TRACK_REQUEST_TIMEOUT = "request_timeout";
   @NotNull
public static final String AD_TRACK_SELECTIVE_INIT = "selective_init";
   /**
    * The values are abbreviated to "fm1" and "fm2" and do not spell out the constant names.
    */
   @NotNull
public static final String AD_TRACK_FLOOR_MULTIPLIER_1 = "fm1";
   @NotNull
public static final String AD_TRACK_FLOOR_MULTIPLIER_2 = "fm2";
   /**
    * Lacks the AD_TRACK_ prefix that the other ad_tracking_ keys carry, although its value follows
    * the same pattern.
    */
   @NotNull
public static final String AD_TRACKING_PB = "ad_tracking_pb";
   @NotNull
public static final String AD_TRACK_LOGO_POSITION = "logo_position";
   @NotNull
public static final String AD_TRACK_FEATURE_AD_SURFACING = "AdSurfacing";
   @NotNull
public static final String AD_TRACK_FEATURE_AUDIO_MEDIATED_LAYER = "AudioMediatedLayer";
   @NotNull
public static final String AD_TRACK_INIT_STATUS = "init_status";
   @NotNull
public static final String AD_TRACK_LOAD_STATUS = "load_status";
   @NotNull
public static final String AD_TRACK_AD_TRACKING_ADMON = "ad_tracking_admon";
   @NotNull
public static final String AD_TRACK_USER_OPT_OUT = "user_opt_out";
   @NotNull
public static final String AD_TRACK_AD_UNIT_INITIALIZE = "ad_unit_initialize";
   /**
    * The value "MultipleBanner" is singular, while the event key AD_TRACK_MULTIPLE_BANNERS is
    * "multiple_banners".
    */
   @NotNull
public static final String AD_TRACK_FEATURE_MULTIPLE_BANNERS = "MultipleBanner";
   @NotNull
public static final String AD_TRACK_FEATURE_APP_OPEN = "AppOpen";
   @NotNull
public static final String AD_TRACK_FEATURE_PRICE_CEILING_BANNER = "PriceCeilingBanner";
   /**
    * Static fields are initialized in textual order, so INSTANCE is built before the static block
    * fills the maps. The empty constructor reads neither map, which makes this order harmless. A
    * constructor that did read them would see null.
    */
   @NotNull
   public static final TrackConstants INSTANCE = new TrackConstants();
   /**
    * Private, and reached only through INSTANCE's getters; both tables map a reason key to an
    * integer rank.
    */
   @NotNull
   private static final Map<String, Integer> AD_APP_OPEN_TRACKING_PRIORITY;
    @NotNull
    private static final Map<String, Integer> AD_AUDIO_AD_TRACKING_PRIORITY;

   static {
      // Boxed priority values are shared between the entries of both maps
      Map appOpenPriority = MapsKt.createMapBuilder();
      Integer priority0 = 0;
      // The table keys are string literals, not references to the constants above. If a constant's
      // value changes, the matching key here must be edited by hand too, or lookups with the new
      // value stop finding a rank.
      appOpenPriority.put("min_session", priority0);
      Integer priority1 = 1;
      appOpenPriority.put("frequency_gap", priority1);
      Integer priority2 = 2;
      appOpenPriority.put("puzzle_gap", priority2);
      Integer priority3 = 3;
      appOpenPriority.put("it_ad_cooldown", priority3);
      // Three keys share rank 3, so comparing by rank treats it_ad_cooldown, w2e_ad_cooldown and
      // launch_cooldown_time as equal.
      appOpenPriority.put("w2e_ad_cooldown", priority3);
      appOpenPriority.put("launch_cooldown_time", priority3);
      // The table holds only the six keys put above. Under the Map contract, get() on any other
      // key returns null. For example, get("ad_not_available") returns null here, because that key
      // is ranked only in the audio table.
      AD_APP_OPEN_TRACKING_PRIORITY = MapsKt.build(appOpenPriority);
      Map audioAdPriority = MapsKt.createMapBuilder();
      // Reuses the boxed ranks 0 to 3 created for the app-open table; the audio table then adds
      // higher ranks up to 7.
      audioAdPriority.put("pnp_status", priority0);
      audioAdPriority.put("sound_not_on", priority1);
      audioAdPriority.put("grid_cell_overlap", priority2);
      audioAdPriority.put("puzzle_gap_limit", priority3);
      Integer priority4 = 4;
      // Four keys tie at rank 4: audio_ad_cooldown, it_ad_cooldown, w2e_ad_cooldown and
      // puzzle_open_cooldown.
      audioAdPriority.put("audio_ad_cooldown", priority4);
      audioAdPriority.put("it_ad_cooldown", priority4);
      audioAdPriority.put("w2e_ad_cooldown", priority4);
      audioAdPriority.put("puzzle_open_cooldown", priority4);
      // Each of the ranks 5, 6 and 7 is used once, so the int literal is autoboxed directly
      // instead of through a shared local.
      audioAdPriority.put("puzzle_left_words", 5);
      audioAdPriority.put("audio_ads_seen_limit", 6);
      audioAdPriority.put("ad_not_available", 7);
      // Eleven entries with ranks 0 to 7. As with the app-open table, a key not put here maps to
      // null, e.g. "min_session" or "frequency_gap".
      AD_AUDIO_AD_TRACKING_PRIORITY = MapsKt.build(audioAdPriority);
   }

   /**
    * Private, so no object other than INSTANCE can be created.
    */
   private TrackConstants() {}

   /**
    * Instance getter over a static field, so every call through INSTANCE returns the same map
    * object.
    */
   @NotNull
   public final Map<String, Integer> getAD_APP_OPEN_TRACKING_PRIORITY() {
      return AD_APP_OPEN_TRACKING_PRIORITY;
   }

    @NotNull
    public final Map<String, Integer> getAD_AUDIO_AD_TRACKING_PRIORITY() {
        return AD_AUDIO_AD_TRACKING_PRIORITY;
    }
}

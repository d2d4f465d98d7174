/*
 * Collects fixed string keys, two base addresses and one numeric interval as public compile-time
 * constants that the rest of AdMon refers to by name. The class has no behaviour. A private
 * constructor and one eagerly created INSTANCE mean no other object of it is made, and every field
 * is static, so it can be read without that instance. Each String field is a static final literal,
 * so the Java compiler copies its value into every class that reads it, and a changed value takes
 * effect only in classes compiled again afterwards.
 */
package in.mellavo.admon.constants;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the common constants to be used in AdMon
 */
public final class RuntimeConstants {

    /**
     * Created once when the class is first initialised. It holds no state, and the static fields
     * below read the same with or without it.
     */
    public static final @NotNull RuntimeConstants INSTANCE = new RuntimeConstants();

    /**
     * The four ad-format names share the AD_MAX_ prefix but are independent literals, so renaming
     * one never affects the others.
     */
    public static final @NotNull String AD_MAX_INTERSTITIALS = "interstitials";
    public static final @NotNull String AD_MAX_VIDEOS = "videos";
    public static final @NotNull String AD_MAX_BANNERS = "banners";
    public static final @NotNull String AD_MAX_APP_OPEN = "appOpen";

    /**
     * These controller names are separate from the action names below, and nothing here joins
     * them, so any combining into a path or key happens where they are used.
     */
    public static final @NotNull String AD_PAYER_SCORE_CONTROLLER = "payerScore";
    public static final @NotNull String AD_FIREBASE_CRASH_DATA_CONTROLLER = "firebaseCrashes";

    /**
     * Compare against these with equals rather than ==, since text from outside these constants
     * will not be the same interned instance.
     */
    public static final @NotNull String AD_MAX_ADS = "maxAds";
    public static final @NotNull String AD_GET_ACTION = "get";
    public static final @NotNull String AD_DELETE_ACTION = "delete";

    /**
     * These two put an underscore before the digit ("set_1"), unlike the ADMON_*_SET constants
     * further down ("set1"), so code that builds or matches such keys by text must use the exact
     * form of each.
     */
    public static final @NotNull String AD_SET_1 = "set_1";
    public static final @NotNull String AD_SET_2 = "set_2";

    /**
     * This is the only non-String constant. It is declared long so it feeds long arithmetic
     * without a cast, and its unit is fixed by the code that reads it.
     */
    public static final long AD_RUNTIME_RETRY_INTERVAL = 600;

    /**
     * Neither base string, nor the two below, ends in a slash, so a path joined to one by
     * concatenation must begin with its own slash.
     */
    public static final @NotNull String AD_SERVER_WEB_BASE = "https://studio.example/misc_web_server";
    public static final @NotNull String AD_PS_SERVER_WEB_BASE = "https://studio.example/ps_core_web";

    /**
     * Many values are the field name in lowercase, but not all: ADMON_AUDIO_ADS_VAR_1 maps to
     * "admon_audio_var1", so search by value rather than by field name.
     */
    public static final @NotNull String ADM_SEG_DT = "adm_seg_dt";

    public static final @NotNull String ADMON_SERVER_PROD_URL = "https://prod.studio-games.example/admon/rest"; //setting base url for production
    public static final @NotNull String ADMON_SERVER_STAGING_URL = "https://staging.studio-games.example/admon/rest";//setting base url for staging

    /**
     * From here the keys come in families that differ only in a suffix (var1, var2, set1 to set3).
     * Nothing enumerates a family, so adding a member means adding a new constant.
     */
    public static final @NotNull String ADMON_APP_OPEN_VAR_1 = "admon_appopen_var1";
    public static final @NotNull String ADMON_APP_OPEN_VAR_2 = "admon_appopen_var2";

    public static final @NotNull String ADMON_BANNER_REQUEST_TRACKING_FRACTION = "admon_banner_request_tracking_fraction";

    public static final @NotNull String ADMON_MULTIMED_VAR1 = "admon_multimed_var1";
    public static final @NotNull String ADMON_MULTIMED_VAR2 = "admon_multimed_var2";
    public static final @NotNull String ADMON_MULTIMED_VAR3 = "admon_multimed_var3";

    public static final @NotNull String W2E_SURFACING_VAR1 = "w2e_surfacing_var1";
    public static final @NotNull String W2E_SURFACING_VAR2 = "w2e_surfacing_var2";
    public static final @NotNull String INTERSTITIAL_SURFACING_VAR1 = "interstitial_surfacing_var1";
    public static final @NotNull String INTERSTITIAL_SURFACING_VAR2 = "interstitial_surfacing_var2";
    public static final @NotNull String BANNER_SURFACING_VAR1 = "banner_surfacing_var1";

    /**
     * The value ends in "_cont", not "_control", so match on the value.
     */
    public static final @NotNull String ADMON_MULTIPLE_BANNER_CONTROL = "admon_multiple_banner_cont";
    public static final @NotNull String ADMON_MULTIPLE_BANNER_VAR = "admon_multiple_banner_var";

    public static final @NotNull String ADMON_LIMITED_AD_TYPES_INIT_VAR1 = "admon_limited_ad_types_init_var1";
    public static final @NotNull String ADMON_LIMITED_AD_TYPES_INIT_VAR2 = "admon_limited_ad_types_init_var2";

    public static final @NotNull String ADMON_UID_INTEGRATION_VAR1 = "admon_uid_integration_var1";
    public static final @NotNull String ADMON_UID_INTEGRATION_VAR2 = "admon_uid_integration_var2";

    public static final @NotNull String ADMON_W2E_MULTI_DEINIT = "admon_w2e_multi_deinit";

    public static final @NotNull String ADMON_CONFIRMED_CLICK_SET1 = "admon_confirmed_click_set1";
    public static final @NotNull String ADMON_CONFIRMED_CLICK_SET2 = "admon_confirmed_click_set2";

    public static final @NotNull String ADMON_CACHING_INTER_SET1 = "admon_caching_inter_set1";
    public static final @NotNull String ADMON_CACHING_INTER_SET2 = "admon_caching_inter_set2";
    public static final @NotNull String ADMON_CACHING_INTER_SET3 = "admon_caching_inter_set3";

    public static final @NotNull String ADMON_FORCE_CLOSE_W2E_SET1 = "admon_force_close_w2e_set1";
    public static final @NotNull String ADMON_FORCE_CLOSE_W2E_SET2 = "admon_force_close_w2e_set2";
    public static final @NotNull String ADMON_FORCE_CLOSE_INTER_MID_SET1 = "admon_force_close_inter_mid_set1";
    public static final @NotNull String ADMON_FORCE_CLOSE_INTER_MID_SET2 = "admon_force_close_inter_mid_set2";
    public static final @NotNull String ADMON_FORCE_CLOSE_INTER_SET1 = "admon_force_close_inter_set1";
    public static final @NotNull String ADMON_FORCE_CLOSE_INTER_SET2 = "admon_force_close_inter_set2";

    public static final @NotNull String ADMON_MULTI_W2E_SET1 = "admon_multi_w2e_set1";
    public static final @NotNull String ADMON_MULTI_W2E_SET2 = "admon_multi_w2e_set2";
    public static final @NotNull String ADMON_MULTI_W2E_SET3 = "admon_multi_w2e_set3";

    public static final @NotNull String ADMON_MULTI_BANNER_SET1 = "admon_multi_banner_set1";
    public static final @NotNull String ADMON_MULTI_BANNER_SET2 = "admon_multi_banner_set2";
    public static final @NotNull String ADMON_MULTI_BANNER_SET3 = "admon_multi_banner_set3";

    public static final @NotNull String ADMON_MULTI_INTER_SET1 = "admon_multi_inter_set1";
    public static final @NotNull String ADMON_MULTI_INTER_SET2 = "admon_multi_inter_set2";
    public static final @NotNull String ADMON_MULTI_INTER_SET3 = "admon_multi_inter_set3";

    public static final @NotNull String ADMON_PAYER_RV_COOLDOWN_VAR_1 = "admon_payer_rv_cooldown_var1";
    public static final @NotNull String ADMON_PAYER_RV_COOLDOWN_VAR_2 = "admon_payer_rv_cooldown_var2";

    /**
     * Each _IOS field appends "_ios" to its counterpart's value, giving a separate key per
     * platform. Choosing between the two is not done in this class.
     */
    public static final @NotNull String ADMON_AUDIO_ADS_VAR_1 = "admon_audio_var1";
    public static final @NotNull String ADMON_AUDIO_ADS_VAR_1_IOS = "admon_audio_var1_ios";
    public static final @NotNull String ADMON_AUDIO_ADS_VAR_2 = "admon_audio_var2";
    public static final @NotNull String ADMON_AUDIO_ADS_VAR_2_IOS = "admon_audio_var2_ios";
    public static final @NotNull String ADMON_AUDIO_MEDIATION_VAR_1 = "admon_audio_mediation_var1";
    public static final @NotNull String ADMON_AUDIO_MEDIATION_VAR_2 = "admon_audio_mediation_var2";

    /**
     * These insert "_country" before the suffix of the ADMON_LIMITED_AD_TYPES_INIT keys above, so
     * both families exist side by side as different strings.
     */
    public static final @NotNull String ADMON_LIMITED_AD_TYPES_INIT_COUNTRY_VAR1 = "admon_limited_ad_types_init_country_var1";
    public static final @NotNull String ADMON_LIMITED_AD_TYPES_INIT_COUNTRY_VAR2 = "admon_limited_ad_types_init_country_var2";

    public static final @NotNull String AW2E_MULTI_BONUS_VAR_1 = "aw2e_multi_bonus_var1";
    public static final @NotNull String AW2E_MULTI_BONUS_VAR_2 = "aw2e_multi_bonus_var2";

    /**
     * Each AAPSEV group has a plain, a _psg and an _ios key. The field order differs in the BN
     * group, but the values follow the same pattern.
     */
    public static final @NotNull String AAPSEV_RV = "aapsev_rv";
    public static final @NotNull String AAPSEV_RV_PSG = "aapsev_rv_psg";
    public static final @NotNull String AAPSEV_RV_IOS = "aapsev_rv_ios";

    public static final @NotNull String AAPSEV_IT = "aapsev_it";
    public static final @NotNull String AAPSEV_IT_PSG = "aapsev_it_psg";
    public static final @NotNull String AAPSEV_IT_IOS = "aapsev_it_ios";

    public static final @NotNull String AAPSEV_BN = "aapsev_bn";
    public static final @NotNull String AAPSEV_BN_IOS = "aapsev_bn_ios";
    public static final @NotNull String AAPSEV_BN_PSG = "aapsev_bn_psg";

    /**
     * The field names use VAR_1 while the values use var1 with no underscore.
     */
    public static final @NotNull String ARVC_VAR_1 = "arvc_var1";
    public static final @NotNull String ARVC_VAR_1_IOS = "arvc_var1_ios";;

    public static final @NotNull String ARVC_VAR_2 = "arvc_var2";
    public static final @NotNull String ARVC_VAR_2_IOS = "arvc_var2_ios";;

    public static final @NotNull String AMTUS = "amtus";
    public static final @NotNull String AMEC = "amec";

    /**
     * Like the audio keys, each AMPCB key has an _ios twin made by appending "_ios".
     */
    public static final @NotNull String AMPCB_VAR = "ampcb_var";
    public static final @NotNull String AMPCB_VAR_IOS = "ampcb_var_ios";

    public static final @NotNull String AMPCB_CONTROL = "ampcb_control";
    public static final @NotNull String AMPCB_CONTROL_IOS = "ampcb_control_ios";

    /**
     * Being private and empty, only the INSTANCE initialiser constructs the class, and final stops
     * subclasses from adding another constructor.
     */
    private RuntimeConstants() {}
}

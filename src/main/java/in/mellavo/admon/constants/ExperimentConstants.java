/*
 * Holds experiment name strings and four variant numbers for the ad code as compile-time constants
 * on a singleton.
 */
package in.mellavo.admon.constants;

import org.jetbrains.annotations.NotNull;

public final class ExperimentConstants {
    /**
     * INSTANCE is the only instance because the constructor is private. All the constants are
     * static, so the instance carries no data of its own.
     */
    @NotNull
    public static final ExperimentConstants INSTANCE = new ExperimentConstants();

    private ExperimentConstants() {
    }


    @NotNull
    public static final String ADMON_INTERSTITIAL_SURFACING = "admon_inter_surfacing";

    /**
     * The constant name and its string differ here: VIDEO against w2e.
     * ADMON_IT_ADS_PERSONALISATION likewise holds the spelling personalization. Search by the
     * string value when tracing an experiment.
     */
    @NotNull
    public static final String ADMON_VIDEO_SURFACING = "admon_w2e_surfacing";

    @NotNull
    public static final String ADMON_BANNER_SURFACING = "admon_banner_surfacing";

    @NotNull
    public static final String ADMON_HEALTH_TRACKING = "admon_health_tracking";

    @NotNull
    public static final String ADMON_SOUND_TRACKING = "admon_sound_tracking";

    @NotNull
    public static final String ADMON_MEMORY_TRACKING = "admon_memory_tracking";

    @NotNull
    public static final String ADMON_W2E_CACHING = "admon_w2e_caching";

    @NotNull
    public static final String ADMON_W2E_FORCE_CLOSE = "admon_w2e_force_close";

    @NotNull
    public static final String ADMON_INTER_FORCE_CLOSE = "admon_inter_force_close";

    /**
     * The *_MAX keys follow one pattern per ad format, except that the app-open value is written
     * appopen with no underscore.
     */
    @NotNull
    public static final String ADMON_W2E_MAX = "admon_w2e_max";

    @NotNull
    public static final String ADMON_INTER_MAX = "admon_inter_max";

    @NotNull
    public static final String ADMON_BANNER_MAX = "admon_banner_max";

    @NotNull
    public static final String ADMON_APP_OPEN_MAX = "admon_appopen_max";

    @NotNull
    public static final String ADMON_AUDIO_PSG = "admon_audio_psg";

    @NotNull
    public static final String ADMON_UID_INTEGRATION = "admon_uid_integration";

    @NotNull
    public static final String ADMON_IT_ADS_PERSONALISATION = "admon_it_personalization";

    @NotNull
    public static final String ADMON_LIMITED_AD_TYPES_INIT = "admon_limited_ad_types_init";

    @NotNull
    public static final String ADMON_SELECTIVE_INIT = "admon_selective_init";

    @NotNull
    public static final String ADMON_SCREEN_TRANSITION_ADS = "admon_screen_transition_ads";

    @NotNull
    public static final String ADMON_NO_ADS_PRICING = "admon_no_ads_pricing";

    @NotNull
    public static final String ADMON_PAYER_RV_COOLDOWN = "admon_payer_rv_cooldown";

    @NotNull
    public static final String ADMON_W2E_MYSTERY_BOX = "admon_w2e_mystery_box";

    @NotNull
    public static final String ADMON_WORD_MASTER_WITH_ADS = "admon_word_master";

    @NotNull
    public static final String ADMON_AUDIO_MEDIATION = "admon_audio_mediation";

    @NotNull
    public static final String ADMON_AUDIO_ADS = "admon_audioads";

    @NotNull
    public static final String ADMON_W2E_MULTI_BONUS = "admon_w2e_multi_bonus";

    @NotNull
    public static final String ADMON_APP_OPEN = "admon_appopen";

    /**
     * The _v2 suffix is part of the key. Editing the string, not renaming the constant, is what
     * moves to a different experiment key.
     */
    @NotNull
    public static final String ADMON_MULTI_MEDIATION = "admon_multi_mediation_v2";

    @NotNull
    public static final String ADMON_MULTI_MEDIATION_DT = "admon_multi_mediation_dt_v2";

    @NotNull
    public static final String ADMON_W2E_MULTI_DEINIT = "admon_w2e_multi_deinit";

    /**
     * The four *_PSG keys share the prefix admon_multi_mediation_ and differ only by the format
     * suffix inter, w2e, banner or appopen.
     */
    @NotNull
    public static final String ADMON_MULTI_MEDIATION_INTER_PSG = "admon_multi_mediation_inter_psg";

    @NotNull
    public static final String ADMON_MULTI_MEDIATION_W2E_PSG = "admon_multi_mediation_w2e_psg";

    @NotNull
    public static final String ADMON_MULTI_MEDIATION_BANNER_PSG = "admon_multi_mediation_banner_psg";

    @NotNull
    public static final String ADMON_MULTI_MEDIATION_APPOPEN_PSG = "admon_multi_mediation_appopen_psg";

    @NotNull
    public static final String ADMON_POSTBID = "admon_postbid";

    /**
     * Variant numbers run 0 to 3 with 0 as control, so a fifth variant would need a new constant
     * holding 4.
     */
    public static final int AD_EXP_VAR_CONTROL = 0;

    public static final int AD_EXP_VAR_1 = 1;

    public static final int AD_EXP_VAR_2 = 2;

    public static final int AD_EXP_VAR_3 = 3;
}

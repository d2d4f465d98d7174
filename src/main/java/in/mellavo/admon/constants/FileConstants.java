/*
 * Collects the names of data stores and JSON files used by the ad code, as string constants on a
 * singleton.
 */
package in.mellavo.admon.constants;

import org.jetbrains.annotations.NotNull;

public final class FileConstants {

    /**
     * INSTANCE is the sole instance, since the constructor is private.
     */
    @NotNull
    public static final FileConstants INSTANCE = new FileConstants();

    /**
     * Store names are bare identifiers, while file constants carry a .json suffix. Keep that
     * pattern when adding entries so each name shows which kind it is.
     */
    @NotNull
    public static final String AD_FULL_SCREEN_IMPRESSION_DATA_STORE = "FULL_SCREEN_IMPRESSION_DATA_STORE";

    @NotNull
    public static final String AD_UNIT_DAY_DATA_STORE = "AD_UNIT_DAY_DATA";

    @NotNull
    public static final String AD_TYPE_DAY_DATA_STORE = "AD_TYPE_DAY_DATA";

    @NotNull
    public static final String AD_UNIT_JSON_STORE = "AD_UNIT_JSON_STORE";

    @NotNull
    public static final String GAME_REQUEST_DAY_DATA_STORE = "GAME_REQUEST_DAY_DATA";

    @NotNull
    public static final String AD_RUNTIME_FILE = "config.json";

    @NotNull
    public static final String AD_MEDIATION_DATA_FILE = "MediationData.json";

    @NotNull
    public static final String AD_HISTORICAL_FILE = "HistoricalClient.json";

    @NotNull
    public static final String AD_APPLICATION_DATA_FILE = "applicationData.json";

    @NotNull
    public static final String AD_CRASHES_DATA_STORE = "CRASHES_DATA_STORE";

    @NotNull
    public static final String ADMON_FEATURES_STATE_STORE = "ADMON_FEATURES_STATE_STORE";

    @NotNull
    public static final String ADMON_FEATURES_DATA_STORE = "ADMON_FEATURES_DATA_STORE";

    @NotNull
    public static final String AD_USER_DATA_STORE = "USER_DATA_STORE";

    @NotNull
    public static final String AD_PUZZLE_CLEARS_DATA_STORE = "PUZZLE_CLEARS_DATA_STORE";

    @NotNull
    public static final String AD_PRICE_CEILING_BANNER_FILE = "max_pcb.json";

    /**
     * These two values and MULTI_MEDIATION_ENABLED_STORE are lowercase, unlike the other stores,
     * and the multi-mediation value ends in flag rather than store. Match the exact string, not
     * the constant name, when locating the data.
     */
    @NotNull
    public static final String LAST_APP_PAUSE_TIME_STORE = "last_app_pause_time";

    @NotNull
    public static final String LAST_APP_RESUME_TIME_STORE = "last_app_resume_time";

    @NotNull
    public static final String AD_AUTOMATION_DATA = "automation_data.json";

    @NotNull
    public static final String AD_FORCE_CLOSE_NETWORK_NAMES_FILE = "force_close_network_names.json";

    @NotNull
    public static final String MULTI_MEDIATION_ENABLED_STORE = "multi_mediation_flag";

    @NotNull
    public static final String LAST_DAU_MIDNIGHT_TIME_STORE = "LAST_DAU_MIDNIGHT_TIME_STORE";

    /**
     * MIGRATION_KEY names a key rather than a store or file, even though it sits among them.
     */
    @NotNull
    public static final String MIGRATION_KEY = "migration_column_addition";

    @NotNull
    public static final String MYSTERY_BOX_DATA_STORE = "MYSTERY_BOX_DATA_STORE";

    @NotNull
    public static final String AD_AUDIO_MEDIATION_DATA_FILE = "AudioMediationData.json";

    private FileConstants() {
    }
}

/*
 * Holds per-game ad settings in two lookup tables, one for Android and one for iOS. Each table
 * maps an integer game id to its own map from setting name to string value. Both tables are filled
 * once by the init block, which runs the Android builder and then the iOS builder when the object
 * is first initialised. Readers look up a game id in the platform table, then a setting name in
 * the inner map. List-like settings are stored as one colon-joined string, such as "1:2:10". The
 * tables are public mutable state, so any later change is seen by every reader.
 */
package `in`.mellavo.admon.constants

/**
 * GameSpecificConstants - game-specific ad configuration, keyed by game id,
 * separately for Android and iOS.
 */
object GameSpecificConstants {
    
    // Game IDs
    const val AD_GID_8 = 8
    /**
     * Gid 9 is set up like gid 8 above. Its Android map holds only APPLOVIN_MAX_APP_KEY, and its
     * iOS map is empty. The outer lookup returns a map on both platforms, but any other setting
     * name, such as APPLOVIN_MAX_BANNER, returns null from the inner map.
     */
    const val AD_GID_9 = 9
    /**
     * Gid 11 has a full Android map. It is the only game here with the
     * ODEEO_REWARDED_AD_PLACEMENT_ID key, so callers reading that key for other ids get null. Like
     * gid 31, it also carries the STA_ELIGIBLE_PUZZLE_SCREENS and STA_ELIGIBLE_PUZZLE_TYPES keys.
     * Each is built from a one-element list, so joinToString(":") gives "puzzle" and "main" with
     * no separator. On iOS, gid 11 maps to an empty map.
     */
    const val AD_GID_11 = 11
    /**
     * Gid 14 maps to an empty map on both platforms. AD_GAME_CONFIG_ANDROID[14] returns a map with
     * size 0, not null. This differs from ids such as 26 on iOS, which have no entry at all, so a
     * null check on the outer lookup alone does not detect gid 14.
     */
    const val AD_GID_14 = 14
    /**
     * Gid 15 is filled on both platforms with CONFIG_NAME "planet" and AUDIO_AD_UI "1:2:10", built
     * from listOf(1, 2, 10). The iOS map leaves out both ODEEO_ICON_AD_PLACEMENT_ID keys, so
     * reading them returns null on iOS but a string on Android. Neither platform has the
     * STA_ELIGIBLE keys for this game.
     */
    const val AD_GID_15 = 15
    /**
     * Gid 17 matches gids 8, 9 and 27. Android holds only APPLOVIN_MAX_APP_KEY, and the iOS entry
     * is an empty map rather than a missing key.
     */
    const val AD_GID_17 = 17
    /**
     * Gid 22 has a full Android map and an empty iOS map. Its AD_INFRA_VIDEO_RUNTIME_KEY has the
     * same shape as the other filled games: twelve colon-separated tokens, where every second
     * token is the one before it with an "n" prefix. It keeps the same first pair but uses a
     * different token set after it. Its AUDIO_AD_UI joins listOf(3, 7, 10) into "3:7:10", not
     * "1:2:10".
     */
    const val AD_GID_22 = 22
    /**
     * Gid 24 is filled on both platforms with CONFIG_NAME "jp". Several keys are present with
     * empty-string values, including APPLOVIN_MAX_APP_OPEN, EVTAVIO_API_KEY and
     * AD_INFRA_VIDEO_COHORT. A lookup of such a key returns "" rather than null, so code that
     * treats a setting as unset must check for both.
     */
    const val AD_GID_24 = 24
    /**
     * Gid 26 has an entry only on Android, where ODEEO_APP_KEY and the two ODEEO icon placement
     * ids are filled but EVTAVIO_API_KEY is "". initIOSConfig adds no entry for 26, so
     * AD_GAME_CONFIG_IOS[26] returns null instead of a map.
     */
    const val AD_GID_26 = 26
    /**
     * Gid 27 has an Android map with only APPLOVIN_MAX_APP_KEY and an empty iOS map. Its outer
     * lookup is non-null on both platforms.
     */
    const val AD_GID_27 = 27
    /**
     * Gid 31 exists only in the Android table, with CONFIG_NAME "wr". Its ODEEO PROD and STAGING
     * icon placement ids hold the same value. initAndroidConfig inserts 31 right after 9 and
     * before 11. mutableMapOf keeps insertion order, so iterating AD_GAME_CONFIG_ANDROID visits 8,
     * 9, 31, 11, 14 and so on, not numeric order. The iOS lookup for 31 returns null.
     */
    const val AD_GID_31 = 31
    /**
     * Gid 33 uses CONFIG_NAME "tm" on both platforms. On Android the ad unit entries are filled,
     * including APPLOVIN_MAX_APP_OPEN. On iOS every key is present, but all values except
     * CONFIG_NAME and APPLOVIN_MAX_APP_KEY are "", including APS_APP_ID. A presence check by key
     * alone therefore reports every setting as available on iOS.
     */
    const val AD_GID_33 = 33
    /**
     * Gid 35 has a full Android map with CONFIG_NAME "xs" and an empty APPLOVIN_MAX_APP_OPEN. On
     * iOS it maps to an empty map, so every setting lookup there returns null.
     */
    const val AD_GID_35 = 35
    /**
     * Gid 36 is filled on both platforms with CONFIG_NAME "wsl" and separate ad unit values per
     * platform. Both leave the EVTAVIO, ODEEO and AD_INFRA keys present but empty.
     */
    const val AD_GID_36 = 36
    /**
     * Gid 39 is filled on both platforms with CONFIG_NAME "cg". It has the same key set and the
     * same empty-valued keys as gid 36, but with its own ad unit values.
     */
    const val AD_GID_39 = 39
    /**
     * Gid 40 has a full Android map with CONFIG_NAME "wz". Its iOS entry is an empty map, not a
     * missing key.
     */
    const val AD_GID_40 = 40
    /**
     * Gid 42 is filled on both platforms with CONFIG_NAME "ta". It is the last entry initIOSConfig
     * writes, so it comes last when iterating the iOS table.
     */
    const val AD_GID_42 = 42
    /**
     * Gid 45 exists only on Android, with CONFIG_NAME "xg". Like gids 11, 15, 22, 31 and 33, it
     * has a non-empty APPLOVIN_MAX_APP_OPEN. The iOS lookup for 45 returns null.
     */
    const val AD_GID_45 = 45
    /**
     * Gid 47 exists only on Android, with CONFIG_NAME "sg" and an empty APPLOVIN_MAX_APP_OPEN. The
     * iOS table has no entry, so AD_GAME_CONFIG_IOS[47] is null.
     */
    const val AD_GID_47 = 47
    /**
     * Gid 48 exists only on Android, with CONFIG_NAME "pi". It is the final insert in
     * initAndroidConfig, so it comes last when iterating that table. The iOS table has no entry
     * for it. const vals such as these ids are compile-time constants inlined at use sites, so
     * reading one does not initialise the object or fill the maps.
     */
    const val AD_GID_48 = 48
    
    /**
     * Android game-specific configurations
     */
    val AD_GAME_CONFIG_ANDROID: MutableMap<Int, MutableMap<String, String>> = mutableMapOf()
    
    /**
     * iOS game-specific configurations
     */
    val AD_GAME_CONFIG_IOS: MutableMap<Int, MutableMap<String, String>> = mutableMapOf()
    
    /**
     * Kotlin runs property initializers and init blocks in the order they appear in the source.
     * Both tables are declared above this block, so they already hold empty maps when the builders
     * write to them. Moving the block above those declarations would leave the fields unassigned
     * while the builders run, causing a NullPointerException on the first write.
     */
    init {
        // The Android builder runs first, but neither builder reads the other table, so swapping
        // these two calls gives the same contents. Each builder stores games with an indexed
        // assignment (put). Writing the same game id twice would silently keep only the later map.
        initAndroidConfig()
        // After this call, the iOS table holds 15 ids. Ids 26, 31, 45, 47 and 48 have no entry, so
        // their iOS lookup returns null. The other ids get either an empty or a filled map.
        initIOSConfig()
    }
    
    /**
     * Writes one entry for each of the 20 game ids. Each call to mutableMapOf creates a separate
     * map, so changing one game's settings never affects another's. List values are joined once,
     * here: listOf(1, 2, 10).joinToString(":") gives "1:2:10", and a one-element list gives just
     * that element. Key sets vary by game, from an empty map (gid 14), to only the app key (8, 9,
     * 17, 27), to the full set of about twenty keys.
     */
    private fun initAndroidConfig() {
        // ========== gid=8 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_8] = mutableMapOf(
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY"
        )
        
        // ========== gid=9 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_9] = mutableMapOf(
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY"
        )
        
        // ========== gid=31 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_31] = mutableMapOf(
            "CONFIG_NAME" to "wr",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "17b9d01a70e4211d",
            "APPLOVIN_MAX_INTERSTITIAL" to "da72050dab7849bd",
            "APPLOVIN_MAX_RV_BACKFILL" to "5fcf99af7bceb057",
            "APPLOVIN_MAX_VIDEO_1" to "11967b9af272f471",
            "APPLOVIN_MAX_VIDEO_2" to "fd791b3cc81c57c0",
            "APPLOVIN_MAX_APP_OPEN" to "dc8af3d7bc4ac709",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "3ab8a5a9-3f22-4948-955e-15e4d1072815",
            "APS_BANNER_TABLET_SLOT_ID" to "d769f965-fed1-48ba-8b5d-3383cbeb3497",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "ade1d391-79de-4a59-baca-6495145eaadd",
            "APS_REWARDED_VIDEO_SLOT_ID" to "2b660f06-f48a-4ef9-9a2e-4e5ed9769ea3",
            "EVTAVIO_API_KEY" to "YOUR_EVTAVIO_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "396064457",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "396064457",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor:ptc:nptc",
            "AUDIO_AD_UI" to listOf(1, 2, 10).joinToString(":"),
            "STA_ELIGIBLE_PUZZLE_SCREENS" to listOf("puzzle").joinToString(":"),
            "STA_ELIGIBLE_PUZZLE_TYPES" to listOf("main").joinToString(":")
        )
        
        // ========== gid=11 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_11] = mutableMapOf(
            "CONFIG_NAME" to "jam",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "6c9c91803d6d33b5",
            "APPLOVIN_MAX_INTERSTITIAL" to "1366f512148c7b37",
            "APPLOVIN_MAX_RV_BACKFILL" to "7b2e440294cadaad",
            "APPLOVIN_MAX_VIDEO_1" to "ad7cce20d1d38995",
            "APPLOVIN_MAX_VIDEO_2" to "dd5f0277e6379c49",
            "APPLOVIN_MAX_APP_OPEN" to "79492ce87b5788c0",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "fb0387d8-3429-4e9d-9fef-afb2dc021d49",
            "APS_BANNER_TABLET_SLOT_ID" to "65782aa1-c072-4e5c-beb8-d81d6a08ee6f",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "7d38a038-c60e-4246-a557-d7966b6ff7ae",
            "APS_REWARDED_VIDEO_SLOT_ID" to "67752e93-f9ce-4dc3-b1a8-a0ae590616ce",
            "EVTAVIO_API_KEY" to "YOUR_EVTAVIO_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "333188070",
            "ODEEO_REWARDED_AD_PLACEMENT_ID" to "388559875",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "357311096",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor:ptc:nptc",
            "AUDIO_AD_UI" to listOf(1, 2, 10).joinToString(":"),
            "STA_ELIGIBLE_PUZZLE_SCREENS" to listOf("puzzle").joinToString(":"),
            "STA_ELIGIBLE_PUZZLE_TYPES" to listOf("main").joinToString(":")
        )
        
        // ========== gid=14 (empty) ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_14] = mutableMapOf(
        )
        
        // ========== gid=15 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_15] = mutableMapOf(
            "CONFIG_NAME" to "planet",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "020a315011770b9e",
            "APPLOVIN_MAX_INTERSTITIAL" to "e429fc991d345db4",
            "APPLOVIN_MAX_RV_BACKFILL" to "5a110ba16f403186",
            "APPLOVIN_MAX_VIDEO_1" to "bb9e81dc23a27db9",
            "APPLOVIN_MAX_VIDEO_2" to "7b6e8de8e77cc6aa",
            "APPLOVIN_MAX_APP_OPEN" to "68a475cc2414fccc",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "2b946fcb-06ce-4ab3-9523-9465eab6db00",
            "APS_BANNER_TABLET_SLOT_ID" to "7c59cc5e-7a9f-4f3c-ae1d-0098c73f209b",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "002d1fe9-82b0-45c6-ab4e-8559de1da14b",
            "APS_REWARDED_VIDEO_SLOT_ID" to "28927e05-d76b-4f4b-a85c-82bfad3b261f",
            "EVTAVIO_API_KEY" to "YOUR_EVTAVIO_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "365218422",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "345984649",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor:ptc:nptc",
            "AUDIO_AD_UI" to listOf(1, 2, 10).joinToString(":")
        )
        
        // ========== gid=17 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_17] = mutableMapOf(
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY"
        )
        
        // ========== gid=22 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_22] = mutableMapOf(
            "CONFIG_NAME" to "ws",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "0d71ed1d42f28522",
            "APPLOVIN_MAX_INTERSTITIAL" to "21e87104024d9327",
            "APPLOVIN_MAX_RV_BACKFILL" to "ebf999dd0c44985c",
            "APPLOVIN_MAX_VIDEO_1" to "3118fad7c8607ee9",
            "APPLOVIN_MAX_VIDEO_2" to "5961079962086e1a",
            "APPLOVIN_MAX_APP_OPEN" to "7374ff4e3bfa7047",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "6863dcfc-8eee-4cfb-996c-d6d9725c9268",
            "APS_BANNER_TABLET_SLOT_ID" to "2ea0e234-8f29-424a-ac3d-4e4d4b374164",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "fbffd7c7-e4a7-4e68-8175-6c7b7639e392",
            "APS_REWARDED_VIDEO_SLOT_ID" to "76fd1763-5617-4a46-9b16-24ee441cda97",
            "EVTAVIO_API_KEY" to "YOUR_EVTAVIO_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "374700180",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "374700180",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:pup:npup:pwbt:npwbt:pcd:npcd:plv:nplv:ppr:nppr",
            "AUDIO_AD_UI" to listOf(3, 7, 10).joinToString(":")
        )
        
        // ========== gid=24 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_24] = mutableMapOf(
            "CONFIG_NAME" to "jp",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "b7b9528e18b34b0c",
            "APPLOVIN_MAX_INTERSTITIAL" to "55e0be09e54982c9",
            "APPLOVIN_MAX_RV_BACKFILL" to "ba9228afdf1f8a17",
            "APPLOVIN_MAX_VIDEO_1" to "1ef74773a5269b9d",
            "APPLOVIN_MAX_VIDEO_2" to "de635b4a980b6358",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "283fd8ba-ce46-4393-ab5d-1ce77931aa11",
            "APS_BANNER_TABLET_SLOT_ID" to "a2575f83-3d4c-4643-99fe-752beb32bb2d",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "4d52b3d9-345f-4d91-b2fc-7ec650f1baa9",
            "APS_REWARDED_VIDEO_SLOT_ID" to "6f7ee3f0-0848-4071-b996-cec77e53d141",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
        
        // ========== gid=26 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_26] = mutableMapOf(
            "CONFIG_NAME" to "ts",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "13f9f3fea69751a4",
            "APPLOVIN_MAX_INTERSTITIAL" to "0e64ced1e01a1f15",
            "APPLOVIN_MAX_RV_BACKFILL" to "47ae44ddf7f95dab",
            "APPLOVIN_MAX_VIDEO_1" to "83f9d921ba24b3f5",
            "APPLOVIN_MAX_VIDEO_2" to "b1b6dda7c4f31a41",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "3257b341-ef48-4358-962b-94b2e58c11f3",
            "APS_BANNER_TABLET_SLOT_ID" to "6d85aecc-dbd1-4e17-a9b1-50bac5bb88ff",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "32ca2ae3-933d-4612-94ee-4fbc916dc5b0",
            "APS_REWARDED_VIDEO_SLOT_ID" to "a7a116d0-01fe-4b7f-80a7-93e90f8cda63",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "325030631",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "330906544",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
        
        // ========== gid=27 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_27] = mutableMapOf(
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY"
        )
        
        // ========== gid=33 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_33] = mutableMapOf(
            "CONFIG_NAME" to "tm",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "46b1a066ec61ca68",
            "APPLOVIN_MAX_INTERSTITIAL" to "b460fecd97e8eb3b",
            "APPLOVIN_MAX_RV_BACKFILL" to "5a9923a82f020597",
            "APPLOVIN_MAX_VIDEO_1" to "bb154048ea35c483",
            "APPLOVIN_MAX_VIDEO_2" to "6f4495f018ce1b59",
            "APPLOVIN_MAX_APP_OPEN" to "4a128f33435a42eb",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "6749b1a8-9f31-48ea-89a5-8038f486c945",
            "APS_BANNER_TABLET_SLOT_ID" to "2df95a92-81fb-4f7a-b993-e23eacd5a3f7",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "76b2441f-1bbd-4730-abff-666929d0f563",
            "APS_REWARDED_VIDEO_SLOT_ID" to "3866c356-ce22-426a-b23a-e9171492f965",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
        
        // ========== gid=35 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_35] = mutableMapOf(
            "CONFIG_NAME" to "xs",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "af2f39fe01f84c6a",
            "APPLOVIN_MAX_INTERSTITIAL" to "df8e595d72d34f72",
            "APPLOVIN_MAX_RV_BACKFILL" to "56707874ee08a578",
            "APPLOVIN_MAX_VIDEO_1" to "422bd2724f4f9005",
            "APPLOVIN_MAX_VIDEO_2" to "070cfa1d7570dc38",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "4f7715cd-47e1-4d7d-8c6a-a23e4b39b545",
            "APS_BANNER_TABLET_SLOT_ID" to "d72d49ca-4037-4535-94e7-86c3ab189e4d",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "dafa7a9b-96cd-41f4-938f-9ff1142d4d4d",
            "APS_REWARDED_VIDEO_SLOT_ID" to "0dd65210-1dab-41c7-a0fb-3b23afef6ee3",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
        
        // ========== gid=36 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_36] = mutableMapOf(
            "CONFIG_NAME" to "wsl",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "a6b1fae5a06633b4",
            "APPLOVIN_MAX_INTERSTITIAL" to "b9eec2de922c3b23",
            "APPLOVIN_MAX_RV_BACKFILL" to "098187b9c07ce210",
            "APPLOVIN_MAX_VIDEO_1" to "363fde90a3eff8ac",
            "APPLOVIN_MAX_VIDEO_2" to "77f23540bc6f2221",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "fab9fc30-be29-4ec1-ac53-9aa24e6ed981",
            "APS_BANNER_TABLET_SLOT_ID" to "8e784f50-d731-43d8-89a3-8cee08c9961b",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "5ca2ace6-7cb9-494e-90ff-9972ca11ce67",
            "APS_REWARDED_VIDEO_SLOT_ID" to "e4395a02-ac01-426e-bbb9-5e593cd14d40",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
        
        // ========== gid=39 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_39] = mutableMapOf(
            "CONFIG_NAME" to "cg",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "a86b6455c2b5be3e",
            "APPLOVIN_MAX_INTERSTITIAL" to "6160dc08b4b7d355",
            "APPLOVIN_MAX_RV_BACKFILL" to "f4d8f2c7811579c0",
            "APPLOVIN_MAX_VIDEO_1" to "0a9d3d40615b16af",
            "APPLOVIN_MAX_VIDEO_2" to "15bfa62dff37a879",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "af9b0ff6-02c0-4ce0-ade6-0e933ce616e9",
            "APS_BANNER_TABLET_SLOT_ID" to "b16223d9-7014-4396-aeca-c5222be680bd",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "1016f279-714c-4dc5-8853-942af5130704",
            "APS_REWARDED_VIDEO_SLOT_ID" to "960e365b-1c9c-4181-a346-32dc63aced50",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
        
        // ========== gid=40 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_40] = mutableMapOf(
            "CONFIG_NAME" to "wz",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "0c49dfc0da7469ae",
            "APPLOVIN_MAX_INTERSTITIAL" to "38b7ad18852397b5",
            "APPLOVIN_MAX_RV_BACKFILL" to "158b95d79bd688c6",
            "APPLOVIN_MAX_VIDEO_1" to "8b5bf6a5ddece2a1",
            "APPLOVIN_MAX_VIDEO_2" to "ace384f9c8a2a4b8",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "51d3570c-fb55-4b0c-8bbe-c4e93d65b6af",
            "APS_BANNER_TABLET_SLOT_ID" to "f1506d52-a973-4dc7-ae80-cfc91eea9e06",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "36b77495-b112-402f-ae7c-5a1b4c17da9c",
            "APS_REWARDED_VIDEO_SLOT_ID" to "9d34e433-e251-4330-a9bf-55d6a385720a",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
        
        // ========== gid=42 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_42] = mutableMapOf(
            "CONFIG_NAME" to "ta",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "02c695d71e4660ef",
            "APPLOVIN_MAX_INTERSTITIAL" to "4ff102412a1ff6fc",
            "APPLOVIN_MAX_RV_BACKFILL" to "71cea27aaa0c401f",
            "APPLOVIN_MAX_VIDEO_1" to "b19ba7ae9276d04f",
            "APPLOVIN_MAX_VIDEO_2" to "eb5b1e3b5cf6bbbf",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "c6adf757-44f2-4197-be18-fc172b0acacc",
            "APS_BANNER_TABLET_SLOT_ID" to "68808558-f237-4a16-b01b-37b4293c61f8",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "59747466-6bef-4285-85eb-bef4bb4dc217",
            "APS_REWARDED_VIDEO_SLOT_ID" to "64171b48-819d-4980-a77e-cb2d7bf8b672",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
        
        // ========== gid=45 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_45] = mutableMapOf(
            "CONFIG_NAME" to "xg",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "37fcee9103044a3f",
            "APPLOVIN_MAX_INTERSTITIAL" to "b752c5dee7019e7e",
            "APPLOVIN_MAX_RV_BACKFILL" to "7503fae45ab2ff1a",
            "APPLOVIN_MAX_VIDEO_1" to "bf6bf09b4df06bf8",
            "APPLOVIN_MAX_VIDEO_2" to "4d445fe0ce50abac",
            "APPLOVIN_MAX_APP_OPEN" to "d712991fa992eb2a",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "4ee1deed-8f8b-4641-a755-2dd09573f7fc",
            "APS_BANNER_TABLET_SLOT_ID" to "2b77de05-c348-4474-bf0f-21c7733efeb5",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "162e38d0-f59d-4ddc-8de9-140a4f2b395d",
            "APS_REWARDED_VIDEO_SLOT_ID" to "8ebc77be-3261-4790-9781-f993d18df68c",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
        
        // ========== gid=47 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_47] = mutableMapOf(
            "CONFIG_NAME" to "sg",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "e3e059d3661eee5d",
            "APPLOVIN_MAX_INTERSTITIAL" to "8cc330c7a2786357",
            "APPLOVIN_MAX_RV_BACKFILL" to "883d2b0cc86891b0",
            "APPLOVIN_MAX_VIDEO_1" to "7d59fdcabb0404cf",
            "APPLOVIN_MAX_VIDEO_2" to "4fd41f55092458c9",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "d9738523-c0e0-460d-a440-c8504b1b6b0a",
            "APS_BANNER_TABLET_SLOT_ID" to "e1ea4840-77ba-4124-a68d-5a6ad388b043",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "75521c0e-f817-4ff9-8c6e-8d9b1bf586a0",
            "APS_REWARDED_VIDEO_SLOT_ID" to "91119f57-1c4c-40ee-b85a-658705f16944",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
        
        // ========== gid=48 ==========
        AD_GAME_CONFIG_ANDROID[AD_GID_48] = mutableMapOf(
            "CONFIG_NAME" to "pi",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "5fb20463c7d21546",
            "APPLOVIN_MAX_INTERSTITIAL" to "f8666910417cab5b",
            "APPLOVIN_MAX_RV_BACKFILL" to "7043a62e59c646fb",
            "APPLOVIN_MAX_VIDEO_1" to "66e5cb123f218bf5",
            "APPLOVIN_MAX_VIDEO_2" to "4bcb7f347d77b7b3",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "f3a49032-625e-49bf-b4ca-db6fd6f952c8",
            "APS_BANNER_TABLET_SLOT_ID" to "f4e2e7b5-aada-44f7-ad63-ca0e17cc5697",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "795b9484-5859-4625-b25f-0759e288c0aa",
            "APS_REWARDED_VIDEO_SLOT_ID" to "24077548-a7b7-4245-98df-22fe0a2d5c25",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
    }
    
    /**
     * Builds the iOS table, using an empty map for games listed with no iOS settings and omitting
     * some ids entirely. Callers must therefore handle three cases: a null outer lookup, an empty
     * inner map, and keys whose value is "". Only gid 15 joins a list here, giving AUDIO_AD_UI
     * "1:2:10", the same as its Android value.
     */
    private fun initIOSConfig() {
        // gid=8 - No config for iOS
        AD_GAME_CONFIG_IOS[AD_GID_8] = mutableMapOf()
        
        // gid=9 - No config for iOS
        AD_GAME_CONFIG_IOS[AD_GID_9] = mutableMapOf()
        
        // gid=11 - No config for iOS
        AD_GAME_CONFIG_IOS[AD_GID_11] = mutableMapOf()
        
        // gid=14 - No config for iOS
        AD_GAME_CONFIG_IOS[AD_GID_14] = mutableMapOf()
        
        // gid=15 - no ODEEO icon placement ids on iOS
        AD_GAME_CONFIG_IOS[AD_GID_15] = mutableMapOf(
            "CONFIG_NAME" to "planet",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "15e9535fe9acee8e",
            "APPLOVIN_MAX_INTERSTITIAL" to "8c6805acdf13b4be",
            "APPLOVIN_MAX_RV_BACKFILL" to "eb3120c36220f72a",
            "APPLOVIN_MAX_VIDEO_1" to "0f7a6ffdc3bc94d9",
            "APPLOVIN_MAX_VIDEO_2" to "6ecc0e5e553e4743",
            "APPLOVIN_MAX_APP_OPEN" to "6ca55df6931794ab",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "8abc489d-d6e7-4e8e-b2b5-5907fa52a9fa",
            "APS_BANNER_TABLET_SLOT_ID" to "c33de967-095f-4110-801e-4db63099a1ec",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "e8666050-84b5-44a2-9634-e9a92ebac5aa",
            "APS_REWARDED_VIDEO_SLOT_ID" to "bebdff5e-f075-401e-b452-c2b780f3febd",
            "EVTAVIO_API_KEY" to "YOUR_EVTAVIO_API_KEY",
            "ODEEO_APP_KEY" to "YOUR_ODEEO_APP_KEY",
            "AD_INFRA_VIDEO_COHORT" to "1",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "pCohortBucket:npCohortBucket:plv:nplv:pcd:npcd:ppr:nppr:por:npor:ptc:nptc",
            "AUDIO_AD_UI" to listOf(1, 2, 10).joinToString(":")
        )
        
        // gid=17 - No config for iOS
        AD_GAME_CONFIG_IOS[AD_GID_17] = mutableMapOf(
        )
        
        // gid=22 - No config for iOS
        AD_GAME_CONFIG_IOS[AD_GID_22] = mutableMapOf(
        )
        
        // gid=24
        AD_GAME_CONFIG_IOS[AD_GID_24] = mutableMapOf(
            "CONFIG_NAME" to "jp",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "45035884dbb6451a",
            "APPLOVIN_MAX_INTERSTITIAL" to "9209d231c142c7b4",
            "APPLOVIN_MAX_RV_BACKFILL" to "ea5dbd409e151cd1",
            "APPLOVIN_MAX_VIDEO_1" to "c763007973abbf72",
            "APPLOVIN_MAX_VIDEO_2" to "0218ddd7d8c0aefe",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "852075ed-1f01-4e09-9a2a-b9567724f709",
            "APS_BANNER_TABLET_SLOT_ID" to "7a65b824-c720-4559-be48-c74b104fa78e",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "f1e32e5b-8927-4392-bfa6-c9c568560f95",
            "APS_REWARDED_VIDEO_SLOT_ID" to "a9aa138e-e83e-4561-9922-7cacadda44f1",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
        
        // gid=27 - No config for iOS
        AD_GAME_CONFIG_IOS[AD_GID_27] = mutableMapOf(
        )
        
        // gid=33 - ad unit ids left empty on iOS
        AD_GAME_CONFIG_IOS[AD_GID_33] = mutableMapOf(
            "CONFIG_NAME" to "tm",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "",
            "APPLOVIN_MAX_INTERSTITIAL" to "",
            "APPLOVIN_MAX_RV_BACKFILL" to "",
            "APPLOVIN_MAX_VIDEO_1" to "",
            "APPLOVIN_MAX_VIDEO_2" to "",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "",
            "APS_BANNER_PHONE_SLOT_ID" to "",
            "APS_BANNER_TABLET_SLOT_ID" to "",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "",
            "APS_REWARDED_VIDEO_SLOT_ID" to "",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
        
        // gid=35 - No config for iOS
        AD_GAME_CONFIG_IOS[AD_GID_35] = mutableMapOf(
        )
        
        // gid=36
        AD_GAME_CONFIG_IOS[AD_GID_36] = mutableMapOf(
            "CONFIG_NAME" to "wsl",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "fe5c140a49749136",
            "APPLOVIN_MAX_INTERSTITIAL" to "51bccc91b56b2b12",
            "APPLOVIN_MAX_RV_BACKFILL" to "b286e37f86ed6996",
            "APPLOVIN_MAX_VIDEO_1" to "f41816add7163b01",
            "APPLOVIN_MAX_VIDEO_2" to "f319c4792325941e",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "501a3d98-5768-48d4-92fd-20a9a5b77f78",
            "APS_BANNER_TABLET_SLOT_ID" to "59863f48-0ed1-4920-b3a6-52032fe0e65c",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "440b4dd2-7317-4231-b72e-77ee042a84c9",
            "APS_REWARDED_VIDEO_SLOT_ID" to "fee07a11-3a87-443a-a644-6fe1d6480acd",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
        
        // gid=39
        AD_GAME_CONFIG_IOS[AD_GID_39] = mutableMapOf(
            "CONFIG_NAME" to "cg",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "9685508b9a8ceff8",
            "APPLOVIN_MAX_INTERSTITIAL" to "1ae51e2dc30b7b5f",
            "APPLOVIN_MAX_RV_BACKFILL" to "d07bd4f7c87d040b",
            "APPLOVIN_MAX_VIDEO_1" to "ee479cbc1867a005",
            "APPLOVIN_MAX_VIDEO_2" to "ef3c890807285b75",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "376bdf69-1637-438e-b4e2-6590828842fc",
            "APS_BANNER_TABLET_SLOT_ID" to "dd2c94eb-e9ae-43a9-9a36-3f4a62745efb",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "840ac4cc-69b2-4719-ad22-d3c817531bd6",
            "APS_REWARDED_VIDEO_SLOT_ID" to "81aca782-3f95-45c0-be5c-d26e4a8a4f95",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
        
        // gid=40 - No config for iOS
        AD_GAME_CONFIG_IOS[AD_GID_40] = mutableMapOf(
        )
        
        // gid=42
        AD_GAME_CONFIG_IOS[AD_GID_42] = mutableMapOf(
            "CONFIG_NAME" to "ta",
            "APPLOVIN_MAX_APP_KEY" to "YOUR_APPLOVIN_SDK_KEY",
            "APPLOVIN_MAX_BANNER" to "d1c83ebf8d793eb3",
            "APPLOVIN_MAX_INTERSTITIAL" to "7469efb33df4e420",
            "APPLOVIN_MAX_RV_BACKFILL" to "7a7655867835574e",
            "APPLOVIN_MAX_VIDEO_1" to "e5fa1cbd769579d6",
            "APPLOVIN_MAX_VIDEO_2" to "4e246b2558804418",
            "APPLOVIN_MAX_APP_OPEN" to "",
            "APS_APP_ID" to "YOUR_APS_APP_ID",
            "APS_BANNER_PHONE_SLOT_ID" to "b923f2d7-7c33-400e-80f0-faef81e96b66",
            "APS_BANNER_TABLET_SLOT_ID" to "86217128-ff36-47be-8937-1dd84ba3d8b9",
            "APS_VIDEO_INTERSTITIAL_SLOT_ID" to "c81e320a-5500-4032-9137-88f67f92f32b",
            "APS_REWARDED_VIDEO_SLOT_ID" to "07a1368a-c93c-42a8-b9bf-3fdd025cfbfb",
            "EVTAVIO_API_KEY" to "",
            "ODEEO_APP_KEY" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_PROD" to "",
            "ODEEO_ICON_AD_PLACEMENT_ID_STAGING" to "",
            "AD_INFRA_VIDEO_COHORT" to "",
            "AD_INFRA_VIDEO_RUNTIME_KEY" to "",
            "AUDIO_AD_UI" to ""
        )
    }
}

/*
 * Looks up per-game ad SDK keys and IDs. The platform picks the Android or iOS table, the
 * configured game ID picks a map from it, and a fixed key picks the string. Every public accessor
 * goes through one lookup and differs only in the key. A missing game or key is logged and gives
 * an empty string, so callers must treat an empty result as "not configured".
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.GameSpecificConstants

/**
 * Provides game-specific configuration values (e.g., API keys, slot IDs)
 * from platform-based maps defined in GameSpecificConstants.
 *
 * Supports Android and iOS, and gracefully handles invalid game IDs or keys.
 */
object GameSpecificUtil {
    private fun getGameMapValue(key: String): String {
        // The game ID is read again on every call, so a change to admonConfig affects the next
        // lookup without any reset.
        val map =
        if (MediationUtil.isAndroid()) GameSpecificConstants.AD_GAME_CONFIG_ANDROID[AdmonMediation.instance.admonConfig.gameId() ]
        else GameSpecificConstants.AD_GAME_CONFIG_IOS[AdmonMediation.instance.admonConfig.gameId()]

        // This check guards the non-null assertion below: a game ID missing from the table yields
        // null and returns here before map!! runs.
        if (!MediationUtil.isValidMap(map)) {
            Logger.e("Util:", "GameSpecificUtil: Invalid Game ID. gid - ${AdmonMediation.instance.admonConfig.gameId()}")
            return ""
        }

        // Checking containsKey separately logs a missing key under its own message, distinct from
        // an unknown game.
        if(!map!!.containsKey(key)) {
            Logger.e("Util:", "GameSpecificUtil: Key not found for Game ID. key - $key")
            return ""
        }

        // The elvis fallback also covers a key that is present with a null value, so the result is
        // never null.
        return map[key] ?: ""
    }

    /**
     * The accessor's name and the key it passes don't always match, for example gameConfigString
     * reads CONFIG_NAME, so check the key before renaming one.
     */
    fun adInfraVideoCohort(): String {
        return getGameMapValue("AD_INFRA_VIDEO_COHORT")
    }

    fun adInfraVideoRuntimeKey(): String {
        return getGameMapValue("AD_INFRA_VIDEO_RUNTIME_KEY")
    }

    fun audioAdUi(): String {
        return getGameMapValue("AUDIO_AD_UI")
    }
    fun evtaVioApiKey(): String {
        return getGameMapValue("EVTAVIO_API_KEY")
    }
    fun gameConfigString(): String {
        return getGameMapValue("CONFIG_NAME")
    }

    fun maxAppKey(): String {
        return getGameMapValue("APPLOVIN_MAX_APP_KEY")
    }
    fun maxApsAppId(): String {
        return getGameMapValue("APS_APP_ID")
    }
    fun maxApsBannerPhoneSlotId(): String {
        return getGameMapValue("APS_BANNER_PHONE_SLOT_ID")
    }
    fun maxApsBannerTabletSlotId(): String {
        return getGameMapValue("APS_BANNER_TABLET_SLOT_ID")
    }
    fun maxApsRewardedVideoSlotId(): String {
        return getGameMapValue("APS_REWARDED_VIDEO_SLOT_ID")
    }
    fun maxApsVideoInterstitialSlotId(): String {
        return getGameMapValue("APS_VIDEO_INTERSTITIAL_SLOT_ID")
    }
    fun maxDefaultAppOpenAdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_APP_OPEN")
    }
    fun maxDefaultBannerAdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_BANNER")
    }
    fun maxDefaultInterstitialAdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_INTERSTITIAL")
    }
    fun maxDefaultRewardedVideo1AdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_VIDEO_1")
    }
    fun maxDefaultRewardedVideo2AdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_VIDEO_2")
    }
    fun maxDefaultRvBackfillAdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_RV_BACKFILL")
    }

    fun odeeoAppKey(): String {
        return getGameMapValue("ODEEO_APP_KEY")
    }

    fun odeeoPlacementIdProd(): String {
        return getGameMapValue("ODEEO_ICON_AD_PLACEMENT_ID_PROD")
    }
    fun odeeoPlacementIdStaging(): String {
        return getGameMapValue("ODEEO_ICON_AD_PLACEMENT_ID_STAGING")
    }

}

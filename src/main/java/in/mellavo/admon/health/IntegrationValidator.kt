/*
 * Checks at initialize that the host integrated the SDK: a config whose game id has no entry in
 * the game table (which holds every SDK key and ad unit) is rejected with an exception, which
 * fails the initialization; missing identifiers and callbacks are logged as warnings.
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.GameSpecificConstants
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

object IntegrationValidator {
    fun checkConfigIntegrationStatus() {
        val config = AdmonMediation.instance.admonConfig
        val gameTable = if (MediationUtil.isAndroid()) GameSpecificConstants.AD_GAME_CONFIG_ANDROID
        else GameSpecificConstants.AD_GAME_CONFIG_IOS
        if (!gameTable.containsKey(config.gameId())) {
            throw IllegalStateException("AdmonConfig: unknown game id ${config.gameId()}")
        }
        if (config.trackingId().isEmpty()) Logger.w(Logger.HEALTH_CONFIG, "AdmonConfig: trackingId is empty")
        if (config.syncId().isEmpty()) Logger.w(Logger.HEALTH_CONFIG, "AdmonConfig: syncId is empty")
    }

    fun checkListenerIntegrationStatus() {
        val admonMediation = AdmonMediation.instance
        if (admonMediation.mediationListeners == null) Logger.w(Logger.HEALTH_CONFIG, "MediationListeners not set")
        if (admonMediation.featureListeners == null) Logger.w(Logger.HEALTH_CONFIG, "FeatureListeners not set")
        if (admonMediation.audioMediationListeners == null) Logger.w(Logger.HEALTH_CONFIG, "AudioMediationListeners not set")
    }
}

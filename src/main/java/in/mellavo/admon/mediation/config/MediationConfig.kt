/*
 * Chooses, for each ad format, an experiment variant and a user-type bucket for the player, then
 * works out which ad unit IDs that format will load and stores them in the shared mediation data.
 * updateConfig parses this client's entry from the downloaded "maxAds" array into maxConfig and
 * settles the variants. updateSessionConfig then assigns user types from each variant's order
 * string, resolves ad units through a dt, plain and default fallback chain, and trims them by the
 * limited-init phase. Both stages read and write AdmonMediation's mediationData, and
 * updateSessionConfig must come last because it clears maxConfig.
 */
package `in`.mellavo.admon.mediation.config

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.automation.AutomationData
import `in`.mellavo.admon.health.ConfigHealth
import `in`.mellavo.admon.mediation.config.model.MaxConfig
import `in`.mellavo.admon.model.FeatureControllerInterface
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class MediationConfig {
    /**
     * Parsed per-client configuration. It starts as an empty MaxConfig so lookups work before any
     * download, and it is set to null at the end of updateSessionConfig, so every method that
     * reads it must run before that point.
     */
    private var maxConfig: MaxConfig? = MaxConfig()

    /**
     * App open has only the base-default bucket. The type becomes "bd" when the variant has a
     * valid order string and the feature controller grants base-default eligibility for that
     * variant's minimum build. Otherwise the stored type is left as it was, and the order string's
     * entries are not scanned.
     */
    private fun checkAndUpdateAppOpenUserType(fci: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateAppOpenUserType")
        val appOpenVariant: Int = AdmonMediation.instance.mediation.mediationData.userConfig.getAppOpenVariant()
        val appOpenOrder: String? = maxConfig!!.getAppOpenConfig().getOrder(appOpenVariant)
        if (!MediationUtil.isValidString(appOpenOrder)) return
        if (fci.getBaseDefaultEligibility(appOpenVariant, maxConfig!!.getAppOpenConfig().getBuildNum(appOpenVariant))) {
            AdmonMediation.instance.mediation.mediationData.setAppOpenUserType("bd")
            return
        }
    }

    /**
     * Picks the banner bucket. A valid order string is required. Base-default eligibility is
     * checked first and gives "bd", or "bd_dt" when the dt build check also passes. Otherwise the
     * "^"-separated entries are tried in order, and each one sets the type only when its
     * eligibility checks pass.
     */
    private fun checkAndUpdateBannerUserType(fci: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateBannerUserType")
        val bannerVariant: Int = AdmonMediation.instance.mediation.mediationData.userConfig.getBannerVariant()
        val bannerOrder: String? = maxConfig!!.getBannerConfig().getOrder(bannerVariant)
        if (!MediationUtil.isValidString(bannerOrder)) return
        // Base-default eligibility takes precedence over every entry in the order string; the
        // string itself only has to be valid.
        if (fci.getBaseDefaultEligibility(bannerVariant, maxConfig!!.getBannerConfig().getBuildNum(bannerVariant))) {
            AdmonMediation.instance.mediation.mediationData.setBannerUserType("bd")
            // "bd_dt" overwrites "bd" only when the dt build check also passes; the return skips
            // the order scan in both cases.
            if (fci.getDTBuildBannerEligibility(bannerVariant)) {
                AdmonMediation.instance.mediation.mediationData.setBannerUserType("bd_dt")
            }
            return
        }
        // Splitting keeps empty middle entries and drops only trailing ones, so "ec^pc_dt^" gives
        // ["ec", "pc_dt"]. The second dropLastWhile finds nothing more to remove. Entries that
        // match no branch are ignored.
        val bannerOrderSplit = bannerOrder?.split("\\^".toRegex())?.dropLastWhile { ed -> ed.isEmpty() }
        val bannerOrderSplitList = bannerOrderSplit?.dropLastWhile { ed -> ed.isEmpty() } ?: listOf()
        for (orderSub in bannerOrderSplitList) {
            when (orderSub) {
                "d_dt" -> {
                    if (fci.getDTBuildBannerEligibility(bannerVariant)) {
                        AdmonMediation.instance.mediation.mediationData.setBannerUserType("d_dt")
                    }
                }
                "pc" -> {
                    if (fci.getPriceCeilingBannerEligibility()) {
                        AdmonMediation.instance.mediation.mediationData.setBannerUserType("pc")
                    }
                }
                "ec" -> {
                    if (fci.getEarlyCohortBannerEligibility(bannerVariant)) {
                        AdmonMediation.instance.mediation.mediationData.setBannerUserType("ec")
                    }
                }
                "pc_dt" -> {
                    if (fci.getPriceCeilingBannerEligibility()) {
                        if (fci.getDTBuildBannerEligibility(bannerVariant)) {
                            AdmonMediation.instance.mediation.mediationData.setBannerUserType("pc_dt")
                        }
                    }
                }
                "ec_dt" -> {
                    if (fci.getEarlyCohortBannerEligibility(bannerVariant)) {
                        if (fci.getDTBuildBannerEligibility(bannerVariant)) {
                            AdmonMediation.instance.mediation.mediationData.setBannerUserType("ec_dt")
                        }
                    }
                }
            }
            // Ends the scan at the first entry that left the type as something other than "d". For
            // "pc^ec" with price-ceiling eligibility, the type becomes "pc" and "ec" is never
            // checked, so the order of entries sets the priority.
            if (AdmonMediation.instance.mediation.mediationData.userConfig.getBannerUserType() != "d") return
        }
    }

    /**
     * Follows the banner scheme, with two differences. Each "^" entry may carry a "." suffix, and
     * only the first part picks the bucket. Only "ec", "d_dt" and "ec_dt" are recognised, so no
     * price-ceiling type is set from the order string.
     */
    private fun checkAndUpdateInterstitialUserType(fci: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateInterstitialUserType")
        val interstitialVariant: Int = AdmonMediation.instance.mediation.mediationData.userConfig.getInterstitialVariant()
        val interstitialOrder: String? = maxConfig!!.getInterstitialConfig().getOrder(interstitialVariant)
        if (!MediationUtil.isValidString(interstitialOrder)) return
        if (fci.getBaseDefaultEligibility(interstitialVariant, maxConfig!!.getInterstitialConfig().getBuildNum(interstitialVariant))) {
            AdmonMediation.instance.mediation.mediationData.setInterstitialUserType("bd")
            if (fci.getDTBuildInterstitialEligibility(interstitialVariant)) {
                AdmonMediation.instance.mediation.mediationData.setInterstitialUserType("bd_dt")
            }
            return
        }
        val interstitialOrderSplit = interstitialOrder?.split("\\^".toRegex())?.dropLastWhile { ed -> ed.isEmpty() }
        val interstitialOrderSplitList = interstitialOrderSplit?.dropLastWhile { ed -> ed.isEmpty() } ?: listOf()
        for (order in interstitialOrderSplitList) {
            // Keeps only the text before the first ".", so "ec_dt.3" is matched as "ec_dt".
            val subOrder = order.split("\\.".toRegex())?.dropLastWhile { ed -> ed.isEmpty() }?.dropLastWhile { ed -> ed.isEmpty() } ?: listOf()
            val mediationStr = subOrder.getOrNull(0) ?: ""
            // An empty first part, as in an entry such as ".5", skips both the bucket match and
            // the early-exit check for that entry.
            if (MediationUtil.isValidString(mediationStr)) {
                when (mediationStr) {
                    "ec" -> {
                        if (fci.getEarlyCohortInterstitialEligibility(interstitialVariant)) {
                            AdmonMediation.instance.mediation.mediationData.setInterstitialUserType("ec")
                        }
                    }
                    "d_dt" -> {
                        if (fci.getDTBuildInterstitialEligibility(interstitialVariant)) {
                            AdmonMediation.instance.mediation.mediationData.setInterstitialUserType("d_dt")
                        }
                    }
                    "ec_dt" -> {
                        if (fci.getEarlyCohortInterstitialEligibility(interstitialVariant)) {
                            if (fci.getDTBuildInterstitialEligibility(interstitialVariant)) {
                                AdmonMediation.instance.mediation.mediationData.setInterstitialUserType("ec_dt")
                            }
                        }
                    }
                }
                // Uses the same priority rule as banner: the first entry that moves the type away
                // from "d" ends the scan.
                if (AdmonMediation.instance.mediation.mediationData.userConfig.getInterstitialUserType() != "d") return
            }
        }
    }

    /**
     * Runs the four per-format bucket checks. All of them read the variants already settled by
     * checkAndUpdateUserVariant and the still-present maxConfig. Each check writes only its own
     * format's type, so their relative order does not change the results.
     */
    private fun checkAndUpdateUserType(fci: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateUserType")
        checkAndUpdateBannerUserType(fci)
        checkAndUpdateInterstitialUserType(fci)
        checkAndUpdateVideoUserType(fci)
        checkAndUpdateAppOpenUserType(fci)
    }

    /**
     * Copies each format's experiment variant from admonConfig into mediationData. It then lets
     * updateUserVariant reset any variant this build cannot use. It must run after
     * updateMaxConfig, because the reset reads minimum build numbers from maxConfig.
     */
    private fun checkAndUpdateUserVariant() {
        Logger.d("Config:", "MediationConfig: checkAndUpdateUserVariant")

        AdmonMediation.instance.mediation.mediationData.setBannerVariant(AdmonMediation.instance.admonConfig.getExperimentVariant("admon_banner_max"))
        Logger.d("Feature:", "ABInfra: admon_banner_max: " + AdmonMediation.instance.mediation.mediationData.userConfig.getBannerVariant())

        AdmonMediation.instance.mediation.mediationData.setInterstitialVariant(AdmonMediation.instance.admonConfig.getExperimentVariant("admon_inter_max"))
        Logger.d("Feature:", "ABInfra: admon_inter_max: " + AdmonMediation.instance.mediation.mediationData.userConfig.getInterstitialVariant())

        AdmonMediation.instance.mediation.mediationData.setVideoVariant(AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_max"))
        Logger.d("Feature:", "ABInfra: admon_w2e_max: " + AdmonMediation.instance.mediation.mediationData.userConfig.getVideoVariant())

        AdmonMediation.instance.mediation.mediationData.setAppOpenVariant(AdmonMediation.instance.admonConfig.getExperimentVariant("admon_appopen_max"))
        Logger.d("Feature:", "ABInfra: admon_appopen_max: " + AdmonMediation.instance.mediation.mediationData.userConfig.getAppOpenVariant())

        updateUserVariant()
    }

    /**
     * Picks the video bucket, like banner but without price-ceiling entries. "bd" or "bd_dt" is
     * checked first, then "d_dt", "ec" and "ec_dt" in the order string's order. The resulting type
     * also selects the rewarded-backfill lists.
     */
    private fun checkAndUpdateVideoUserType(fci: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateVideoUserType")
        val videoVariant: Int = AdmonMediation.instance.mediation.mediationData.userConfig.getVideoVariant()
        val videoOrder: String? = maxConfig!!.getVideoConfig().getOrder(videoVariant)
        if (!MediationUtil.isValidString(videoOrder)) return
        if (fci.getBaseDefaultEligibility(videoVariant, maxConfig!!.getVideoConfig().getBuildNum(videoVariant))) {
            AdmonMediation.instance.mediation.mediationData.setVideoUserType("bd")
            if (fci.getDTBuildVideoEligibility(videoVariant)) {
                AdmonMediation.instance.mediation.mediationData.setVideoUserType("bd_dt")
            }
            return
        }
        val videoOrderSplit = videoOrder?.split("\\^".toRegex())?.dropLastWhile { ed -> ed.isEmpty() }
        val videoOrderSplitList = videoOrderSplit?.dropLastWhile { ed -> ed.isEmpty() } ?: listOf()
        for (orderSub in videoOrderSplitList) {
            when (orderSub) {
                "d_dt" -> {
                    if (fci.getDTBuildVideoEligibility(videoVariant)) {
                        AdmonMediation.instance.mediation.mediationData.setVideoUserType("d_dt")
                    }
                }
                "ec" -> {
                    if (fci.getEarlyCohortVideoEligibility(videoVariant)) {
                        AdmonMediation.instance.mediation.mediationData.setVideoUserType("ec")
                    }
                }
                "ec_dt" -> {
                    if (fci.getEarlyCohortVideoEligibility(videoVariant)) {
                        if (fci.getDTBuildVideoEligibility(videoVariant)) {
                            AdmonMediation.instance.mediation.mediationData.setVideoUserType("ec_dt")
                        }
                    }
                }
            }
            // Stops at the first entry that changed the type away from "d".
            if (AdmonMediation.instance.mediation.mediationData.userConfig.getVideoUserType() != "d") return
        }
    }

    /**
     * Resolves ad units for every format once user types are set. Rewarded backfill runs before
     * video, so it sees the video type as checkAndUpdateVideoUserType left it. This is before
     * updateVideoAdUnitConfig can downgrade it, for example from "bd_dt" to "bd".
     */
    private fun updateAdUnitConfig(fci: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: updateAdUnitConfig")
        updateBannerAdUnitConfig(fci)
        updateInterstitialAdUnitConfig(fci)
        updateRvBackfillAdUnitConfig()
        updateVideoAdUnitConfig()
        updateAppOpenAdUnitConfig()
    }

    /**
     * App open looks up the base-default list only for type "bd". Any other type, or an invalid
     * base-default list, falls back to the variant's default list and then to the single
     * game-specific unit. Nothing runs when app-open mediation is disabled.
     */
    private fun updateAppOpenAdUnitConfig() {
        if (!AdmonMediation.instance.admonConfig.mediationAppOpenEnabled()) return
        Logger.d("Config:", "MediationConfig: updateAppOpenAdUnitConfig")
        val appOpenVariant = AdmonMediation.instance.mediation.mediationData.userConfig.getAppOpenVariant()
        var adUnitConfig: List<String>? = null
        when (AdmonMediation.instance.mediation.mediationData.userConfig.getAppOpenUserType()) {
            "bd" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getAppOpenConfig().getBaseDefaultConfig(appOpenVariant))
            }
        }
        if (adUnitConfig == null) {
            adUnitConfig = validateAdUnitConfig(maxConfig!!.getAppOpenConfig().getDefaultConfig(appOpenVariant))
        }
        if (!MediationUtil.isValidList(adUnitConfig)) adUnitConfig = mutableListOf<String>(GameSpecificUtil.maxDefaultAppOpenAdUnit())
        // -1 means keep every unit; 0 or 1 is a count that is later passed to take.
        var selectiveDeInitIndex: Int = -1
        val limitedAdTypesInitFeature = AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()
        if (limitedAdTypesInitFeature != null && limitedAdTypesInitFeature.isFeatureEnabled) {
            val currPhase = AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.currentPhase ?: 0
            // Phase table for app open: phase 4 or more keeps no units, and phases 2 and 3 keep
            // one. Phase 1 keeps one only at strength 2 or more, and phase 0 keeps all. For
            // example, phase 1 with strength 1 stays at -1.
            if (currPhase >= 4) {
                selectiveDeInitIndex = 0
            } else if (currPhase == 1 && (AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.getPhase1Strength() ?: 0) >= 2) {
                selectiveDeInitIndex = 1
            } else if (currPhase >= 2) {
                selectiveDeInitIndex = 1
            }
        }
        // Reports the phase state, the kept count and the remaining count, each joined to the
        // variant with "@". With index 1, three units and variant 2, the fields are "1@2" and
        // "2@2". When the feature is absent, the fallbacks are "0@0" and "0@@0", because the elvis
        // operator binds more loosely than +.
        AdmonMediation.instance.mediation.track(
                "ad_crashes_bounce",
                "app_open",
                "selective_de_init",
                AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.getTrackO() ?: (0.toString() + "@" + 0.toString()),
                selectiveDeInitIndex.toString() + "@" + appOpenVariant.toString(),
                (adUnitConfig?.size?.minus(selectiveDeInitIndex)).toString() + "@" + appOpenVariant.toString(),
                AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.getTrackS() ?: (0.toString() + "@" + "").toString() + "@" + 0.toString()
        )
        // Under automation, a non-empty list from AutomationData replaces the resolved one. This
        // happens after tracking, so the tracked counts describe the earlier list, while the trim
        // below still applies to the override.
        if (AdmonMediation.instance.isAutomationRunning()) {
            Logger.d("Automation:", "ab infra APP OPEN config = " + adUnitConfig)
            val automationAdUnitConfig = AutomationData.getInstance().getAdUnitConfig("APP_OPEN", false)
            if (automationAdUnitConfig.isNotEmpty()) adUnitConfig = automationAdUnitConfig
            Logger.d("Automation:", "ab infra APP OPEN config after automation change = " + adUnitConfig)
        }
        // take(0) stores an empty list, and take(1) stores only the first unit.
        if (selectiveDeInitIndex == -1) {
            AdmonMediation.instance.mediation.mediationData.setAppOpenAdUnit(adUnitConfig ?: listOf())
        } else {
            AdmonMediation.instance.mediation.mediationData.setAppOpenAdUnit(adUnitConfig?.take(selectiveDeInitIndex) ?: listOf())
        }
    }

    /**
     * Resolves banner ad units. The when rewrites "bd", "pc" and "ec" to the same value. Each dt
     * type first tries its dt list; when that is invalid, it downgrades the stored type to the
     * matching plain bucket and tries that bucket's list.
     */
    private fun updateBannerAdUnitConfig(fci: FeatureControllerInterface) {
        if (!AdmonMediation.instance.admonConfig.mediationBannerEnabled()) return
        Logger.d("Config:", "MediationConfig: updateBannerAdUnitConfig")
        val bannerVariant: Int = AdmonMediation.instance.mediation.mediationData.userConfig.getBannerVariant()
        var adUnitConfig: List<String>? = null
        when (AdmonMediation.instance.mediation.mediationData.userConfig.getBannerUserType()) {
            "bd" -> {
                AdmonMediation.instance.mediation.mediationData.setBannerUserType("bd")
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getBannerConfig().getBaseDefaultConfig(bannerVariant))
            }
            "pc" -> {
                AdmonMediation.instance.mediation.mediationData.setBannerUserType("pc")
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getBannerConfig().getPriceCeilingConfig(bannerVariant))
            }
            "ec" -> {
                AdmonMediation.instance.mediation.mediationData.setBannerUserType("ec")
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getBannerConfig().getEarlyCohortConfig(bannerVariant))
            }
            "bd_dt" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getBannerConfig().getBaseDefaultDTConfig(bannerVariant))
                if (adUnitConfig == null) {
                    AdmonMediation.instance.mediation.mediationData.setBannerUserType("bd")
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.getBannerConfig().getBaseDefaultConfig(bannerVariant))
                }
            }
            "d_dt" -> {
                // Unlike the other dt types, "d_dt" has no plain step; an invalid dt list goes
                // straight to type "d" below.
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getBannerConfig().getDefaultDTConfig(bannerVariant))
            }
            "pc_dt" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getBannerConfig().getPriceCeilingDTConfig(bannerVariant))
                if (adUnitConfig == null) {
                    AdmonMediation.instance.mediation.mediationData.setBannerUserType("pc")
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.getBannerConfig().getPriceCeilingConfig(bannerVariant))
                }
            }
            "ec_dt" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getBannerConfig().getEarlyCohortDTConfig(bannerVariant))
                if (adUnitConfig == null) {
                    AdmonMediation.instance.mediation.mediationData.setBannerUserType("ec")
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.getBannerConfig().getEarlyCohortConfig(bannerVariant))
                }
            }
        }
        // Any bucket whose lists were all invalid ends here as type "d" with the variant's default
        // list. For example, "pc_dt" with neither price-ceiling list valid becomes "pc" and then
        // "d".
        if (adUnitConfig == null) {
            AdmonMediation.instance.mediation.mediationData.setBannerUserType("d")
            adUnitConfig = validateAdUnitConfig(maxConfig!!.getBannerConfig().getDefaultConfig(bannerVariant))
        }
        // The last resort is a single game-specific banner unit, so the list is never empty before
        // the automation step.
        if (!MediationUtil.isValidList(adUnitConfig)) adUnitConfig = mutableListOf<String>(GameSpecificUtil.maxDefaultBannerAdUnit())
        var selectiveDeInitIndex: Int = -1
        val limitedAdTypesInitFeature = AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()
        if (limitedAdTypesInitFeature != null && limitedAdTypesInitFeature.isFeatureEnabled) {
            val currPhase = AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.currentPhase ?: 0
            // Banner is cut at earlier phases than the other formats. Phase 3 or more keeps none,
            // and phases 1 and 2 keep one, with no strength check.
            if (currPhase >= 3) {
                selectiveDeInitIndex = 0
            } else if (currPhase >= 1) {
                selectiveDeInitIndex = 1
            }
        }
        var bannerActiveCount: Int
        var bannerDisabledCount: Int
        // With multiple-banner eligibility, both counts are capped by the maximum unit count:
        // index 1, maximum 3 and five units give 1 active and 3 disabled. Otherwise a single slot
        // is counted, so index 0 gives 0 active and 1 disabled.
        if (fci.getMultipleBannerEligibility()) {
            bannerActiveCount = minOf(selectiveDeInitIndex, fci.getMultipleBannerMaxAdUnitCount())
            bannerDisabledCount = minOf(adUnitConfig?.size ?: 0, fci.getMultipleBannerMaxAdUnitCount()) - bannerActiveCount
        } else {
            bannerActiveCount = minOf(selectiveDeInitIndex, 1)
            bannerDisabledCount = 1 - bannerActiveCount
        }
        AdmonMediation.instance.mediation.track(
                "ad_crashes_bounce",
                "banner",
                "selective_de_init",
                AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.getTrackO() ?: (0.toString() + "@" + 0.toString()),
                bannerActiveCount.toString() + "@" + bannerVariant.toString(),
                bannerDisabledCount.toString() + "@" + bannerVariant.toString(),
                AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.getTrackS() ?: (0.toString() + "@" + "").toString() + "@" + 0.toString()
        )
        // Passes multiple-banner eligibility so the automation source can return more than one
        // unit.
        if (AdmonMediation.instance.isAutomationRunning()) {
            Logger.d("Automation:", "ab infra banner config = " + adUnitConfig)
            val automationAdUnitConfig = AutomationData.getInstance().getAdUnitConfig("BANNER", fci.getMultipleBannerEligibility())
            if (automationAdUnitConfig.isNotEmpty()) adUnitConfig = automationAdUnitConfig
            Logger.d("Automation:", "ab infra banner config after automation change = " + adUnitConfig)
        }
        // adUnitConfig is non-null here, because the fallback above always fills it and the
        // automation branch replaces it only with a non-empty list.
        if (selectiveDeInitIndex == -1) {
            AdmonMediation.instance.mediation.mediationData.setBannerAdUnit(adUnitConfig!!)
        } else {
            AdmonMediation.instance.mediation.mediationData.setBannerAdUnit(
                    adUnitConfig!!.take(selectiveDeInitIndex))
        }
    }

    /**
     * Resolves interstitial ad units the same way as banner, through the It-prefixed lists: dt
     * types downgrade to their plain bucket, then everything falls back to "d".
     */
    private fun updateInterstitialAdUnitConfig(fci: FeatureControllerInterface) {
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) return
        Logger.d("Config:", "MediationConfig: updateInterstitialAdUnitConfig")
        val itVariant: Int = AdmonMediation.instance.mediation.mediationData.userConfig.getInterstitialVariant()
        var adUnitConfig: List<String>? = null
        when (AdmonMediation.instance.mediation.mediationData.userConfig.getInterstitialUserType()) {
            "bd" -> {
                AdmonMediation.instance.mediation.mediationData.setInterstitialUserType("bd")
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getItBaseDefaultConfig(itVariant))
            }
            "pc" -> {
                AdmonMediation.instance.mediation.mediationData.setInterstitialUserType("pc")
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getItPriceCeilingConfig(itVariant))
            }
            "ec" -> {
                AdmonMediation.instance.mediation.mediationData.setInterstitialUserType("ec")
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getItEarlyCohortConfig(itVariant))
            }
            "bd_dt" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getItBaseDefaultDTConfig(itVariant))
                if (adUnitConfig == null) {
                    AdmonMediation.instance.mediation.mediationData.setInterstitialUserType("bd")
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getItBaseDefaultConfig(itVariant))
                }
            }
            "d_dt" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getItDefaultDTConfig(itVariant))
            }
            "pc_dt" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getItPriceCeilingDTConfig(itVariant))
                if (adUnitConfig == null) {
                    AdmonMediation.instance.mediation.mediationData.setInterstitialUserType("pc")
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getItPriceCeilingConfig(itVariant))
                }
            }
            "ec_dt" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getItEarlyCohortDTConfig(itVariant))
                if (adUnitConfig == null) {
                    AdmonMediation.instance.mediation.mediationData.setInterstitialUserType("ec")
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getItEarlyCohortConfig(itVariant))
                }
            }
        }
        // Falls back to type "d" and the variant's default interstitial list.
        if (adUnitConfig == null) {
            AdmonMediation.instance.mediation.mediationData.setInterstitialUserType("d")
            adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getItDefaultConfig(itVariant))
        }
        if (!MediationUtil.isValidList(adUnitConfig)) adUnitConfig = mutableListOf<String>(GameSpecificUtil.maxDefaultInterstitialAdUnit())
        var selectiveDeInitIndex: Int = -1
        val limitedAdTypesInitFeature = AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()
        if (limitedAdTypesInitFeature != null && limitedAdTypesInitFeature.isFeatureEnabled) {
            val currPhase = AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.currentPhase ?: 0
            // Uses the same phase table as app open: phase 4 or more empties the list, phases 2
            // and 3 keep one unit, and phase 1 keeps one at strength 2 or more.
            if (currPhase >= 4) {
                selectiveDeInitIndex = 0
            } else if (currPhase == 1 && (AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.getPhase1Strength() ?: 0) >= 2) {
                selectiveDeInitIndex = 1
            } else if (currPhase >= 2) {
                selectiveDeInitIndex = 1
            }
        }
        var itActiveCount: Int
        var itDisabledCount: Int
        // With IT caching v3 eligibility, the counts are capped by its maximum unit count.
        // Otherwise a single slot is assumed, as for banner.
        if (fci.getITCachingV3Eligibility()) {
            itActiveCount = minOf(selectiveDeInitIndex, fci.getITCachingV3MaxAdUnitCount())
            itDisabledCount = minOf(adUnitConfig?.size ?: 0, fci.getITCachingV3MaxAdUnitCount()) - itActiveCount
        } else {
            itActiveCount = minOf(selectiveDeInitIndex, 1)
            itDisabledCount = 1 - itActiveCount
        }
        AdmonMediation.instance.mediation.track(
                "ad_crashes_bounce",
                "interstitial",
                "selective_de_init",
                AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.getTrackO() ?: (0.toString() + "@" + 0.toString()),
                itActiveCount.toString() + "@" + itVariant.toString(),
                itDisabledCount.toString() + "@" + itVariant.toString(),
                AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.getTrackS() ?: (0.toString() + "@" + "").toString() + "@" + 0.toString()
        )
        if (AdmonMediation.instance.isAutomationRunning()) {
            Logger.d("Automation:", "ab infra inter config = " + adUnitConfig)
            val automationAdUnitConfig = AutomationData.getInstance().getAdUnitConfig("INTERSTITIAL", fci.getITCachingV3Eligibility())
            if (automationAdUnitConfig.isNotEmpty()) adUnitConfig = automationAdUnitConfig
            Logger.d("Automation:", "ab infra inter config after automation change = " + adUnitConfig)
        }
        if (selectiveDeInitIndex == -1) {
            AdmonMediation.instance.mediation.mediationData.setInterstitialAdUnit(adUnitConfig!!)
        } else {
            AdmonMediation.instance.mediation.mediationData.setInterstitialAdUnit(
                    adUnitConfig!!.take(selectiveDeInitIndex))
        }
    }

    /**
     * Takes the array element at the app's clientId and passes it to maxConfig.parseJson. An
     * invalid array, or one with no element at that index, leaves maxConfig as it was. Any
     * exception, including one from an element that is not a JSON object, is logged and swallowed.
     */
    private fun updateMaxConfig(array: JsonArray?) {
        Logger.d("Config:", "MediationConfig: updateMaxConfig")
        try {
            if (!MediationUtil.isValidJSONArray(array)) return
            // clientId is a zero-based index, so an array of size 3 accepts ids 0 to 2.
            if (array!!.size > AdmonMediation.instance.applicationData.getClientId()) {
                val jsonObj = array[AdmonMediation.instance.applicationData.getClientId()].jsonObject
                maxConfig!!.parseJson(jsonObj)
            }
        } catch (e: Exception) {
            Logger.e("Config:", "MediationConfig: Could not parse client config", e)
        }
    }

    /**
     * Rewarded-backfill units come from the interstitial config's Rvb lists, but they are keyed by
     * the video variant and video user type, and this step runs only when interstitial mediation
     * is enabled. Unlike the other formats, it never rewrites a user type and sends no tracking
     * event.
     */
    private fun updateRvBackfillAdUnitConfig() {
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) return
        Logger.d("Config:", "MediationConfig: updateRvBackfillAdUnitConfig")
        val rvBackfillVariant: Int = AdmonMediation.instance.mediation.mediationData.userConfig.getVideoVariant()
        var adUnitConfig: List<String>? = null
        when (AdmonMediation.instance.mediation.mediationData.userConfig.getVideoUserType()) {
            "bd" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getRvbBaseDefaultConfig(rvBackfillVariant))
            }
            "ec" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getRvbEarlyCohortConfig(rvBackfillVariant))
            }
            "bd_dt" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getRvbBaseDefaultDTConfig(rvBackfillVariant))
                if (adUnitConfig == null) {
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getRvbBaseDefaultConfig(rvBackfillVariant))
                }
            }
            "d_dt" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getRvbDefaultDTConfig(rvBackfillVariant))
            }
            "ec_dt" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getRvbEarlyCohortDTConfig(rvBackfillVariant))
                if (adUnitConfig == null) {
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getRvbEarlyCohortConfig(rvBackfillVariant))
                }
            }
        }
        // Any type without a branch, or whose lists were all invalid, uses the variant's default
        // backfill list.
        if (adUnitConfig == null) {
            adUnitConfig = validateAdUnitConfig(maxConfig!!.getInterstitialConfig().getRvbDefaultConfig(rvBackfillVariant))
        }
        // The last resort is the single game-specific backfill unit.
        if (!MediationUtil.isValidList(adUnitConfig)) adUnitConfig = mutableListOf<String>(GameSpecificUtil.maxDefaultRvBackfillAdUnit())
        var selectiveDeInitIndex = -1
        val limitedAdTypesInitFeature = AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()
        if (limitedAdTypesInitFeature != null && limitedAdTypesInitFeature.isFeatureEnabled) {
            val currPhase = AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.currentPhase ?: 0
            // Backfill is either dropped entirely or kept whole. Phase 1 at strength 3 or more, or
            // any phase of 2 or more, gives 0; anything else keeps all units.
            if (currPhase == 1 && (AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.getPhase1Strength() ?: 0) >= 3) {
                selectiveDeInitIndex = 0
            } else if (currPhase >= 2) {
                selectiveDeInitIndex = 0
            }
        }
        if (AdmonMediation.instance.isAutomationRunning()) {
            Logger.d("Automation:", "ab infra rv backfill config = " + adUnitConfig)
            val automationAdUnitConfig = AutomationData.getInstance().getAdUnitConfig("RV_BACKFILL", false)
            // The automation override uses the "RV_BACKFILL" key and is applied before the trim,
            // so an overridden list is still emptied at index 0.
            if (automationAdUnitConfig.isNotEmpty()) adUnitConfig = automationAdUnitConfig
            Logger.d("Automation:", "ab infra rv backfill config after automation change = " + adUnitConfig)
        }
        if (selectiveDeInitIndex == -1) {
            AdmonMediation.instance.mediation.mediationData.setRvBackfillAdUnit(adUnitConfig!!)
        } else {
            AdmonMediation.instance.mediation.mediationData.setRvBackfillAdUnit(
                    adUnitConfig!!.take(selectiveDeInitIndex))
        }
    }

    /**
     * Resets a format's variant to 0 when its minimum build is -1 or higher than the running
     * build. For example, variant 2 with minimum 150 on build 140 becomes 0, while a minimum of
     * 120 lets it stay. Variant 0 is never reset, so every build can use it as the baseline.
     */
    private fun updateUserVariant() {
        Logger.d("Config:", "MediationConfig: updateUserVariant")

        val buildNumber = AdmonMediation.instance.applicationData.getBuildNumber()

        var bannerVariant: Int = AdmonMediation.instance.mediation.mediationData.userConfig.getBannerVariant()
        val bannerVarMinBUildNum: Int = maxConfig!!.getBannerConfig().getBuildNum(bannerVariant)
        Logger.d("Feature:", "Banner: VarMinBuild: " + bannerVarMinBUildNum + " , BuildNumber: " + buildNumber)
        if (bannerVariant > 0 && (bannerVarMinBUildNum == -1 || bannerVarMinBUildNum > buildNumber)) {
            AdmonMediation.instance.mediation.mediationData.setBannerVariant(0)
        }

        var interstitialVariant: Int = AdmonMediation.instance.mediation.mediationData.userConfig.getInterstitialVariant()
        val interstitialVarMinBuildNum = maxConfig!!.getInterstitialConfig().getBuildNum(interstitialVariant)
        Logger.d("Feature:", "Interstitial: VarMinBuild: " + interstitialVarMinBuildNum + " , BuildNumber: " + buildNumber)
        if (interstitialVariant > 0 && (interstitialVarMinBuildNum == -1 || interstitialVarMinBuildNum > buildNumber)) {
            AdmonMediation.instance.mediation.mediationData.setInterstitialVariant(0)
        }

        var videoVariant: Int = AdmonMediation.instance.mediation.mediationData.userConfig.getVideoVariant()
        val videoVarMinBuildNum = maxConfig!!.getVideoConfig().getBuildNum(videoVariant)
        Logger.d("Feature:", "Rewarded: VarMinBuild: " + videoVarMinBuildNum + " , BuildNumber: " + buildNumber)
        if (videoVariant > 0 && (videoVarMinBuildNum == -1 || videoVarMinBuildNum > buildNumber)) {
            AdmonMediation.instance.mediation.mediationData.setVideoVariant(0)
        }

        var appOpenVariant: Int = AdmonMediation.instance.mediation.mediationData.userConfig.getAppOpenVariant()
        val appOpenVarMinBuildNum = maxConfig!!.getAppOpenConfig().getBuildNum(appOpenVariant)
        Logger.d("Feature:", "AppOpen: VarMinBuild: " + appOpenVarMinBuildNum + " , BuildNumber: " + buildNumber)
        if (appOpenVariant > 0 && (appOpenVarMinBuildNum == -1 || appOpenVarMinBuildNum > buildNumber)) {
            AdmonMediation.instance.mediation.mediationData.setAppOpenVariant(0)
        }
    }

    /**
     * Resolves video ad units through the same fallback chain as banner, without price ceiling.
     * The last resort holds two game-specific rewarded units instead of one.
     */
    private fun updateVideoAdUnitConfig() {
        if (!AdmonMediation.instance.admonConfig.mediationRewardedVideoEnabled()) return
        Logger.d("Config:", "MediationConfig: updateVideoAdUnitConfig")
        val videoVariant: Int = AdmonMediation.instance.mediation.mediationData.userConfig.getVideoVariant()
        var adUnitConfig: List<String>? = null
        when (AdmonMediation.instance.mediation.mediationData.userConfig.getVideoUserType()) {
            "bd" -> {
                AdmonMediation.instance.mediation.mediationData.setVideoUserType("bd")
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getVideoConfig().getBaseDefaultConfig(videoVariant))
            }
            "ec" -> {
                AdmonMediation.instance.mediation.mediationData.setVideoUserType("ec")
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getVideoConfig().getEarlyCohortConfig(videoVariant))
            }
            "bd_dt" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getVideoConfig().getBaseDefaultDTConfig(videoVariant))
                if (adUnitConfig == null) {
                    AdmonMediation.instance.mediation.mediationData.setVideoUserType("bd")
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.getVideoConfig().getBaseDefaultConfig(videoVariant))
                }
            }
            "d_dt" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getVideoConfig().getDefaultDTConfig(videoVariant))
            }
            "ec_dt" -> {
                adUnitConfig = validateAdUnitConfig(maxConfig!!.getVideoConfig().getEarlyCohortDTConfig(videoVariant))
                if (adUnitConfig == null) {
                    AdmonMediation.instance.mediation.mediationData.setVideoUserType("ec")
                    adUnitConfig = validateAdUnitConfig(maxConfig!!.getVideoConfig().getEarlyCohortConfig(videoVariant))
                }
            }
        }
        if (adUnitConfig == null) {
            AdmonMediation.instance.mediation.mediationData.setVideoUserType("d")
            adUnitConfig = validateAdUnitConfig(maxConfig!!.getVideoConfig().getDefaultConfig(videoVariant))
        }
        if (!MediationUtil.isValidList(adUnitConfig)) {
            adUnitConfig = mutableListOf(
                    GameSpecificUtil.maxDefaultRewardedVideo1AdUnit(), GameSpecificUtil.maxDefaultRewardedVideo2AdUnit())
        }
        var selectiveDeInitIndex: Int = -1
        val limitedAdTypesInitFeature = AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()
        if (limitedAdTypesInitFeature != null && limitedAdTypesInitFeature.isFeatureEnabled) {
            // Video is never emptied. Phase 1 at strength 2 or more, or any phase of 2 or higher,
            // keeps one unit; otherwise every unit is kept.
            val currPhase = AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.currentPhase ?: 0
            if (currPhase == 1 && (AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.getPhase1Strength() ?: 0) >= 2) {
                selectiveDeInitIndex = 1
            } else if (currPhase >= 2) {
                selectiveDeInitIndex = 1
            }
        }
        AdmonMediation.instance.mediation.track(
                "ad_crashes_bounce",
                "w2e",
                "selective_de_init",
                AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.getTrackO() ?: (0.toString() + "@" + 0.toString()),
                selectiveDeInitIndex.toString() + "@" + videoVariant.toString(),
                (adUnitConfig?.size?.minus(selectiveDeInitIndex)).toString() + "@" + videoVariant.toString(),
                AdmonMediation.instance.featureController.getLimitedAdTypesInitFeature()?.getTrackS() ?: (0.toString() + "@" + "").toString() + "@" + 0.toString()
        )
        if (AdmonMediation.instance.isAutomationRunning()) {
            Logger.d("Automation:", "ab infra video config = " + adUnitConfig)
            // The automation override uses the "VIDEO_1" key.
            val automationAdUnitConfig = AutomationData.getInstance().getAdUnitConfig("VIDEO_1", false)
            if (automationAdUnitConfig.isNotEmpty()) adUnitConfig = automationAdUnitConfig
            Logger.d("Automation:", "ab infra video config after automation change = " + adUnitConfig)
        }
        // Both branches fall back to an empty list when adUnitConfig is null.
        if (selectiveDeInitIndex == -1) {
            AdmonMediation.instance.mediation.mediationData.setVideoAdUnit(adUnitConfig ?: listOf())
        } else {
            AdmonMediation.instance.mediation.mediationData.setVideoAdUnit(
                    adUnitConfig?.take(selectiveDeInitIndex) ?: listOf())
        }
    }

    /**
     * Maps any list that MediationUtil.isValidList rejects to null, so the callers' null checks
     * alone drive the fallback chain.
     */
    private fun validateAdUnitConfig(adUnitConfig: List<String>?): List<String>? {
        if (!MediationUtil.isValidList(adUnitConfig)) return null
        return adUnitConfig
    }

    /**
     * First configuration stage: parses this client's "maxAds" entry, then settles the variants.
     * It must come before updateSessionConfig, which reads both.
     */
    fun updateConfig(configDownloadManager: ConfigDownloadManager) {
        Logger.d("Config:", "MediationConfig: updateConfig")
        updateMaxConfig(configDownloadManager.getRuntimeArray("maxAds"))
        checkAndUpdateUserVariant()
    }

    /**
     * Second configuration stage; it does nothing for a null controller. It assigns user types,
     * resolves ad units, logs the choices, then drops maxConfig and passes the final user config
     * to ConfigHealth.
     */
    fun updateSessionConfig(fci: FeatureControllerInterface?) {
        if (fci == null) return
        checkAndUpdateUserType(fci)
        // Must follow the type checks, because every ad unit method branches on the stored user
        // type.
        updateAdUnitConfig(fci)
        Logger.d(
                "Config:", "MediationConfig: Config Selected: bannerVariant: " + AdmonMediation.instance.mediation.mediationData.userConfig.getBannerVariant() +
                ", bannerUserType: " + AdmonMediation.instance.mediation.mediationData.userConfig.getBannerUserType()
        )
        Logger.d(
                "Config:", "MediationConfig: Config Selected: interstitialVariant: " + AdmonMediation.instance.mediation.mediationData.userConfig.getInterstitialVariant() +
                ", interstitialUserType: " + AdmonMediation.instance.mediation.mediationData.userConfig.getInterstitialUserType()
        )
        Logger.d(
                "Config:", "MediationConfig: Config Selected: videoVariant: " + AdmonMediation.instance.mediation.mediationData.userConfig.getVideoVariant() +
                ", videoUserType: " + AdmonMediation.instance.mediation.mediationData.userConfig.getVideoUserType()
        )
        Logger.d(
                "Config:", "MediationConfig: Config Selected: appOpenVariant: " + AdmonMediation.instance.mediation.mediationData.userConfig.getAppOpenVariant() +
                ", appOpenUserType: " + AdmonMediation.instance.mediation.mediationData.userConfig.getAppOpenUserType()
        )
        // Releases the parsed config, so no method that reads maxConfig may run after this point.
        maxConfig = null
        ConfigHealth.checkConfigOpted(AdmonMediation.instance.mediation.mediationData.userConfig)
    }

    /**
     * The ad unit getters return the values updateSessionConfig stored in mediationData; before
     * the first session config, they return whatever those fields already held.
     */
    val appOpenAdUnit: List<String> get() {
        return AdmonMediation.instance.mediation.mediationData.adUnitConfig.appOpenAdUnit
    }

    val bannerAdUnit: List<String> get() {
        return AdmonMediation.instance.mediation.mediationData.adUnitConfig.bannerAdUnit
    }

    /**
     * The variant getters reflect any resets made by updateUserVariant.
     */
    val bannerVariant: Int get() {
        return AdmonMediation.instance.mediation.mediationData.userConfig.getBannerVariant()
    }

    val interstitialAdUnit: List<String> get() {
        return AdmonMediation.instance.mediation.mediationData.adUnitConfig.interstitialAdUnit
    }

    val interstitialVariant: Int get() {
        return AdmonMediation.instance.mediation.mediationData.userConfig.getInterstitialVariant()
    }

    val rvBackfillAdUnit: List<String> get() {
        return AdmonMediation.instance.mediation.mediationData.adUnitConfig.rvBackfillAdUnit
    }

    val videoAdUnit: List<String> get() {
        return AdmonMediation.instance.mediation.mediationData.adUnitConfig.videoAdUnit
    }

    val videoVariant: Int get() {
        return AdmonMediation.instance.mediation.mediationData.userConfig.getVideoVariant()
    }
}

/*
 * Routes rewarded-video events to optional feature objects, each switched on or off by the
 * mediation config. Features are built lazily and exposed through getters that re-read the config
 * on every access, so a disabled flag yields null and the call is skipped. JSON passed to
 * getGrantApprovedData and getSessionData flows through each enabled feature in turn, each one
 * able to replace it. setRvTriggerParameters stores RvShowParams before a video plays, and
 * onRewardedVideoCompleted consumes and clears them, so the two are meant to be called as a pair.
 */
package `in`.mellavo.admon.feature.video

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.mysteryBox.MysteryBox
import `in`.mellavo.admon.feature.video.adSurfacingVideo.AdSurfacingVideo
import `in`.mellavo.admon.feature.video.reducedRewardedVideo.ReducedRewardedVideo
import `in`.mellavo.admon.feature.video.rvAfterReward.RVAfterReward
import `in`.mellavo.admon.feature.video.rvCaching.RVCaching
import `in`.mellavo.admon.feature.video.rvCoolDownPayers.RVCoolDownPayers
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class RewardedVideoFeatureController {
    /**
     * Lazy, so a feature object is only constructed when first touched, whether through its gated
     * getter or by direct use below.
     */
    private val adSurfacingVideo by lazy { AdSurfacingVideo() }
    val reducedRewardedVideo by lazy { ReducedRewardedVideo() }
    private val rvAfterReward by lazy { RVAfterReward() }
    val rvCaching by lazy { RVCaching() }
    private val rvCoolDownPayers by lazy { RVCoolDownPayers() }
    private val mysteryBox by lazy { MysteryBox() }

    private var rvShowParams = RvShowParams()

    /**
     * Evaluated on each read, so toggling the config flag changes the result without rebuilding
     * the controller.
     */
    private val adSurfacingVideoFeature: AdSurfacingVideo?
        get() = if (AdmonMediation.instance.admonConfig.featureAdSurfacingVideoEnabled()) {
            adSurfacingVideo
        } else {
            null
        }

    private val mysteryBoxFeature: MysteryBox?
        get() = if (AdmonMediation.instance.admonConfig.featureMysteryBoxEnabled()) {
            mysteryBox
        } else {
            null
        }

    val reducedRewardedVideoFeature: ReducedRewardedVideo?
        get() = if (AdmonMediation.instance.admonConfig.featureReducedRewardedVideoEnabled()) {
            reducedRewardedVideo
        } else {
            null
        }

    val rvAfterRewardFeature: RVAfterReward?
        get() = if (AdmonMediation.instance.admonConfig.featureRVAfterReward()) {
            rvAfterReward
        } else {
            null
        }

    val rvCachingFeature: RVCaching?
        get() = if (AdmonMediation.instance.admonConfig.featureRVCachingEnabled()) {
            rvCaching
        } else {
            null
        }

    val rvCoolDownPayersFeature: RVCoolDownPayers?
        get() = if (AdmonMediation.instance.admonConfig.featureRVCoolDownPayersEnabled()) {
            rvCoolDownPayers
        } else {
            null
        }

    /**
     * Returns the input unchanged when the feature is off or yields null.
     */
    fun getGrantApprovedData(data: JsonObject): JsonObject {
        var result = data
        rvAfterRewardFeature?.getRvAfterRewardData(result)?.let { result = it }
        return result
    }

    /**
     * Order matters: rvAfterReward receives whatever adSurfacingVideo returned, not the original
     * data.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        var result = data
        adSurfacingVideoFeature?.getSessionData(result)?.let { result = it }
        rvAfterRewardFeature?.getSessionData(result)?.let { result = it }
        return result
    }

    suspend fun initialize() {
        if (AdmonMediation.instance.admonConfig.featureAdSurfacingVideoEnabled()) {
            adSurfacingVideo.initialize()
        }

        if (AdmonMediation.instance.admonConfig.featureReducedRewardedVideoEnabled()) {
            reducedRewardedVideo.initialize()
        }

        if (AdmonMediation.instance.admonConfig.featureRVAfterReward()) {
            rvAfterReward.initialize()
        }

        if (AdmonMediation.instance.admonConfig.featureRVCachingEnabled()) {
            rvCaching.initialize()
        }

        if (AdmonMediation.instance.admonConfig.featureMysteryBoxEnabled()) {
            mysteryBox.initialize()
        }

        // The cool-down feature is set up last because it takes adSurfacingVideo's enabled status,
        // read from the instance directly rather than through the gated getter.
        if (!AdmonMediation.instance.admonConfig.featureRVCoolDownPayersEnabled()) {
            return
        }

        rvCoolDownPayers.updateAdSurfacingVideoFeatureStatus(adSurfacingVideo.isFeatureEnabled)
        rvCoolDownPayers.initialize()
    }

    fun onPopupDismissed(data: JsonObject) {
        try {
            // A missing key, a non-primitive value or a JSON null all become an empty string here.
            val popupName = data["popup"]?.jsonPrimitive?.contentOrNull.orEmpty()
            if (!MediationUtil.isValidString(popupName)) return

            if (popupName == "rvAfterReward") {
                rvAfterRewardFeature?.onPopupDismissed(data)
            }
        } catch (e: Exception) {
            // Swallows any parsing or feature error so a dismissed popup never propagates an
            // exception to the caller.
            Logger.e("Mediation: Max: Feature:", "Exception in onPopupDismissed in video feature controller")
        }
    }

    fun onPuzzleClear() {
        rvAfterRewardFeature?.onPuzzleClear()
    }

    fun onRewardedVideoCompleted(isInterruptedByGame: Boolean): String {
        val source = rvShowParams.source
        // Cleared first, so one set of trigger parameters applies to exactly one completion.
        rvShowParams.source = ""

        AdmonMediation.instance.applicationData.clearScreenOverride()

        val data = buildJsonObject {
             // Rewards are only fetched when the trigger source was mystery_box and the game did
             // not interrupt the video; for example, a completed mystery_box video with rewards
             // "abc" returns {"mystery_box":"abc"}.
             if (source=="mystery_box" && !isInterruptedByGame){
                val rewards = mysteryBoxFeature?.onRvCompleted(source)
                if (rewards != null && rewards.isNotEmpty()) {
                    put("mystery_box", JsonPrimitive(rewards))
                }
            }

        }

        // Callers get an empty string, not "{}", when no feature added anything.
        return if (data.isNotEmpty()) data.toString() else ""
    }

    /**
     * Uses rvCoolDownPayers directly, so it runs even when its config flag is off.
     */
    fun setAdSurfacingValuesReceived() {
        rvCoolDownPayers.updateAdSurfacingCallbackReceived()
        rvCoolDownPayers.calculateValues()
    }

    fun setRvTriggerParameters(data: String) {
        try {
            if (data.isNotEmpty()) {
                // Unknown keys are ignored so extra fields in the trigger JSON do not fail
                // decoding.
                val json = Json { ignoreUnknownKeys = true }
                // Empty input skips this and keeps the previous params.
                rvShowParams = json.decodeFromString<RvShowParams>(data)
                when {
                    rvShowParams.source == "mystery_box" -> {
                        AdmonMediation.instance.applicationData.setScreenOverride("mystery_box")
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "RewardedVideoFeatureController: Error parsing JSON: ${e.message}")
            // Reset on failure so a stale source from an earlier trigger is not applied to the
            // next completion.
            rvShowParams = RvShowParams()
        }
    }
}

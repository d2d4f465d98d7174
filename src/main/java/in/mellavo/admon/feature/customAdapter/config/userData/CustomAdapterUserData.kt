/*
 * Per-user custom adapter state, kept in the file "customAdapterUserData.json": the flow of each
 * format, whether external-flow tracking is sampled in for each ad type (rolled once per sampling
 * rate), and a request id per ad unit. A new user starts from empty data.
 */
package `in`.mellavo.admon.feature.customAdapter.config.userData

import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.random.Random

@Serializable
data class CustomAdapterUserDataField(
    var bannerFlow: String = "",
    var interstitialFlow: String = "",
    var rewardedFlow: String = "",
    val samplingRates: MutableMap<Int, Int> = mutableMapOf(),
    val shouldTrack: MutableMap<Int, Boolean> = mutableMapOf(),
    val requestIds: MutableMap<String, Int> = mutableMapOf(),
)

class CustomAdapterUserData {
    private var data = CustomAdapterUserDataField()
    private val json = Json { ignoreUnknownKeys = true }

    fun loadCustomAdapterUserData(isNewUser: Boolean) {
        if (isNewUser) return
        try {
            DataBaseHelper.getFromFile(FILE_NAME)?.let { data = json.decodeFromString<CustomAdapterUserDataField>(it) }
        } catch (e: Exception) {
            Logger.e("customAdapter: ", "ECA: could not read user data", e)
        }
    }

    fun saveCustomAdapterUserDataToFile() {
        DataBaseHelper.saveToFile(FILE_NAME, json.encodeToString(CustomAdapterUserDataField.serializer(), data))
    }

    fun getCustomAdapterFlowForBanners(): String = data.bannerFlow
    fun setCustomAdapterFlowForBanners(flow: String) { data.bannerFlow = flow }
    fun getCustomAdapterFlowForInterstitial(): String = data.interstitialFlow
    fun setCustomAdapterFlowForInterstitial(flow: String) { data.interstitialFlow = flow }
    fun getCustomAdapterFlowForRewarded(): String = data.rewardedFlow
    fun setCustomAdapterFlowForRewarded(flow: String) { data.rewardedFlow = flow }

    /** Rolls the sampling for this ad type again only when its rate changed. */
    fun setExternalFlowSamplingRate(rate: Int, adType: Int) {
        if (data.samplingRates[adType] == rate && data.shouldTrack.containsKey(adType)) return
        data.samplingRates[adType] = rate
        data.shouldTrack[adType] = Random.nextInt(100) < rate
    }

    /** trackP is the tracking name of the format: "banner", "interstitial" or "w2e". */
    fun getShouldTrackExternalFlow(trackP: String): Boolean {
        val adType = when (trackP) {
            "interstitial" -> MediationConstants.AD_TYPE_INTERSTITIAL
            "banner" -> MediationConstants.AD_TYPE_BANNER
            "w2e" -> MediationConstants.AD_TYPE_REWARDED
            else -> return false
        }
        return data.shouldTrack[adType] ?: false
    }

    fun incrementRequestIdForAdUnit(adUnitId: String) {
        data.requestIds[adUnitId] = (data.requestIds[adUnitId] ?: 0) + 1
    }

    fun getRequestIdForAdUnit(adUnitId: String): Int = data.requestIds[adUnitId] ?: 0

    private companion object {
        const val FILE_NAME = "customAdapterUserData.json"
    }
}

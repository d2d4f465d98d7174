/*
 * Front of the per-player history: FeatureController, the mediation layers and post-bid call it
 * with ad events, purchases and puzzle clears, and read counts and revenue averages from it.
 * Everything is kept by a HistoricClientModel built in initialize over the shared database and
 * settings store; until then every event is dropped and every read returns its empty value.
 * Event methods return at once and write in the background (ExecutorUtil.launchDefault), except
 * onAppPause, which saves before it returns.
 */
package `in`.mellavo.admon.feature.historicalClient

import com.russhwolf.settings.Settings as PrimitiveSettings
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class HistoricalClient {

    private var model: HistoricClientModel? = null

    val isInitialized: Boolean
        get() = model != null

    val userPayerStatus: Boolean
        get() = model?.getUserPayerStatus() ?: false

    suspend fun initialize(database: MainAppDatabase, settings: PrimitiveSettings) {
        val historicModel = HistoricClientModel(database, settings)
        historicModel.createNewDauData()
        val config = AdmonMediation.instance.admonConfig
        historicModel.setUserData(config.totalIAPAmount() > 0, config.totalIAPAmount(), config.purchaseTimestamp(), config.isSubscriber())
        try {
            historicModel.clearPreviousData()
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: could not clear old data", e)
        }
        historicModel.upsertUserWalletBalance(config.walletBalance().toLong(), MediationUtil.midnightTimestamp)
        historicModel.saveData()
        model = historicModel
        Logger.d("Feature:", "HistoricalClient: initialized")
    }

    private fun launch(name: String, block: suspend (HistoricClientModel) -> Unit) {
        val historicModel = model ?: return
        ExecutorUtil.launchDefault({ block(historicModel) },
            { e -> Logger.e("Feature:", "HistoricalClient: $name", e) })
    }

    fun onAdRequest(adUnitName: String) = launch("onAdRequest") { it.upsertAdUnitData(adUnitName, 1, 0, 0) }

    fun onAdLoaded(adUnitName: String) = launch("onAdLoaded") { it.upsertAdUnitData(adUnitName, 0, 1, 0) }

    fun onAdLoaded(adUnitName: String, mediationSource: Int) = onAdLoaded(adUnitName)

    fun onAdLoadFailed(adUnitName: String) = launch("onAdLoadFailed") { it.upsertAdUnitData(adUnitName, 0, 0, 1) }

    fun onAdClick(adType: Int, gamePlacement: Int, mediationSource: Int, adUnitName: String) = launch("onAdClick") {
        val click = ImpressionData(adType.toLong(), gamePlacement.toLong(), mediationSource.toLong(), 0.0, 1, MediationUtil.currentTimestamp, 1.0, adUnitName)
        it.updateAggregatedValuesForImpression(click, 0.0, 0, 1)
    }

    fun onAdHidden() = launch("onAdHidden") { it.saveData() }

    fun onImpressionReceived(adUnitName: String, adType: Int, gamePlacement: Int, mediationSource: Int, revenue: Double, multiplier: Double) =
        launch("onImpressionReceived") {
            it.updateForAdImpression(
                ImpressionData(adType.toLong(), gamePlacement.toLong(), mediationSource.toLong(), revenue, 0, MediationUtil.currentTimestamp, multiplier, adUnitName)
            )
        }

    fun onAppPause() {
        val historicModel = model ?: return
        runBlocking { historicModel.saveData() }
    }

    suspend fun updateUserPurchase(purchaseAmount: Double, isSubscription: Boolean) {
        val historicModel = model ?: return
        historicModel.updateUserPurchase(purchaseAmount, isSubscription)
        historicModel.saveData()
    }

    /**
     * Reads "puzzleType" and "puzzleTime" (seconds) of the cleared puzzle; a clear without a type
     * counts as "main".
     */
    suspend fun onPuzzleClear(data: JsonObject) {
        val historicModel = model ?: return
        val puzzleType = data["puzzleType"]?.jsonPrimitive?.contentOrNull ?: "main"
        val puzzleTime = data["puzzleTime"]?.jsonPrimitive?.intOrNull ?: 0
        historicModel.upsertPuzzleClearData(PuzzleClearData(puzzleType, puzzleTime, false))
        historicModel.saveData()
    }

    fun getAdUnitDayData(adUnitName: String): AdInfo? = model?.getAdUnitDayData(adUnitName)

    fun getAdTypeDayData(adType: Int): AdInfo? = model?.getAdTypeDayData(adType)

    fun incRequestCount(adUnitName: String, adType: Int) {
        model?.incRequestCount(adUnitName, adType)
    }

    fun incGameRequestCountForPlacement(gamePlacement: Int) {
        model?.incGameRequestCountForPlacement(gamePlacement)
    }

    fun getGameRequestCountForPlacement(gamePlacement: Int): AdInfo? = model?.getGameRequestCountForPlacement(gamePlacement)

    fun getTotalCrashesForDauDays(days: Int): Int = model?.getTotalCrashesForDauDays(days) ?: 0

    /**
     * Impressions of this ad type (its own placement, any source) in the day rows from
     * startTimeStamp to endTimeStamp; 0 when there is no history.
     */
    suspend fun getImpsCountLastNDays(adType: Int, startTimeStamp: Long, endTimeStamp: Long): Int {
        val data = model?.getAggregatedDataLastNDays(adType.toLong(), -1, -1, startTimeStamp, endTimeStamp) ?: return 0
        return data["imps"]?.toIntOrNull() ?: 0
    }

    /** Average revenue of the last count impressions of this ad type, or 0.0 without history. */
    suspend fun getAverageRevenueOfLastNImpressions(adType: Int, count: Int): Double {
        val average = model?.getAverageRevenueNImps(adType.toLong(), -1, -1, count.toLong()) ?: return 0.0
        return if (average < 0) 0.0 else average
    }

    /** Number and revenue sum of the last count impressions of this ad type. */
    suspend fun getImpsRevenueSumForAdType(adType: Int, count: Int): Pair<Int, Number> =
        model?.getLastNImpsRevenueSum(adType.toLong(), -1, -1, count) ?: Pair(0, 0.0)

    /**
     * Average revenue per impression of the last count impressions (-1 placement or source means
     * any), or defaultValue when fewer than minImpressions are stored.
     */
    suspend fun getAvgRevenue(adType: Int, gamePlacement: Int, mediationSource: Int, minImpressions: Int, count: Int, defaultValue: Int): Double {
        val historicModel = model ?: return defaultValue.toDouble()
        val (imps, revenue) = historicModel.getLastNImpsRevenueSum(adType.toLong(), gamePlacement.toLong(), mediationSource.toLong(), count)
        return if (imps >= minImpressions && imps > 0) revenue / imps else defaultValue.toDouble()
    }
}

/*
 * Keeps a player's ad, purchase, crash and puzzle history on the client, split between a key-value
 * store and a SQL database. Rolling lists and day-level counters live in memory, are decoded from
 * JSON in the constructor, and are written back only when saveData runs. Impression, aggregated
 * impression, game and ad-unit rows go through the database query objects, always inside
 * withContext(Dispatchers.IO), and most calls log failures and return a fallback value instead of
 * throwing. Three mutexes serialize saving and puzzle-list edits, day-level impression writes and
 * ad-unit writes; the plain counter methods take no lock.
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.MainAppDatabase
import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import com.russhwolf.settings.Settings as KeyValueStore

/**
 * The database is internal, so it is visible within the module, and the write helpers are handed
 * this instance; settings is read in init and written by init and saveData.
 */
class HistoricClientModel(
    internal val database: MainAppDatabase,
    private val settings: KeyValueStore,
) {
    /**
     * Held for the whole IO write in upsertDayLevelData, so day-level writes run one at a time.
     */
    private val dayLevelDataLock = Mutex()
    /**
     * Held for the whole IO write in upsertAdUnitData, so ad-unit writes run one at a time.
     */
    private val adUnitDataLock = Mutex()

    /**
     * Guards both encoding in saveData and the edits to puzzleClearDetails, so the list is not
     * changed while it is being serialized.
     */
    private val saveDataLock = Mutex()
    /**
     * Newest entry first. Every add is followed by a removal once the size reaches 100, so the
     * list stays at 99 or fewer: 99 entries plus one add makes 100, and the last one is then
     * dropped.
     */
    private var puzzleClearDetails = mutableListOf<PuzzleClearData>()
    /**
     * One entry per UTC day, newest first, capped at 99 in the same way as the puzzle list.
     */
    private var crashesData = mutableListOf<CrashesData>()
    private var userData: UserData
    private var adUnitDayData: AdUnitDayData
    private var adTypeDayData: AdTypeDayRequest
    private var gameRequestDayData: GameRequestDayData

    /**
     * A missing key yields an empty or default value. Json.decodeFromString throws on malformed
     * input, and nothing here catches it, so a bad stored value fails construction.
     */
    init {
        val puzzleClearsJson = settings.getStringOrNull("PUZZLE_CLEARS_DATA_STORE")
        puzzleClearDetails = puzzleClearsJson?.let {
            Json.decodeFromString<MutableList<PuzzleClearData>>(it)
        } ?: mutableListOf()

        val crashesJson = settings.getStringOrNull("CRASHES_DATA_STORE")
        crashesData = crashesJson?.let {
            Json.decodeFromString<MutableList<CrashesData>>(it)
        } ?: mutableListOf()

        val userDataJson = settings.getStringOrNull("USER_DATA_STORE")
        userData = userDataJson?.let {
            Json.decodeFromString<UserData>(it)
        } ?: UserData(-1, false, false, 0.0, mutableMapOf(), false, -1, 0, -1, -1)

        val adUnitDayJson = settings.getStringOrNull("AD_UNIT_DAY_DATA")
        adUnitDayData = adUnitDayJson?.let {
            Json.decodeFromString<AdUnitDayData>(it)
        } ?: AdUnitDayData(mutableMapOf())

        val adTypeDayJson = settings.getStringOrNull("AD_TYPE_DAY_DATA")
        adTypeDayData = adTypeDayJson?.let {
            Json.decodeFromString<AdTypeDayRequest>(it)
        } ?: AdTypeDayRequest(mutableMapOf())

        val gameRequestDayJson = settings.getStringOrNull("GAME_REQUEST_DAY_DATA")
        gameRequestDayData = gameRequestDayJson?.let {
            Json.decodeFromString<GameRequestDayData>(it)
        } ?: GameRequestDayData(mutableMapOf())

        val lastDauTimeStamp = settings.getStringOrNull("LAST_DAU_MIDNIGHT_TIME_STORE")

        // Day level counters only hold data of the current day
        if (lastDauTimeStamp != null) {
            // The stored value is the local midnight recorded at the previous construction. A
            // different day clears all three day maps, and toLong throws if the stored text is not
            // a number. On the first run there is no stored value, so no reset happens.
            if (lastDauTimeStamp.toLong() != MediationUtil.midnightTimestamp) {
                adUnitDayData = AdUnitDayData(mutableMapOf())
                adTypeDayData = AdTypeDayRequest(mutableMapOf())
                gameRequestDayData = GameRequestDayData(mutableMapOf())
            }
        }
        // This is written right away rather than in saveData, so the next construction compares
        // against today even if saveData never runs.
        settings.putString("LAST_DAU_MIDNIGHT_TIME_STORE", MediationUtil.midnightTimestamp.toString())
    }

    /**
     * Increments the per-unit and per-type counters together. The first request of the day creates
     * AdInfo(1); for example, two calls for "unitA" with type 1 leave both counters at 2. The
     * changes stay in memory until saveData runs.
     */
    fun incRequestCount(adUnitName: String, adType: Int) {
        if (adUnitDayData.dayDataMap.containsKey(adUnitName)) {
            adUnitDayData.dayDataMap[adUnitName]!!.requestCount++
        } else {
            adUnitDayData.dayDataMap[adUnitName] = AdInfo(1)
        }
        if (adTypeDayData.dayDataMap.containsKey(adType)) {
            adTypeDayData.dayDataMap[adType]!!.requestCount++
        } else {
            adTypeDayData.dayDataMap[adType] = AdInfo(1)
        }
    }

    /**
     * Returns null when no request has been counted for this unit since the last day reset.
     */
    fun getAdUnitDayData(adUnitName: String): AdInfo? {
        return adUnitDayData.dayDataMap[adUnitName]
    }

    fun getAdTypeDayData(adType: Int): AdInfo? {
        return adTypeDayData.dayDataMap[adType]
    }

    fun getUserPayerStatus(): Boolean {
        return userData.isUserPayer
    }

    fun getUserSubscriptionStatus(): Boolean {
        return userData.isUserSubscriber
    }

    fun getTotalIapRev(): Double {
        return userData.lifetimeIapRevenueSum
    }

    /**
     * Clears only the in-memory list; the stored copy changes on the next saveData.
     */
    fun resetCrashesDataForUser() {
        crashesData.clear()
    }

    /**
     * Uses UTC midnight, unlike the local midnight used for the day counters. A zero-count entry
     * is prepended only when the list is empty or its head belongs to another day, so repeated
     * calls on the same day add one entry.
     */
    fun createNewDauData() {
        if (crashesData.size == 0 || crashesData[0].midNightTimeStamp != MediationUtil.midnightUtcTimestamp) {
            val createNewCrash = CrashesData(MediationUtil.midnightUtcTimestamp, 0)
            crashesData.add(0, createNewCrash)
            if (crashesData.size >= 100) {
                crashesData.removeLastOrNull()
            }
        }
    }

    /**
     * The Int stamp is widened to Long for the comparison, and a match replaces the count rather
     * than adding to it. An empty list returns silently. When no day matches, nothing is stored
     * and a tracking event is sent instead.
     */
    fun updateCrashesData(midNightTimeStamp: Int, crashesCount: Int) {
        if (crashesData.size == 0) {
            return
        }
        for (i in 0 until crashesData.size) {
            if (crashesData[i].midNightTimeStamp == midNightTimeStamp.toLong()) {
                crashesData[i].crashesCount = crashesCount
                return
            }
        }
        val str = "$crashesCount@$midNightTimeStamp"
        // Counts are joined in list order, newest first, so counts 3, 0 and 1 give "3@0@1".
        val allDau = crashesData.joinToString(separator = "@") { it.crashesCount.toString() }
        val appData = AdmonMediation.instance.applicationData
        // With currentPhase 4 this gives "4@@". When phaseLogicToRun is 2 and previousPhase is 3,
        // it gives "4@@3".
        var stamps = "${appData.getCurrentPhase()}@@"
        if (appData.getPhaseLogicToRun() == 2) {
            stamps += "${appData.getPreviousPhase()}"
        }
        AdmonMediation.instance.mediation.track(
            "ad_crashes_bounce",
            "firebase_validation",
            "selective_de_init",
            str,
            allDau,
            "",
            stamps
        )
    }

    /**
     * Sums the first min(days, size) entries, which are the most recent days. For example, days =
     * 7 with 3 entries sums all 3, and a zero or negative days value returns 0.
     */
    fun getTotalCrashesForDauDays(days: Int): Int {

        var totalCrashes = 0
        val minDays = minOf(days, crashesData.size)

        for (entries in 0 until minDays) {
            totalCrashes += crashesData[entries].crashesCount
        }
        return totalCrashes
    }

    /**
     * The payer and subscriber flags are overwritten and can turn false. The timestamp and
     * lifetime revenue only move upward: with 12.5 stored, passing 10.0 keeps 12.5.
     */
    fun setUserData(isPayer: Boolean, iapRevenue: Double, lastPurchaseTimestamp: Long, isSubscriber: Boolean) {

        userData.isUserPayer = isPayer
        userData.isUserSubscriber = isSubscriber
        if (lastPurchaseTimestamp > userData.lastPurchaseTimeStamp) {
            userData.lastPurchaseTimeStamp = lastPurchaseTimestamp
        }
        if (iapRevenue > userData.lifetimeIapRevenueSum) {
            userData.lifetimeIapRevenueSum = iapRevenue
        }
    }

    /**
     * Adds to the totals instead of replacing them. Purchases of 1.99 and 4.99 on the same local
     * day give a day entry of 6.98 and raise the lifetime sum by 6.98. When isSubscribed is false,
     * the subscriber flag is left as it is.
     */
    fun updateUserPurchase(purchasePrice: Double, isSubscribed: Boolean) {
        userData.lastPurchaseTimeStamp = MediationUtil.currentTimestamp
        userData.isUserPayer = true
        userData.lifetimeIapRevenueSum += purchasePrice
        val currentMidnightTimestamp = MediationUtil.midnightTimestamp
        userData.dayLevelIapSum[currentMidnightTimestamp] = (userData.dayLevelIapSum[currentMidnightTimestamp] ?: 0.0) + purchasePrice
        if (isSubscribed) {
            userData.isUserSubscriber = true
        }
    }

    /**
     * Threshold used by updateImpressionLevelData: 500 for adType 2 and 100 for any other type.
     */
    private fun getImpressionLimitForAdType(adType: Int): Int {
        return if (adType == MediationConstants.AD_TYPE_BANNER) {
            500
        } else {
            100
        }
    }

    /**
     * Writes all six keys in sequence under saveDataLock. If one encode or put throws, the keys
     * already written keep their new values, and the error is logged with the current crash list.
     * The day-reset stamp is not written here.
     */
    suspend fun saveData() {
        try {

            saveDataLock.withLock {
                settings.putString("PUZZLE_CLEARS_DATA_STORE", Json.encodeToString(puzzleClearDetails))
                settings.putString("USER_DATA_STORE", Json.encodeToString(userData))
                settings.putString("CRASHES_DATA_STORE", Json.encodeToString(crashesData))
                settings.putString("AD_UNIT_DAY_DATA", Json.encodeToString(adUnitDayData))
                settings.putString("AD_TYPE_DAY_DATA", Json.encodeToString(adTypeDayData))
                settings.putString("GAME_REQUEST_DAY_DATA", Json.encodeToString(gameRequestDayData))
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: saveData getting null in crashes: $crashesData", e)
        }
    }

    // ############# Helper functions #############

    suspend fun upsertAdUnitData(adUnitName: String, requestCount: Long, loadCount: Long, loadFailCount: Long) {
        // The lock is held across the IO switch, so a slow write delays other ad-unit upserts. Any
        // exception is logged with the four values and is not rethrown.
        adUnitDataLock.withLock {
            try {
                withContext(Dispatchers.IO) {
                    writeAdUnitData(this@HistoricClientModel, adUnitName, requestCount, loadCount, loadFailCount)
                }
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: upsertAdUnitData: $adUnitName:$requestCount:$loadCount:$loadFailCount", e)
            }
        }
    }
    /**
     * The in-memory prepend happens under the lock, but the database write runs after the lock is
     * released. A failed write does not remove the in-memory entry. The midnight used for the row
     * is taken before the write.
     */
    suspend fun upsertPuzzleClearData(puzzleClearData: PuzzleClearData) {
        saveDataLock.withLock {
            puzzleClearDetails.add(0, puzzleClearData)
            if (puzzleClearDetails.size >= 100) {
                puzzleClearDetails.removeLastOrNull()
            }
        }
        val midNightTimeStamp = MediationUtil.midnightTimestamp
        try {
            withContext(Dispatchers.IO) { writePuzzleClearData(this@HistoricClientModel, midNightTimeStamp, puzzleClearData) }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: upsertPuzzleClearData: $puzzleClearData", e)
        }
    }
    /**
     * Marks only the newest clear, so it must follow upsertPuzzleClearData for the clear it refers
     * to. An empty list is left unchanged.
     */
    suspend fun updateInterstitialSeenOnPuzzleClear() {
        saveDataLock.withLock {
            if (puzzleClearDetails.size >= 1) {
                puzzleClearDetails[0].interstitialShown = true
            }
        }
    }
    /**
     * The three writes run in order and each catches its own errors, so a failure in the
     * impression-level step does not stop the day-level or lifetime steps.
     */
    suspend fun updateForAdImpression(impressionData: ImpressionData) {
        updateImpressionLevelData(impressionData)
        upsertDayLevelData(impressionData)
        upsertLifetimeData(impressionData)
    }
    /**
     * Unlike the day-level write, this takes no lock. Errors are logged and swallowed.
     */
    suspend fun updateAggregatedValuesForImpression(impressionData: ImpressionData, ecpm: Double, isValidImpression: Long, clicks: Long) {
        try {
            withContext(Dispatchers.IO) {
                writeAggregatedValuesForImpression(this@HistoricClientModel, impressionData, ecpm, isValidImpression, clicks)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: updateAggregatedValuesForImpression: Data: $impressionData", e)
        }
    }
    /**
     * Works on today's "main" row. A new row stores the balance with zeros in the other two
     * columns. An existing row receives the difference from its stored balance: stored 150 and new
     * 200 pass 50.
     */
    suspend fun upsertUserWalletBalance(walletBalance: Long, midNightTimeStamp: Long) {
        try {
            withContext(Dispatchers.IO) {
                val row = database.aggregatedGameDataQueries.getData(midNightTimeStamp, "main").executeAsOneOrNull()
                if (row == null) {
                    database.aggregatedGameDataQueries.insert(midNightTimeStamp, "main", 0, 0, walletBalance)
                } else {
                    database.aggregatedGameDataQueries.incrementData(0, 0, walletBalance - row.walletBalance, midNightTimeStamp, "main")
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: upsertUserWalletBalance: $walletBalance", e)
        }
    }

    /**
     * Sums every row in the range and converts the counts to Int. Two rows with revenue 0.5 and
     * 0.25 give "0.75". No rows give zeros, but a failure gives an empty map, so callers must
     * handle missing keys.
     */
    suspend fun getAggregatedDataLastNDays(adType: Long, gamePlacement: Long, mediationSource: Long, startTimeStamp: Long, endTimeStamp: Long): MutableMap<String, String> {
        return try {
            withContext(Dispatchers.IO) {
                var revenueSum = 0.0
                var impSum = 0
                var clicks = 0

                val rows = database.aggregatedImpressionDataQueries.getLatestNDaysData(adType, gamePlacement, mediationSource, startTimeStamp, endTimeStamp).executeAsList()
                for (row in rows) {
                    revenueSum += row.revenueSum
                    impSum += row.countOfImpressions.toInt()
                    clicks += row.clicks.toInt()
                }
                val dataMap = mutableMapOf<String, String>()
                dataMap["revenue_sum"] = "$revenueSum"
                dataMap["clicks"] = "$clicks"
                dataMap["imps"] = "$impSum"
                dataMap
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getAggregatedDataLastNDays", e)
            mutableMapOf()
        }
    }
    /**
     * Returns the puzzle count first and the total clear time second. A failure returns (0, 0),
     * which looks the same as an empty range.
     */
    suspend fun getPuzzleClearDetailsLastNDays(startTimeStamp: Long, endTimeStamp: Long): Pair<Long, Long> {
        return try {
            withContext(Dispatchers.IO) {
                var puzzleCount = 0L
                var clearTime = 0L

                val rows = database.aggregatedGameDataQueries.getLatestNDaysData(startTimeStamp, endTimeStamp).executeAsList()
                for (row in rows) {
                    clearTime += row.puzzleClearTime
                    puzzleCount += row.puzzleCount
                }
                Pair(puzzleCount, clearTime)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getPuzzleClearDetailsLastNDays", e)
            Pair(0L, 0L)
        }
    }
    /**
     * Not suspending and not wrapped in try: it runs on the caller's thread, and query errors
     * reach the caller. The result is the number of rows the query returns for the range.
     */
    fun getDauDaysLastNDays(startTimeStamp: Long, endTimeStamp: Long): Int {
        val row = database.aggregatedGameDataQueries.getLatestNDaysData(startTimeStamp, endTimeStamp).executeAsList()
        return row.size
    }
    /**
     * Reads the in-memory day map rather than the database, with inclusive bounds. Keys at D-1 and
     * D both count for the range D-1..D.
     */
    fun getIapSumLastNDays(startTimeStamp: Long, endTimeStamp: Long): Double {
        return try {
            var iapSum = 0.0
            for (cts in userData.dayLevelIapSum.keys) {
                if (cts.toLong() in startTimeStamp..endTimeStamp) {
                    iapSum += userData.dayLevelIapSum[cts]!!.toDouble()
                }
            }
            iapSum
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getIapSumLastNDays", e)
            0.0
        }
    }
    /**
     * Catches errors inside the lock, so a failed write still releases it.
     */
    private suspend fun upsertDayLevelData(impressionData: ImpressionData) {
        dayLevelDataLock.withLock {
            try {
                withContext(Dispatchers.IO) {
                    writeDayLevelData(impressionData, this@HistoricClientModel)
                }
            } catch (e: Exception) {
                Logger.e("Feature:", "HistoricalClient: upsertDayLevelData: Data: $impressionData", e)
            }
        }
    }
    /**
     * A missing row, or a row whose revenue sum is null, is created with this impression as its
     * first entry, with a count of 1. Otherwise the revenue, a count of 1 and the clicks are
     * passed to updateLifetime.
     */
    private suspend fun upsertLifetimeData(impressionData: ImpressionData) {
        try {
            withContext(Dispatchers.IO) {
                val row = database.aggregatedImpressionDataQueries.getLifetime(impressionData.adType, impressionData.gamePlacement, impressionData.mediationSource).executeAsOneOrNull()
                if (row?.revenueSum == null) {
                    database.aggregatedImpressionDataQueries.insertLifetime(impressionData.revenue, 1, impressionData.clicks, impressionData.adType, impressionData.gamePlacement, impressionData.mediationSource)
                } else {
                    database.aggregatedImpressionDataQueries.updateLifetime(impressionData.revenue, 1, impressionData.clicks, impressionData.adType, impressionData.gamePlacement, impressionData.mediationSource)
                }
            }

        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: upsertLifetimeData: Data: $impressionData", e)
        }
    }
    /**
     * When the stored count for this type, placement and source is strictly above the limit (for
     * example, 501 rows for type 2), checkImpressionLimit runs before the insert. An impression
     * with the same timestamp is not inserted again and only emits a debug event.
     */
    suspend fun updateImpressionLevelData(impressionData: ImpressionData) {
        try {
            withContext(Dispatchers.IO) {
                val impressionLimit = getImpressionLimitForAdType(impressionData.adType.toInt())

                val count = database.impressionLevelDataQueries.getRecordCount(impressionData.adType, impressionData.gamePlacement, impressionData.mediationSource).executeAsOneOrNull()

                if (count != null && count > impressionLimit) {
                    database.impressionLevelDataQueries.checkImpressionLimit(impressionData.adType, impressionData.gamePlacement, impressionData.mediationSource)
                }

                val existingImpression = database.impressionLevelDataQueries.getImpression(impressionData.adType, impressionData.gamePlacement, impressionData.mediationSource, impressionData.timeStamp).executeAsOneOrNull()

                if (existingImpression == null) {
                    database.impressionLevelDataQueries.insert(impressionData.adType, impressionData.gamePlacement, impressionData.mediationSource, impressionData.revenue, impressionData.timeStamp, impressionData.multiplier)
                } else {
                    AdmonMediation.instance.mediation.trackDebug("historic_debug", "impression_already_present", impressionData.toString(), "", "", "")
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: updateImpressionLevelData: Data: $impressionData", e)
        }
    }
    /**
     * Returns -1 when the query gives no row or throws, so callers can tell that case apart from a
     * real 0.
     */
    suspend fun getImpsSinceTimeStamp(adType: Long, gamePlacement: Long, mediationSource: Long, timeStamp: Long): Int {
        return try {
            withContext(Dispatchers.IO) {
                val impsCount = database.impressionLevelDataQueries.getImpsCountSinceTimeStamp(adType, gamePlacement, mediationSource, timeStamp).executeAsOneOrNull()

                impsCount?.toInt() ?: -1
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            -1
        }
    }

    /**
     * Uses the same record count as the limit check, with -1 for no row or an error.
     */
    suspend fun getImpressionCount(adType: Long, gamePlacement: Long, mediationSource: Long): Int {
        return try {
            withContext(Dispatchers.IO) {
                val impCount = database.impressionLevelDataQueries.getRecordCount(adType, gamePlacement, mediationSource).executeAsOneOrNull()
                impCount?.toInt() ?: -1
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getImpressionCount", e)
            -1
        }
    }
    fun getTotalCrashesEntries(): Int {
        return crashesData.size
    }
    /**
     * Counts the rows the query returns, up to count, and sums their revenue. Fewer stored
     * impressions give a smaller first value, and an error gives (0, 0.0).
     */
    suspend fun getLastNImpsRevenueSum(adType: Long, gamePlacement: Long, mediationSource: Long, count: Int): Pair<Int, Double> {
        var impsCount = 0
        var revUsd = 0.0
        return try {
            withContext(Dispatchers.IO) {
                val data = database.impressionLevelDataQueries.getNImpressionsOfType(adType, gamePlacement, mediationSource, count.toLong()).executeAsList()
                for (row in data) {
                    impsCount++
                    revUsd += row.revenue
                }
                Pair(impsCount, revUsd)
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            Pair(0, 0.0)
        }
    }
    /**
     * Returns -1.0 when there is no row, the average column is null, or the query throws.
     */
    suspend fun getAverageRevenueNImps(adType: Long, gamePlacement: Long, mediationSource: Long, count: Long): Double {
        return try {
            withContext(Dispatchers.IO) {
                val data = database.impressionLevelDataQueries.getNImpressionRevenueAverage(adType, gamePlacement, mediationSource, count).executeAsOneOrNull()
                data?.average_revenue ?: -1.0
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getAverageRevenueNImps", e)
            -1.0
        }
    }
    /**
     * Returns an empty list on error, which looks the same as having no impressions.
     */
    suspend fun getRevenueLatestNImps(adType: Long, gamePlacement: Long, mediationSource: Long, count: Long): MutableList<Double> {
        return try {
            withContext(Dispatchers.IO) {
                database.impressionLevelDataQueries.getNImpressionsOfType(adType, gamePlacement, mediationSource, count).executeAsList().map { it.revenue }.toMutableList()
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getRevenueLatestNImps", e)
            mutableListOf()
        }
    }
    /**
     * Deletes rows older than the D-minus-28 midnight from the three aggregated tables; the
     * impression-level table is not touched here. There is no try, so database errors reach the
     * caller.
     */
    suspend fun clearPreviousData() {
        withContext(Dispatchers.IO) {
            val dataRetentionDays = 28L
            val queryTimeStamp = MediationUtil.getDMinusNthDayMidnightTimestamp(dataRetentionDays)

            // Delete data older than the retention timestamp from all tables
            database.aggregatedImpressionDataQueries.deletePreviousData(queryTimeStamp)
            database.aggregatedGameDataQueries.deletePreviousData(queryTimeStamp)
            database.aggregatedAdUnitDataQueries.deletePreviousData(queryTimeStamp)
        }
    }

    /**
     * Returns null when this placement has made no request since the last day reset.
     */
    fun getGameRequestCountForPlacement(gamePlacement: Int): AdInfo? {
        return gameRequestDayData.dayDataMap[gamePlacement]
    }

    /**
     * Same day-level counting as incRequestCount, keyed by game placement, in memory only until
     * saveData.
     */
    fun incGameRequestCountForPlacement(gamePlacement: Int) {
        if (gameRequestDayData.dayDataMap.containsKey(gamePlacement)) {
            gameRequestDayData.dayDataMap[gamePlacement]!!.requestCount++
        } else {
            gameRequestDayData.dayDataMap[gamePlacement] = AdInfo(1)
        }
    }

    /**
     * Three outcomes: no row returns null, a row returns its values with null columns shown as
     * "0", and an exception returns the zero-filled map.
     */
    suspend fun getLifetimeData(adType: Long, gamePlacement: Long, mediationSource: Long): MutableMap<String, String>? {
        val dataMap = mutableMapOf<String, String>()

        dataMap["revenue_sum"] = "0"
        dataMap["clicks"] = "0"
        dataMap["imps"] = "0"

        return try {
            withContext(Dispatchers.IO) {
                val row = database.aggregatedImpressionDataQueries.getLifetime(adType, gamePlacement, mediationSource).executeAsOneOrNull()
                if (row == null) {
                    null
                } else {
                    dataMap["revenue_sum"] = row.revenueSum?.toString() ?: "0"
                    dataMap["clicks"] = row.clicks?.toString() ?: "0"
                    dataMap["imps"] = row.countOfImpressions?.toString() ?: "0"
                    dataMap
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getLifetimeData", e)
            dataMap
        }
    }

    /**
     * Passes today's local midnight to the query and returns its MAX column, or 0 when that is
     * null or the query fails.
     */
    suspend fun getLastDauMidNightTimeStamp(): Long {
        return try {
            withContext(Dispatchers.IO) {
                val currentTimestamp = MediationUtil.midnightTimestamp
                val row = database.aggregatedGameDataQueries.getLastDauDayTimeStamp(currentTimestamp).executeAsOneOrNull()
                row?.MAX ?: 0L
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: getLastDauMidNightTimeStamp", e)
            0L
        }
    }

    // Historic Migrations

    suspend fun migrateImpsData(adPlacement: List<Double>, timeStamp: Long) {
        try {
            withContext(Dispatchers.IO) {
                writeMigratedImps(adPlacement, this@HistoricClientModel, timeStamp)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: migrateImpsData", e)
        }
    }

    /**
     * Appends after the existing entries, in source order. An index is skipped unless all three
     * source lists reach it, and the interstitial flag is true only when the value converts to 1.
     * The loop stops the first time the list reaches 100, leaving 99. It takes no lock and does
     * not save.
     */
    fun migratePuzzleData(migrationData: HistoricClientMigration) {
        try {
            for (i in migrationData.last100PuzzleType.indices) {
                if (i < migrationData.last100PuzzleType.size &&
                    i < migrationData.last100PuzzleClearTime.size &&
                    i < migrationData.last100PuzzleClearInterstitialRelation.size
                ) {
                    val update = PuzzleClearData(migrationData.last100PuzzleType[i], migrationData.last100PuzzleClearTime[i].toInt(), migrationData.last100PuzzleClearInterstitialRelation[i].toInt() == 1)
                    puzzleClearDetails.add(update)
                    if (puzzleClearDetails.size >= 100) {
                        puzzleClearDetails.removeLastOrNull()
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: migratePuzzleData", e)
        }
    }

    suspend fun migrateAggregatedPuzzleData(migrationData: HistoricClientMigration) {
        try {
            withContext(Dispatchers.IO) {
                writeMigratedPuzzleData(migrationData, this@HistoricClientModel)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: migrateAggregatedPuzzleData", e)
        }
    }

    suspend fun migrateAggregatedImpressionData(migrationData: MutableMap<Long, Pair<Int, Double>>, timeStamp: Long) {
        try {
            withContext(Dispatchers.IO) {
                writeMigratedImpressions(migrationData, this@HistoricClientModel, timeStamp)
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: migrateAggregatedImpressionData", e)
        }
    }

    /**
     * Each pair's first value goes through MediationUtil.convertToMilliSeconds to become the day
     * stamp, and its second value becomes the count. Entries are appended after the existing ones,
     * and the loop stops once the cap leaves 99 entries.
     */
    fun migrateCrashesData(historicData: MutableList<Pair<Number, Number>>) {
        try {
            for (tpl in historicData) {
                val update = CrashesData(MediationUtil.convertToMilliSeconds(tpl.first.toLong()), tpl.second.toInt())
                crashesData.add(update)
                if (crashesData.size >= 100) {
                    crashesData.removeLastOrNull()
                    break
                }
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: migrateCrashesData", e)
        }
    }

    /**
     * Clears the database and both rolling lists, then saves. User data and the day counters are
     * left as they are and are written back unchanged.
     */
    suspend fun resetHistoricData() {
        DataBaseHelper.truncateDatabase()
        puzzleClearDetails.clear()
        crashesData.clear()
        saveData()
    }


    /**
     * Logs up to 100 rows from each table, passing 100 to every get, followed by the in-memory
     * user data and puzzle list. Errors are only logged.
     */
    suspend fun showAllImpressionData() {
        try {

            withContext(Dispatchers.IO) {
                Logger.d("Feature:", "HistoricalClient: impression Historical data: ${
                    database.impressionLevelDataQueries.get(100).executeAsList()
                }")
                Logger.d("Feature:", "HistoricalClient: aggregate Historical data: ${
                    database.aggregatedImpressionDataQueries.get(100).executeAsList()
                }")
                Logger.d("Feature:", "HistoricalClient: aggregate puzzle data: ${
                    database.aggregatedGameDataQueries.get(100).executeAsList()
                }")
                Logger.d("Feature:", "HistoricalClient: aggregate adUnit data: ${
                    database.aggregatedAdUnitDataQueries.get(100).executeAsList()
                }")
                Logger.d("Feature:", "HistoricalClient: user data: $userData")
                Logger.d("Feature:", "HistoricalClient: aggregate puzzleClearData: $puzzleClearDetails")
            }
        } catch (e: Exception) {
            Logger.e("Feature:", "HistoricalClient: showAllImpressionData", e)
        }
    }
}

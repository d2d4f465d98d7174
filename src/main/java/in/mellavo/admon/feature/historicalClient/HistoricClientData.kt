/*
 * Records kept by HistoricClientModel: the JSON-stored lists and day counters (serializable) and
 * the values one impression carries into the database.
 */
package `in`.mellavo.admon.feature.historicalClient

import kotlinx.serialization.Serializable

@Serializable
data class PuzzleClearData(val puzzleType: String, val clearTime: Int, var interstitialShown: Boolean)

@Serializable
data class CrashesData(val midNightTimeStamp: Long, var crashesCount: Int)

@Serializable
data class UserData(
    var lastPurchaseTimeStamp: Long,
    var isUserPayer: Boolean,
    var isUserSubscriber: Boolean,
    var lifetimeIapRevenueSum: Double,
    val dayLevelIapSum: MutableMap<Long, Double>,
    var isDataMigrated: Boolean,
    var firstPurchaseTimeStamp: Long,
    var purchaseCount: Int,
    var subscriptionTimeStamp: Long,
    var lastDauMidNightTimeStamp: Long,
)

@Serializable
data class AdInfo(var requestCount: Int)

@Serializable
data class AdUnitDayData(val dayDataMap: MutableMap<String, AdInfo>)

@Serializable
data class AdTypeDayRequest(val dayDataMap: MutableMap<Int, AdInfo>)

@Serializable
data class GameRequestDayData(val dayDataMap: MutableMap<Int, AdInfo>)

/**
 * One impression (or click) as written to the database; ids are Long as the tables store them.
 */
data class ImpressionData(
    val adType: Long,
    val gamePlacement: Long,
    val mediationSource: Long,
    val revenue: Double,
    val clicks: Long,
    val timeStamp: Long,
    val multiplier: Double = 1.0,
    val adUnitName: String = "",
)

/**
 * History kept by an earlier client version, handed over once.
 */
data class HistoricClientMigration(
    val last100PuzzleType: List<String>,
    val last100PuzzleClearTime: List<Number>,
    val last100PuzzleClearInterstitialRelation: List<Number>,
)

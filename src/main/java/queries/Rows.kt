/*
 * Row types of the historical-client database (schema in in.mellavo.admon.admon.MainAppDatabaseImpl):
 * one per table, plus the projections of the aggregate queries.
 */
package queries

data class AdUnitData(
    val adUnitName: String,
    val midNightTimeStamp: Long,
    val requestCount: Long,
    val loadCount: Long,
    val loadFailCount: Long,
)

data class AggregatedGameData(
    val midNightTimeStamp: Long,
    val puzzleType: String,
    val puzzleCount: Long,
    val puzzleClearTime: Long,
    val walletBalance: Long,
)

data class AggregatedImpressionData(
    val midNightTimeStamp: Long,
    val adType: Long,
    val gamePlacement: Long,
    val mediationSource: Long,
    val adUnitName: String,
    val revenueSum: Double,
    val countOfImpressions: Long,
    val clicks: Long,
)

/**
 * Field order matches the column positions 0 to 5 that ImpressionLevelDataQueries.row reads.
 */
data class ImpressionLevelData(
    val adType: Long,
    val gamePlacement: Long,
    val mediationSource: Long,
    val revenue: Double,
    val timeStamp: Long,
    val multiplier: Double,
)

/**
 * Every field is nullable, so a caller must handle an aggregate that came back NULL.
 */
data class GetLifetime(
    val revenueSum: Double?,
    val countOfImpressions: Long?,
    val clicks: Long?,
)

/**
 * This is null when no row matches, since AVG over an empty set yields NULL.
 */
data class GetNImpressionRevenueAverage(
    val average_revenue: Double?,
)

data class GetLastDauDayTimeStamp(
    val MAX: Long?,
)

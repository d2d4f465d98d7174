/*
 * Database writes of HistoricClientModel, each run by the model inside withContext(Dispatchers.IO)
 * on its own database. Day rows are keyed by today's local midnight (MediationUtil.midnightTimestamp).
 */
package `in`.mellavo.admon.feature.historicalClient

import `in`.mellavo.admon.util.MediationUtil

/** Adds the three counts to the ad unit's row of today. */
internal fun writeAdUnitData(model: HistoricClientModel, adUnitName: String, requestCount: Long, loadCount: Long, loadFailCount: Long) {
    model.database.aggregatedAdUnitDataQueries.upsertData(adUnitName, MediationUtil.midnightTimestamp, requestCount, loadCount, loadFailCount)
}

/** Counts one clear of this puzzle type, with its clear time, in the day's game row. */
internal fun writePuzzleClearData(model: HistoricClientModel, midNightTimeStamp: Long, puzzleClearData: PuzzleClearData) {
    val queries = model.database.aggregatedGameDataQueries
    if (queries.getData(midNightTimeStamp, puzzleClearData.puzzleType).executeAsOneOrNull() == null) {
        queries.insert(midNightTimeStamp, puzzleClearData.puzzleType, 1, puzzleClearData.clearTime.toLong(), 0)
    } else {
        queries.incrementData(1, puzzleClearData.clearTime.toLong(), 0, midNightTimeStamp, puzzleClearData.puzzleType)
    }
}

/** Adds revenue, impression count and clicks to the day row of this ad type, placement, source and unit. */
internal fun writeAggregatedValuesForImpression(model: HistoricClientModel, impressionData: ImpressionData, ecpm: Double, isValidImpression: Long, clicks: Long) {
    model.database.aggregatedImpressionDataQueries.upsertData(
        MediationUtil.getMidnightTimestamp(impressionData.timeStamp), impressionData.adType, impressionData.gamePlacement,
        impressionData.mediationSource, impressionData.adUnitName, ecpm, isValidImpression, clicks
    )
}

/** One impression into its day row: its revenue, a count of 1 and its clicks. */
internal fun writeDayLevelData(impressionData: ImpressionData, model: HistoricClientModel) {
    writeAggregatedValuesForImpression(model, impressionData, impressionData.revenue, 1, impressionData.clicks)
}

/** Old interstitial revenues, newest first, stored as impressions one second apart before timeStamp. */
internal fun writeMigratedImps(revenues: List<Double>, model: HistoricClientModel, timeStamp: Long) {
    revenues.forEachIndexed { i, revenue ->
        model.database.impressionLevelDataQueries.insert(1, 1, 0, revenue, timeStamp - i, 1.0)
    }
}

/** Old puzzle clears, counted into today's game rows. */
internal fun writeMigratedPuzzleData(migrationData: HistoricClientMigration, model: HistoricClientModel) {
    val midnight = MediationUtil.midnightTimestamp
    val count = minOf(migrationData.last100PuzzleType.size, migrationData.last100PuzzleClearTime.size)
    for (i in 0 until count) {
        writePuzzleClearData(model, midnight, PuzzleClearData(migrationData.last100PuzzleType[i], migrationData.last100PuzzleClearTime[i].toInt(), false))
    }
}

/** Old per-ad-type totals (ad type to count and revenue), added to the lifetime rows. */
internal fun writeMigratedImpressions(migrationData: MutableMap<Long, Pair<Int, Double>>, model: HistoricClientModel, timeStamp: Long) {
    val queries = model.database.aggregatedImpressionDataQueries
    for ((adType, totals) in migrationData) {
        if (queries.getLifetime(adType, adType, 0).executeAsOneOrNull()?.revenueSum == null) {
            queries.insertLifetime(totals.second, totals.first.toLong(), 0, adType, adType, 0)
        } else {
            queries.updateLifetime(totals.second, totals.first.toLong(), 0, adType, adType, 0)
        }
    }
}

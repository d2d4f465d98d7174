/*
 * Plain mutable holder for ad timestamps, rewarded video counters and current-view flags. Fields
 * start at zero, false or empty, and nothing here keeps them consistent.
 */
package `in`.mellavo.admon.data

class AdDataField {
    var lastAudioViewTime: Long = 0L
    var lastAudioCloseTime: Long = 0L
    var lastAudioOptOutTime: Long = 0L
    var lastRewardedVideoCloseTime: Long = 0L
    var capRVCount: Int = 0
    var sessionRVWatched: Int = 0
    var sessionCoinGranted: Int = 0
    var sessionRVCapHit: Int = 0
    var prevSessionRVWatched: Int = 0
    var prevSessionCoinGranted: Int = 0
    var prevSessionRVCapHit: Int = 0
    var lastInterstitialShowTime: Long = 0L
    var lastInterstitialCloseTime: Long = 0L
    var rewardedVideoGameViewRequestCount: Int = 0
    var interstitialGameViewRequestCount: Int = 0
    var lastAdViewTime: Long = 0L
    var lastAdViewName: String = ""
    /**
     * These three flags are independent, and nothing here stops more than one being true.
     */
    var isInterstitialView = false
    var isRewardedVideoView = false
    var isAppOpenView = false
}

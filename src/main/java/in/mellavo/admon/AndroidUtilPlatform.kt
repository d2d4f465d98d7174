/*
 * Supplies the Android side of UtilPlatform. Device, memory, battery and network queries go to
 * AndroidDeviceUtil, file reads and writes to AndroidFileManager, and downloads and requests to
 * AndroidDownloadManager. Number formatting, time, build number and logging are done here directly
 * with Android and Java APIs.
 */
package `in`.mellavo.admon

import android.util.Log

import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.AndroidDownloadManager
import `in`.mellavo.admon.util.AndroidFileManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.tracking.TrackingManager

import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

class AndroidUtilPlatform : UtilPlatform {

    /**
     * Fixed flags that let shared code branch on the running platform.
     */
    override fun isAndroid() = true
    override fun isIOS() = false

    override fun downloadFile(source: String, callback: DownloadManagerCallback) {
        AndroidDownloadManager.downloadFile(source, callback)
    }

    override fun formatStringDouble(value: Double, format: String): String {
        // Locale.US fixes the decimal separator to a dot, so formatting 3.14159 with "%.2f" yields
        // "3.14" on every device locale rather than "3,14".
        val formatter = Formatter(Locale.US)
        formatter.format(format, value)
        // The text is taken through toString before close, because a closed Formatter throws on
        // further access.
        val stringDouble = "$formatter"
        formatter.close()
        return stringDouble
    }

    override fun getAvailableMemory(): Long {
        return AndroidDeviceUtil.getAvailableMemory()
    }

    override fun getBatteryPercentage(): Float {
        return AndroidDeviceUtil.getBatteryPercentage()
    }

    override fun getBuildNumber(): Int {
        // Requires the settings to hold an activity; if getActivity returns null, the !! throws a
        // NullPointerException.
        val activity = AdmonMediationSettings.instance.activity!!
        val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return pInfo.versionCode
    }

    override fun getDeviceVolumePercentage(): Int {
        return AndroidDeviceUtil.getDeviceVolumePercentage()
    }

    override fun getLocalTimeOffset(): Long {
        // return milliseconds offset
        val calendar = Calendar.getInstance()
        val now = calendar.getTimeInMillis()
        val timeZone = calendar.getTimeZone()
        // getOffset includes daylight saving at the current instant, so a zone at UTC+5:30 gives
        // 19800000 ms, and zones west of UTC give negative values.
        val timezoneOffsetMs = timeZone.getOffset(now)
        return timezoneOffsetMs.toLong()
    }

    override fun getLocalTimestampNativeMs(): Long {
        // Epoch milliseconds, independent of time zone; the local offset comes separately from
        // getLocalTimeOffset.
        return Calendar.getInstance().timeInMillis
    }

    override fun getMemoryUsedByApplication(): Long {
        return AndroidDeviceUtil.getMemoryUsedByApplication()
    }

    override fun getRemainingMemoryForApplication(): Long {
        return AndroidDeviceUtil.getRemainingMemoryForApplication()
    }

    override fun getTotalMemory(): Long {
        return AndroidDeviceUtil.getTotalMemory()
    }

    override fun isAirplaneModeOn(): Boolean {
        return AndroidDeviceUtil.isAirplaneModeOn()
    }

    override fun isBatteryGettingCharged(): Boolean {
        return AndroidDeviceUtil.isBatteryGettingCharged()
    }

    override fun isOnline(): Boolean {
        return AndroidDeviceUtil.isOnline()
    }

    override fun log(logLevel: Logger.LogLevel, tag: String, message: String) {
        // WARN and ERROR go to Log.w and Log.e under the given tag.
        when (logLevel) {
            // debug messages are not logged
            Logger.LogLevel.DEBUG -> {}
            Logger.LogLevel.WARN -> Log.w(tag, message)
            Logger.LogLevel.ERROR -> Log.e(tag, message)
        }
    }

    override fun readFile(source: String): String {
        return AndroidFileManager.readFile(source)
    }

    override fun sendInsecureRequest(
        url: String,
        controller: String,
        action: String,
        data: Map<String, String>,
        userHashParams: String,
        callback: DownloadManagerCallback
    ) {
        AndroidDownloadManager.sendInsecureRequest(
            url,
            controller,
            action,
            data,
            userHashParams,
            callback
        )
    }

    override fun sendRequest(
        url: String,
        controller: String,
        action: String,
        data: Map<String, String>,
        userHashParams: String,
        callback: DownloadManagerCallback
    ) {
        // Same arguments and order as sendInsecureRequest, each sent to its like-named
        // AndroidDownloadManager method.
        AndroidDownloadManager.sendRequest(url, controller, action, data, userHashParams, callback)
    }

    override fun writeFile(destination: String, content: String) {
        AndroidFileManager.writeFile(destination, content)
    }

    private var backgroundSync: Job? = null

    /**
     * One pending retry at a time: after BACKGROUND_SYNC_DELAY_MS the sync manager uploads as a
     * worker (isWorkerExecuting set, workerSyncResult awaited), so a failure of that run does not
     * schedule yet another retry.
     */
    override fun scheduleBackgroundSync() {
        if (backgroundSync?.isActive == true) return
        backgroundSync = ExecutorUtil.scheduleTask({
            val syncManager = TrackingManager.instance.getSyncManager()
            syncManager.isWorkerExecuting = true
            try {
                val result = CompletableDeferred<Boolean>()
                syncManager.workerSyncResult = result
                syncManager.forceSyncToServer()
                Logger.d("Util:", "Tracking: background sync result - ${result.await()}")
            } finally {
                syncManager.workerSyncResult = null
                syncManager.isWorkerExecuting = false
            }
        }, BACKGROUND_SYNC_DELAY_MS, { e -> Logger.e("Util:", "Tracking: background sync failed", e) })
    }

    override fun cancelBackgroundSync() {
        backgroundSync?.cancel()
        backgroundSync = null
    }

    companion object {
        const val BACKGROUND_SYNC_DELAY_MS = 60_000L
    }
}

/**
 * The platform implementations the shared code runs on: AdmonMediation and FeatureController
 * take theirs from these factories.
 */
fun getUtilPlatform(): UtilPlatform = AndroidUtilPlatform()

fun getFeaturePlatform(): FeaturePlatform = AndroidFeaturePlatform()

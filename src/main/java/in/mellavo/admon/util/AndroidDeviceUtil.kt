/*
 * Android device readings for UtilPlatform and the audio layout: memory, battery, volume,
 * connectivity, airplane mode and screen size, read through the activity that
 * AdmonMediationSettings holds.
 */
package `in`.mellavo.admon.util

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.provider.Settings
import `in`.mellavo.admon.AdmonMediationSettings

/**
 * Every reading goes through the context getter at call time, so no value is cached. Memory has
 * two sources: system-wide figures come from ActivityManager, and this process's heap comes from
 * the Java Runtime.
 */
object AndroidDeviceUtil {

    /**
     * Each reading needs AdmonMediationSettings to hold an activity; without one, the !! throws a
     * NullPointerException.
     */
    private val context: Context
        get() = AdmonMediationSettings.instance.activity!!

    private fun memoryInfo(): ActivityManager.MemoryInfo {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    fun getAvailableMemory(): Long = memoryInfo().availMem

    fun getTotalMemory(): Long = memoryInfo().totalMem

    fun getMemoryUsedByApplication(): Long {
        val runtime = Runtime.getRuntime()
        // This is heap in use: the allocated heap minus its free part.
        return runtime.totalMemory() - runtime.freeMemory()
    }

    fun getRemainingMemoryForApplication(): Long {
        // For example, a 256 MB max heap with 100 MB in use leaves 156 MB.
        return Runtime.getRuntime().maxMemory() - getMemoryUsedByApplication()
    }

    private fun batteryStatus(): Intent? =
        context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    fun getBatteryPercentage(): Float {
        val status = batteryStatus() ?: return -1f
        val level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level < 0 || scale <= 0) return -1f
        // For example, level 3 on scale 4 gives 75.0; a missing or invalid extra gives -1.
        return level * 100f / scale
    }

    fun isBatteryGettingCharged(): Boolean {
        val status = batteryStatus()?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    }

    fun getDeviceVolumePercentage(): Int {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (max <= 0) return 0
        // Integer division rounds down: volume 7 of max 15 gives 700 / 15 = 46.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max
    }

    fun isAirplaneModeOn(): Boolean {
        return Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
    }

    fun isOnline(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network or missing capabilities counts as offline.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Any device whose smallest width is 600 dp or more counts as a tablet.
     */
    fun isTablet(): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600

    /**
     * The same answer as isTablet(), for callers that read it as a property.
     */
    val isTablet: Boolean
        /**
         * The JVM name is set because the property's default getter would clash with the
         * isTablet() function.
         */
        @JvmName("isTabletValue") get() = isTablet()

    val screenHeight: Int
        get() = context.resources.displayMetrics.heightPixels

    val screenWidth: Int
        get() = context.resources.displayMetrics.widthPixels
}

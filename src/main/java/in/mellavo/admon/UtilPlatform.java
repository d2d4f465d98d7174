/*
 * Device and input/output services the ad layer asks of its host platform. They cover battery,
 * connectivity, volume and memory readings, local time, file reads and writes, downloads and HTTP
 * requests, and tagged logging. Downloads and requests hand their outcome to a
 * DownloadManagerCallback rather than returning it. isAndroid and isIOS let shared code branch on
 * the host.
 */
package in.mellavo.admon;

import in.mellavo.admon.util.DownloadManagerCallback;
import in.mellavo.admon.util.Logger;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface UtilPlatform {

    float getBatteryPercentage();

    boolean isAndroid();

    boolean isIOS();

    @NotNull
    String formatStringDouble(final double number, @NotNull final String formatSpecifier);

    boolean isOnline();

    boolean isAirplaneModeOn();

    int getDeviceVolumePercentage();

    int getBuildNumber();

    long getTotalMemory();

    long getAvailableMemory();

    long getRemainingMemoryForApplication();

    long getMemoryUsedByApplication();

    boolean isBatteryGettingCharged();

    /**
     * Local time offset and a local timestamp in milliseconds, as reported by the native side.
     */
    long getLocalTimeOffset();

    long getLocalTimestampNativeMs();

    /**
     * Declared non-null, so a failed read must still return a string.
     */
    @NotNull
    String readFile(@NotNull final String fullFilePath);

    void writeFile(@NotNull final String fullFilePath, @NotNull final String content);

    void downloadFile(@NotNull final String fileUrl, @NotNull final DownloadManagerCallback callback);

    /**
     * The request outcome reaches the caller only through callback; type, contentType, params and
     * content describe the request.
     */
    void sendRequest(@NotNull final String type, @NotNull final String url, @NotNull final String contentType, @NotNull final Map<String, String> params, @NotNull final String content, @NotNull final DownloadManagerCallback callback);

    /**
     * Takes the same parameters as sendRequest.
     */
    void sendInsecureRequest(@NotNull final String type, @NotNull final String url, @NotNull final String contentType, @NotNull final Map<String, String> params, @NotNull final String content, @NotNull final DownloadManagerCallback callback);

    void log(@NotNull final Logger.LogLevel logLevel, @NotNull final String tag, @NotNull final String message);

    /**
     * Retries the tracking upload later, in the background, after a failed sync while paused;
     * cancelBackgroundSync drops a retry that has not run yet.
     */
    void scheduleBackgroundSync();

    void cancelBackgroundSync();
}

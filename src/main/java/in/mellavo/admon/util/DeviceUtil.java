/*
 * Stateless singleton that answers device questions, such as battery, memory, connectivity,
 * airplane mode and volume. Each method forwards the call to the util platform of the
 * AdmonMediation singleton. The platform is looked up again on every call instead of being cached,
 * so the results always come from whatever platform that instance currently holds.
 */
package in.mellavo.admon.util;

import in.mellavo.admon.AdmonMediation;

import org.jetbrains.annotations.NotNull;

public final class DeviceUtil {
    /**
     * The single shared instance; the class keeps no fields, so sharing it carries no state
     * between callers.
     */
    @NotNull
    public static final DeviceUtil INSTANCE = new DeviceUtil();
    /**
     * Private so that INSTANCE stays the only instance.
     */
    private DeviceUtil() {

    }

    public final float getBatteryPercentage() {
        // Returns a float percentage; the memory methods below return longs in whatever unit the
        // util platform reports.
        return AdmonMediation.Companion.getInstance().getUtilPlatform().getBatteryPercentage();
    }

    public final long getRemainingMemoryForApplication() {
        return AdmonMediation.Companion.getInstance().getUtilPlatform().getRemainingMemoryForApplication();
    }

    public final long getMemoryUsedByApplication() {
        return AdmonMediation.Companion.getInstance().getUtilPlatform().getMemoryUsedByApplication();
    }

    public final long getAvailableMemory() {
        return AdmonMediation.Companion.getInstance().getUtilPlatform().getAvailableMemory();
    }

    public final long getTotalMemory() {
        return AdmonMediation.Companion.getInstance().getUtilPlatform().getTotalMemory();
    }

    public final boolean isOnline() {
        return AdmonMediation.Companion.getInstance().getUtilPlatform().isOnline();
    }

    public final boolean isBatteryGettingCharged() {
        return AdmonMediation.Companion.getInstance().getUtilPlatform().isBatteryGettingCharged();
    }

    public final boolean isAirplaneModeOn() {
        return AdmonMediation.Companion.getInstance().getUtilPlatform().isAirplaneModeOn();
    }

    public final int getDeviceVolumePercentage() {
        return AdmonMediation.Companion.getInstance().getUtilPlatform().getDeviceVolumePercentage();
    }
}

/*
 * Single-mediation state kept across launches: the screen shown after the last app pause, the
 * runtime download time, and the per-format user config and ad-unit lists chosen by the mediation
 * config. initialize loads "<gid>-MediationData.json"; setters change only memory until saveData
 * writes the file (on every app pause).
 */
package in.mellavo.admon.data;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.util.FileManager;
import in.mellavo.admon.util.Logger;
import in.mellavo.admon.util.MediationUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Fields keep their defaults (an empty screen, time 0, empty lists) until initialize finds them in
 * the file; getters and setters only touch memory.
 */
public final class MediationData {
    @NotNull
    private String screenAfterAppPause = "";
    private long runtimeDownloadTime;
    @NotNull
    private final MediationUserConfig userConfig = new MediationUserConfig();
    @NotNull
    private final MediationAdUnitConfig adUnitConfig = new MediationAdUnitConfig();

    /**
     * Reads gameId on each call, so loading and saving use the same file only while the config
     * reports the same id.
     */
    private String getDataFileName() {
        return AdmonMediation.Companion.getInstance().getAdmonConfig().gameId() + "-MediationData.json";
    }

    /**
     * Run this before the first saveData, because saving first would write the defaults over the
     * stored file.
     */
    public void initialize() {
        Logger.INSTANCE.d("Data:", "MediationData: loadData");
        try {
            String loadedData = FileManager.INSTANCE.readFile(getDataFileName());
            // A missing or empty file leaves every field at its default; a JSON error part way
            // through is caught below, so fields set before it keep their new values and the rest
            // keep their old ones.
            if (MediationUtil.INSTANCE.isValidString(loadedData)) {
                JSONObject json = new JSONObject(loadedData);
                // Each opt call falls back to the current value, so a key absent from the file
                // changes nothing.
                screenAfterAppPause = json.optString("screenAfterAppPause", screenAfterAppPause);
                runtimeDownloadTime = json.optLong("runtimeDownloadTime", runtimeDownloadTime);
                JSONObject user = json.optJSONObject("userConfig");
                // An absent section leaves that object as held; a present one is handed to the
                // object's own parseJson.
                if (user != null) {
                    userConfig.parseJson(user);
                }
                JSONObject adUnits = json.optJSONObject("adUnitConfig");
                if (adUnits != null) {
                    adUnitConfig.parseJson(adUnits);
                }
            }
        } catch (Exception exception) {
            Logger.INSTANCE.e("Data:", "MediationData: Could not parse data of loadData", exception);
        }
    }

    public void saveData() {
        try {
            // The whole object is built before writing, so an exception from either toJson call
            // skips writeFile and leaves the file as it was.
            JSONObject toSave = new JSONObject()
                    .put("screenAfterAppPause", screenAfterAppPause)
                    .put("runtimeDownloadTime", runtimeDownloadTime)
                    .put("userConfig", userConfig.toJson())
                    .put("adUnitConfig", adUnitConfig.toJson());
            FileManager.INSTANCE.writeFile(getDataFileName(), toSave.toString());
        } catch (Exception exception) {
            Logger.INSTANCE.e("Data:", "MediationData: Could not save data", exception);
        }
    }

    @NotNull
    public String getScreenAfterAppPause() { return screenAfterAppPause; }

    public void setScreenAfterAppPause(@NotNull String screen) { screenAfterAppPause = screen; }

    public long getRuntimeDownloadTime() { return runtimeDownloadTime; }

    public void setRuntimeDownloadTime(long time) { runtimeDownloadTime = time; }

    /**
     * Returns the live object, not a copy, so changes made through it are saved by the next
     * saveData, just as the setters' changes are.
     */
    @NotNull
    public MediationUserConfig getUserConfig() { return userConfig; }

    @NotNull
    public MediationAdUnitConfig getAdUnitConfig() { return adUnitConfig; }

    public void setBannerUserType(@NotNull String value) { userConfig.setBannerUserType(value); }

    public void setInterstitialUserType(@NotNull String value) { userConfig.setInterstitialUserType(value); }

    public void setVideoUserType(@NotNull String value) { userConfig.setVideoUserType(value); }

    public void setAppOpenUserType(@NotNull String value) { userConfig.setAppOpenUserType(value); }

    public void setBannerVariant(int value) { userConfig.setBannerVariant(value); }

    public void setInterstitialVariant(int value) { userConfig.setInterstitialVariant(value); }

    public void setVideoVariant(int value) { userConfig.setVideoVariant(value); }

    public void setAppOpenVariant(int value) { userConfig.setAppOpenVariant(value); }

    /**
     * The list is kept as passed, not copied, so changes the caller makes to it later are saved
     * too.
     */
    public void setBannerAdUnit(@NotNull List<String> value) { adUnitConfig.setBannerAdUnit(value); }

    public void setInterstitialAdUnit(@NotNull List<String> value) { adUnitConfig.setInterstitialAdUnit(value); }

    public void setVideoAdUnit(@NotNull List<String> value) { adUnitConfig.setVideoAdUnit(value); }

    public void setRvBackfillAdUnit(@NotNull List<String> value) { adUnitConfig.setRvBackfillAdUnit(value); }

    public void setAppOpenAdUnit(@NotNull List<String> value) { adUnitConfig.setAppOpenAdUnit(value); }
}

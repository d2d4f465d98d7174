/*
 * Values a QA automation run puts in place of live ones, loaded by AutomationController from the
 * file "<gid>-AutomationData.json": user settings ("userData"), and per ad-unit name the network
 * ("networkName"), CPM ("cpm"), banner load delay in seconds ("bannerDelay"), post-bid CPMs
 * ("postBidCpm") and per-format ad-unit lists ("adUnitConfig"). A value absent from the file gives
 * "" (or an empty list, false, 0), which callers take as "no override".
 */
package in.mellavo.admon.automation;

import in.mellavo.admon.AdmonMediation;
import in.mellavo.admon.model.adUnitModel.AdUnit;
import in.mellavo.admon.util.FileManager;
import in.mellavo.admon.util.Logger;
import in.mellavo.admon.util.MediationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AutomationData {
    @NotNull
    public static final AutomationData instance = new AutomationData();

    @NotNull
    private JSONObject data = new JSONObject();

    /**
     * CPMs of loaded ads per ad-unit name, in load order.
     */
    @NotNull
    private final Map<String, List<Double>> historicalCpm = new HashMap<>();

    private AutomationData() {
    }

    @NotNull
    public static AutomationData getInstance() {
        return instance;
    }

    /**
     * Loads the automation file; true when it holds any data.
     */
    public boolean loadData() {
        try {
            String fileName = AdmonMediation.Companion.getInstance().getAdmonConfig().gameId() + "-AutomationData.json";
            String loaded = FileManager.INSTANCE.readFile(fileName);
            if (MediationUtil.INSTANCE.isValidString(loaded)) {
                data = new JSONObject(loaded);
            }
        } catch (Exception exception) {
            Logger.INSTANCE.e("Automation:", "AutomationData: Could not load automation data", exception);
        }
        return data.length() > 0;
    }

    @NotNull
    private String value(@NotNull String group, @NotNull String key) {
        JSONObject values = data.optJSONObject(group);
        return values == null ? "" : values.optString(key, "");
    }

    @Nullable
    public String getPrimitiveUserData(@NotNull String key) {
        JSONObject values = data.optJSONObject("userData");
        return values == null || !values.has(key) ? null : values.optString(key);
    }

    @NotNull
    public String getNetworkName(@NotNull AdUnit adUnit) {
        return value("networkName", adUnit.getName());
    }

    @NotNull
    public String getAdUnitCpm(@NotNull AdUnit adUnit) {
        return value("cpm", adUnit.getName());
    }

    @NotNull
    public String getPostBidAdUnitCpm(@NotNull String key) {
        return value("postBidCpm", key);
    }

    public long getDelayTimeForBanner(@NotNull AdUnit adUnit) {
        JSONObject values = data.optJSONObject("bannerDelay");
        return values == null ? 0L : values.optLong(adUnit.getName(), 0L);
    }

    public boolean getShouldDelayBanner(@NotNull AdUnit adUnit) {
        return getDelayTimeForBanner(adUnit) > 0;
    }

    /**
     * The ad-unit list for a format; with multiple is false only its first entry is used.
     */
    @NotNull
    public List<String> getAdUnitConfig(@NotNull String key, boolean multiple) {
        List<String> result = new ArrayList<>();
        JSONObject values = data.optJSONObject("adUnitConfig");
        JSONArray array = values == null ? null : values.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length() && (multiple || i < 1); i++) {
                result.add(array.optString(i));
            }
        }
        return result;
    }

    public void onAdLoadedForHistoricalCpm(@NotNull AdUnit adUnit, double cpm) {
        List<Double> cpms = historicalCpm.get(adUnit.getName());
        if (cpms == null) {
            cpms = new ArrayList<>();
            historicalCpm.put(adUnit.getName(), cpms);
        }
        cpms.add(cpm);
        Logger.INSTANCE.d("Automation:", "AutomationData: historical cpm " + adUnit.getName() + " - " + cpm);
    }
}

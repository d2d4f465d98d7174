/*
 * The ad-unit names the mediation config chose per format (banner, interstitial, video, rewarded
 * backfill, app open); held by MediationData and saved with it.
 */
package in.mellavo.admon.data;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each list holds ad-unit names in the order the mediation config gave them; toJson and parseJson
 * use the same five keys, so a saved object reloads to equal lists.
 */
public final class MediationAdUnitConfig {
    @NotNull
    private List<String> bannerAdUnit = new ArrayList<>();
    @NotNull
    private List<String> interstitialAdUnit = new ArrayList<>();
    @NotNull
    private List<String> videoAdUnit = new ArrayList<>();
    @NotNull
    private List<String> rvBackfillAdUnit = new ArrayList<>();
    @NotNull
    private List<String> appOpenAdUnit = new ArrayList<>();

    @NotNull
    public List<String> getBannerAdUnit() { return bannerAdUnit; }

    /**
     * Keeps the caller's list itself, not a copy, so later changes the caller makes to it show in
     * this object and in the next save; the other setters work the same way.
     */
    public void setBannerAdUnit(@NotNull List<String> value) { bannerAdUnit = value; }

    @NotNull
    public List<String> getInterstitialAdUnit() { return interstitialAdUnit; }

    public void setInterstitialAdUnit(@NotNull List<String> value) { interstitialAdUnit = value; }

    @NotNull
    public List<String> getVideoAdUnit() { return videoAdUnit; }

    public void setVideoAdUnit(@NotNull List<String> value) { videoAdUnit = value; }

    @NotNull
    public List<String> getRvBackfillAdUnit() { return rvBackfillAdUnit; }

    public void setRvBackfillAdUnit(@NotNull List<String> value) { rvBackfillAdUnit = value; }

    @NotNull
    public List<String> getAppOpenAdUnit() { return appOpenAdUnit; }

    public void setAppOpenAdUnit(@NotNull List<String> value) { appOpenAdUnit = value; }

    /**
     * Package-private, so it is reached through MediationData.saveData; an empty list is written
     * as [], which parseJson reads back as an empty list rather than keeping the list already
     * held.
     */
    @NotNull
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("bannerAdUnit", new JSONArray(bannerAdUnit))
                .put("interstitialAdUnit", new JSONArray(interstitialAdUnit))
                .put("videoAdUnit", new JSONArray(videoAdUnit))
                .put("rvBackfillAdUnit", new JSONArray(rvBackfillAdUnit))
                .put("appOpenAdUnit", new JSONArray(appOpenAdUnit));
    }

    /**
     * A key that is missing, or whose value is not an array, keeps the list already held; a
     * present array replaces it, so {"bannerAdUnit":["a","b"]} yields the banner list [a, b] and
     * leaves the other four lists as they were.
     */
    void parseJson(@NotNull JSONObject json) {
        bannerAdUnit = list(json.optJSONArray("bannerAdUnit"), bannerAdUnit);
        interstitialAdUnit = list(json.optJSONArray("interstitialAdUnit"), interstitialAdUnit);
        videoAdUnit = list(json.optJSONArray("videoAdUnit"), videoAdUnit);
        rvBackfillAdUnit = list(json.optJSONArray("rvBackfillAdUnit"), rvBackfillAdUnit);
        appOpenAdUnit = list(json.optJSONArray("appOpenAdUnit"), appOpenAdUnit);
    }

    /**
     * Always builds a fresh list for a present array; a number element becomes its text, so [1]
     * becomes ["1"].
     */
    private static List<String> list(JSONArray array, List<String> fallback) {
        if (array == null) {
            return fallback;
        }
        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result;
    }
}

/*
 * Per-format A/B variant and user type ("d" default, "bd", "pc", "ec" and their "_dt" forms) that
 * the mediation config chose for this user; held by MediationData and saved with it.
 */
package in.mellavo.admon.data;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one int variant and one string user type for each of four ad formats; a new instance has
 * every variant 0 and every user type "d" until a setter or parseJson changes it.
 */
public final class MediationUserConfig {
    private int bannerVariant;
    private int interstitialVariant;
    private int videoVariant;
    private int appOpenVariant;
    /**
     * User types start at "d", so a user that no saved JSON or setter has touched still reads as
     * the default type rather than null.
     */
    @NotNull
    private String bannerUserType = "d";
    @NotNull
    private String interstitialUserType = "d";
    @NotNull
    private String videoUserType = "d";
    @NotNull
    private String appOpenUserType = "d";

    public int getBannerVariant() { return bannerVariant; }

    public void setBannerVariant(int value) { bannerVariant = value; }

    public int getInterstitialVariant() { return interstitialVariant; }

    public void setInterstitialVariant(int value) { interstitialVariant = value; }

    public int getVideoVariant() { return videoVariant; }

    public void setVideoVariant(int value) { videoVariant = value; }

    public int getAppOpenVariant() { return appOpenVariant; }

    public void setAppOpenVariant(int value) { appOpenVariant = value; }

    @NotNull
    public String getBannerUserType() { return bannerUserType; }

    public void setBannerUserType(@NotNull String value) { bannerUserType = value; }

    @NotNull
    public String getInterstitialUserType() { return interstitialUserType; }

    public void setInterstitialUserType(@NotNull String value) { interstitialUserType = value; }

    @NotNull
    public String getVideoUserType() { return videoUserType; }

    public void setVideoUserType(@NotNull String value) { videoUserType = value; }

    @NotNull
    public String getAppOpenUserType() { return appOpenUserType; }

    public void setAppOpenUserType(@NotNull String value) { appOpenUserType = value; }

    /**
     * Writes all eight fields under keys equal to their field names, the same keys parseJson
     * reads, so toJson followed by parseJson on another instance copies every value.
     */
    @NotNull
    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("bannerVariant", bannerVariant)
                .put("interstitialVariant", interstitialVariant)
                .put("videoVariant", videoVariant)
                .put("appOpenVariant", appOpenVariant)
                .put("bannerUserType", bannerUserType)
                .put("interstitialUserType", interstitialUserType)
                .put("videoUserType", videoUserType)
                .put("appOpenUserType", appOpenUserType);
    }

    /**
     * Each field falls back to its own current value, so an absent key, or an int key whose value
     * can't be read as an int, leaves the field unchanged. For example, parsing {"videoVariant":
     * 2} into a fresh instance sets only videoVariant to 2 and keeps the other variants 0 and the
     * user types "d".
     */
    void parseJson(@NotNull JSONObject json) {
        bannerVariant = json.optInt("bannerVariant", bannerVariant);
        interstitialVariant = json.optInt("interstitialVariant", interstitialVariant);
        videoVariant = json.optInt("videoVariant", videoVariant);
        appOpenVariant = json.optInt("appOpenVariant", appOpenVariant);
        bannerUserType = json.optString("bannerUserType", bannerUserType);
        interstitialUserType = json.optString("interstitialUserType", interstitialUserType);
        videoUserType = json.optString("videoUserType", videoUserType);
        appOpenUserType = json.optString("appOpenUserType", appOpenUserType);
    }
}

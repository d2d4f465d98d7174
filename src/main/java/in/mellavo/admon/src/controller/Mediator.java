/*
 * Holds the constants and per-session state shared by the mediation controller; Mediation extends
 * this class and keeps a single instance whose fields carry that state. Ad types use two numbering
 * schemes, mediation types and PS types, which share values 1 to 3, with PS adding 4 for a Flutter
 * banner. The remaining members are plain getters and setters for the state fields.
 */
package in.mellavo.admon.src.controller;

import android.app.Activity;

// Mediator contains all the static content apart from the functional code for the mediation controller
class Mediator {
    /**
     * Mediation network names; unlike the other constants these are not final and can be
     * reassigned.
     */
    public static String AD_MEDIATION_IRON_SOURCE = "ironSource";
    public static String AD_MEDIATION_MAX = "max";

    public static final int MEDIATION_AD_TYPE_BANNER = 2;
    public static final int MEDIATION_AD_TYPE_INTERSTITIAL = 1;
    public static final int MEDIATION_AD_TYPE_REWARDED = 3;
    /**
     * PS values 1 to 3 match the mediation values; 4 has no mediation counterpart here.
     */
    public static final int PS_AD_TYPE_BANNER = 2;
    public static final int PS_AD_TYPE_BANNER_FLUTTER = 4;
    public static final int PS_AD_TYPE_INTERSTITIAL = 1;
    public static final int PS_AD_TYPE_REWARDED = 3;
    public static final String BANNER = "BANNER";
    public static final String BANNER_FLUTTER = "BANNER_FLUTTER";
    public static final String INTERSTITIAL = "INTERSTITIAL";
    public static final String RV_BACKFILL = "RV_BACKFILL";
    public static final String SEGMENT = "SEGMENT";
    public static final String VIDEO_1 = "VIDEO_1";
    public static final String VIDEO_2 = "VIDEO_2";
    public static final String VIDEO_3 = "VIDEO_3";

    /**
     * Sent as "route" in each JSON message Mediation builds for Flutter.
     */
    public static final String FLUTTER_ROUTE_NAME = "mediation";

    /**
     * Null until set; Mediation.getUid fills it from User on demand, while _getUid returns it as
     * stored.
     */
    private String uid;
    private String screen = "";
    private String puzzleInfo = "";
    /**
     * Boxed flags starting false; passing null to a setter makes the matching getter throw
     * NullPointerException when it unboxes.
     */
    private Boolean dartUnitsComputed = false;
    private Boolean isSessionDataReceived = false;
    /**
     * Null until Mediation.setActivity is called.
     */
    private Activity mActivity = null;

    public String _getUid() {
        return uid;
    }

    public boolean getIsSessionDataReceived() {
        return isSessionDataReceived;
    }

    public Activity getMActivity() {
        return mActivity;
    }

    public String getPuzzleInfo() {
        return puzzleInfo;
    }

    public String getScreen() {
        return screen;
    }

    public boolean isDartUnitsComputed() {
        return dartUnitsComputed;
    }

    public void setDartUnitsComputed(Boolean dartUnitsComputed) {
        this.dartUnitsComputed = dartUnitsComputed;
    }

    public void setIsSessionDataReceived(Boolean isSessionDataReceived) {
        this.isSessionDataReceived = isSessionDataReceived;
    }

    public void setMActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public void setPuzzleInfo(String puzzleInfo) {
        this.puzzleInfo = puzzleInfo;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}

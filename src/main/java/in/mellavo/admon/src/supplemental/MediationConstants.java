/*
 * Gathers string names for ad tracking events, grouped by ad format and by MAX mediation, plus
 * runtime and error names and an experiment variant id. Every member is public static final with a
 * literal value, so Java inlines it at each use site, and changing a value means rebuilding every
 * class that uses it. Event names are compared as plain strings, so each one must stay unique.
 */
package in.mellavo.admon.src.supplemental;

public class MediationConstants {

    //Tracking
    public static final String TRACK_VIEW_REQUEST = "view_request";
    public static final String TRACK_LOAD = "load";
    public static final String TRACK_FAIL = "fail";
    public static final String TRACK_VIEW = "view";
    public static final String TRACK_CLOSE = "close";
    public static final String TRACK_GRANT = "grant";
    public static final String TRACK_GRANT_APPROVED = "grant_approved";
    public static final String TRACK_CLICK = "click";
    public static final String TRACK_W2E = "w2e";
    public static final String TRACK_EXCEPTION = "exception";
    public static final String TRACK_REQUEST = "request";
    public static final String TRACK_REQUEST_FAIL = "request_fail";
    public static final String TRACK_VIEW_ERROR = "view_error";
    public static final String TRACK_RETRY = "retry";
    public static final String TRACK_DEBUG = "debug";
    public static final String TRACK_CONSENT = "consent";
    public static final String TRACK_CONSENT_SDK = "consent_sdk";
    public static final String TRACK_INIT_CALLBACK = "init_callback";

    /**
     * Kept separate from TRACK_FAIL and TRACK_REQUEST_FAIL, so each kind of failure has its own
     * value.
     */
    public static final String TRACK_LOAD_FAIL = "load_fail";
    public static final String TRACK_VIEW_FAIL = "view_fail";

    //mediation - banner
    public static final String TRACK_MEDIATION_BANNER_INIT = "banner_init";

    //mediation - interstitial
    public static final String TRACK_MEDIATION_INTERSTITIAL_INIT = "interstitial_init";

    //mediation - rewardedVideo
    public static final String TRACK_MEDIATION_REWARDED_INIT = "rewarded_video_init";

    //mediation - MAX
    public static final String TRACK_MAX_MEDIATION = "max_mediation";
    public static final String TRACK_LOAD_SUCCESS_FAIL = "load_s_fail";
    public static final String TRACK_VIDEO_COMPLETE = "video_completed";
    public static final String TRACK_LOAD_STATUS = "load_status";
    public static final String TRACK_BANNER_UNIT_CHANGED = "banner_unit_changed";

    public static final String TRACK_INTERSTITIAL = "interstitial";
    public static final String TRACK_SUCCESS = "success";
    public static final String TRACK_HIDDEN = "hidden";

    //MAX ilrd
    public static final String TRACK_AD_TRACKING = "ad_tracking";
    /**
     * These three share the ad_tracking prefix with TRACK_AD_TRACKING, but each full value
     * differs.
     */
    public static final String TRACK_AD_TRACKING_MAX = "ad_tracking_max";
    public static final String TRACK_AD_TRACKING_CREATIVE = "ad_tracking_creative";
    public static final String TRACK_MAX_ILRD  = "max_ilrd";

    //max
    public static final String RUNTIME_MAX_RV2 = "psciMaxRv2";
    public static final String PLAYBACK_ERR = "PlaybackErr";

    //Experiments
    public static final int EXP_VAR_CONTROL = 0;

}

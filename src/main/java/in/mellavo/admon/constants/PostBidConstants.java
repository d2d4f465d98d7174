/*
 * Holds post-bid keys, reasons and runtime variable names, plus two placement id tables keyed
 * first by an integer and then by ad type. The two unit-name getters are the only computed
 * members. On every call each one asks the AdmonMediation singleton's config whether
 * multi-mediation is enabled and picks its name from the answer. They therefore need that
 * singleton ready before use, and they follow any change in the config.
 */
package in.mellavo.admon.constants;

import in.mellavo.admon.AdmonMediation;

import java.util.Map;

import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;

import kotlin.Pair;

public final class PostBidConstants {

    @NotNull
    public static final PostBidConstants INSTANCE = new PostBidConstants();


    @NotNull
    public static final String PB_INTERSTITIAL_AD_UNIT_ID = "pb_it_adUnit";
    @NotNull
    public static final String PB_REWARDED_AD_UNIT_ID = "pb_rv_adUnit";
    /**
     * Same string as MediationConstants.AD_DESTROY_REASON_LOST_FROM_POSTBID.
     */
    @NotNull
    public static final String DESTROY_REASON_LOST_FROM_POSTBID = "LOST_FROM_POSTBID";
    @NotNull
    public static final String LOAD_FAIL_REASON_SDK_UNINITIALIZED = "sdk_not_initialized";
    @NotNull
    public static final String POSTBID_FEATURE = "postBid";
    @NotNull
    public static final String PB_REQUEST_ID_STORE_PREFIX = "PB_RID";

    @NotNull
    public static final String ADMON_INMOBI_ACCOUNT_ID = "YOUR_INMOBI_ACCOUNT_ID";

    @NotNull
    public static final String ADMON_BIDMACHINE_SOURCE_ID = "YOUR_BIDMACHINE_SOURCE_ID";

    @NotNull
    public static final String RUNTIME_ADMON_POST_BID_RV_VAR1 = "admon_pb_rv_var1";
    @NotNull
    public static final String RUNTIME_ADMON_POST_BID_RV_VAR2 = "admon_pb_rv_var2";

    @NotNull
    public static final String RUNTIME_ADMON_POST_BID_IT_VAR1 = "admon_pb_it_var1";
    @NotNull
    public static final String RUNTIME_ADMON_POST_BID_IT_VAR2 = "admon_pb_it_var2";


    /**
     * Outer keys 8 and 14 each lead to an inner map keyed by the interstitial and rewarded ad
     * types. Any other key returns null at either level, so callers must check both lookups.
     */
    @NotNull
    private static final Map<Integer, Map<Integer, String>> PB_INMOBI_PLACEMENT_ID = MapsKt.mapOf(new Pair(8, MapsKt.mapOf(new Pair(MediationConstants.AD_TYPE_INTERSTITIAL, "10000282487"), new Pair(MediationConstants.AD_TYPE_REWARDED, "10000282611"))),
            new Pair(14, MapsKt.mapOf(new Pair(MediationConstants.AD_TYPE_INTERSTITIAL, "10000434115"), new Pair(MediationConstants.AD_TYPE_REWARDED, "10000434116"))));

    @NotNull
    private static final Map<Integer, Map<Integer, String>> PB_BIDMACHINE_PLACEMENT_ID = MapsKt.mapOf(new Pair(8, MapsKt.mapOf(new Pair(MediationConstants.AD_TYPE_INTERSTITIAL, "bd_IT_pid"), new Pair(MediationConstants.AD_TYPE_REWARDED, "bd_RV_pid"))),
            new Pair(14, MapsKt.mapOf(new Pair(MediationConstants.AD_TYPE_INTERSTITIAL, "10000434115"), new Pair(MediationConstants.AD_TYPE_REWARDED, "10000434116"))));

    private PostBidConstants() {}

    /**
     * With multi-mediation on, the result is "PBIT0", which takes the "AMIT0" form with the
     * POSTBID code "PB". Otherwise it is "INTERSTITIAL_PB".
     */
    @NotNull
    public final String getPB_INTERSTITIAL_AD_UNIT_NAME() {
        return AdmonMediation.Companion.getInstance().getAdmonConfig().featureMultiMediationEnabled() ? "PBIT0" : "INTERSTITIAL_PB";
    }

    @NotNull
    public final String getPB_REWARDED_AD_UNIT_NAME() {
        return AdmonMediation.Companion.getInstance().getAdmonConfig().featureMultiMediationEnabled() ? "PBRV0" : "REWARDED_PB";
    }

    /**
     * Returns the static map itself rather than a copy, so every caller shares the same object.
     */
    @NotNull
    public final Map<Integer, Map<Integer, String>> getPB_INMOBI_PLACEMENT_ID() {
        return PB_INMOBI_PLACEMENT_ID;
    }

    @NotNull
    public final Map<Integer, Map<Integer, String>> getPB_BIDMACHINE_PLACEMENT_ID() {
        return PB_BIDMACHINE_PLACEMENT_ID;
    }
}

/*
 * Stand-in for the Google Mobile Ads SDK: only the members this project calls; ads answer from
 * the ad unit ids and requests they are given and from GmaStandIn (fill, eCPM, network, reward).
 */
package com.google.android.gms.ads;

public final class AdapterResponseInfo {
    private final String adSourceInstanceId;

    AdapterResponseInfo(String adSourceInstanceId) {
        this.adSourceInstanceId = adSourceInstanceId;
    }

    public String getAdSourceInstanceId() { return adSourceInstanceId; }
}

/*
 * Stand-in for the InMobi SDK: only the members this project calls; ads answer from the
 * placements they are given and from InMobiStandIn (fill, bid, creative, reward).
 */
package com.inmobi.ads;

public final class AdMetaInfo {
    private final double bid;
    private final String creativeID;

    AdMetaInfo(double bid, String creativeID) {
        this.bid = bid;
        this.creativeID = creativeID;
    }

    public double getBid() { return bid; }
    public String getCreativeID() { return creativeID; }
}

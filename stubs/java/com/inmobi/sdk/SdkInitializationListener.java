/*
 * Stand-in for the InMobi SDK: only the members this project calls; ads answer from the
 * placements they are given and from InMobiStandIn (fill, bid, creative, reward).
 */
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}

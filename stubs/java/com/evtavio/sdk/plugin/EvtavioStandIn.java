/*
 * Stand-in for the EvtaVio audio ad plugin: the stand-in's settings; it is not part of the real plugin.
 */
package com.evtavio.sdk.plugin;

public final class EvtavioStandIn {
    /** When false there is no ad: availability answers false and a request fails ("no fill"). */
    public static boolean fill = true;

    private EvtavioStandIn() {}
}

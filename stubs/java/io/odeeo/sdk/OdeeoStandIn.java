/*
 * Stand-in for the Odeeo audio ad SDK: the stand-in's settings; it is not part of the real SDK.
 */
package io.odeeo.sdk;

public final class OdeeoStandIn {
    /** When false the ad units have no ad: they report it unavailable and a show fails (NoAd). */
    public static boolean fill = true;

    private OdeeoStandIn() {}
}

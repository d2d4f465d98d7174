/*
 * Stand-in for the Chartboost SDK: only the members this project calls; ads answer from the
 * locations they are given and from ChartboostStandIn (fill).
 */
package com.chartboost.sdk.events;

public class DismissEvent {
    private final String adID;

    public DismissEvent(String adID) {
        this.adID = adID;
    }

    public String getAdID() { return adID; }
}

/*
 * Stand-in for the Chartboost SDK: only the members this project calls; ads answer from the
 * locations they are given and from ChartboostStandIn (fill).
 */
package com.chartboost.sdk.events;

public class ClickError {
    public enum Code { INTERNAL, URI_INVALID }

    private final Code code;

    public ClickError(Code code) {
        this.code = code;
    }

    @Override
    public String toString() { return "ClickError: " + code; }
}

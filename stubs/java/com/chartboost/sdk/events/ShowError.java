/*
 * Stand-in for the Chartboost SDK: only the members this project calls; ads answer from the
 * locations they are given and from ChartboostStandIn (fill).
 */
package com.chartboost.sdk.events;

public class ShowError {
    public enum Code { INTERNAL, NO_CACHED_AD, SESSION_NOT_STARTED, AD_ALREADY_VISIBLE }

    private final Code code;

    public ShowError(Code code) {
        this.code = code;
    }

    public Code getCode() { return code; }

    @Override
    public String toString() { return "ShowError: " + code; }
}

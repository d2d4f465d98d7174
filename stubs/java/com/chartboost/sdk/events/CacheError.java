/*
 * Stand-in for the Chartboost SDK: only the members this project calls; ads answer from the
 * locations they are given and from ChartboostStandIn (fill).
 */
package com.chartboost.sdk.events;

public class CacheError {
    public enum Code { INTERNAL, NO_AD_FOUND, SESSION_NOT_STARTED, NETWORK_FAILURE }

    private final Code code;

    public CacheError(Code code) {
        this.code = code;
    }

    @Override
    public String toString() { return "CacheError: " + code; }
}

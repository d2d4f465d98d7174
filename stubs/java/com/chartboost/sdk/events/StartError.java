/*
 * Stand-in for the Chartboost SDK: only the members this project calls; ads answer from the
 * locations they are given and from ChartboostStandIn (fill).
 */
package com.chartboost.sdk.events;

public class StartError {
    public enum Code { INVALID_CREDENTIALS, NETWORK_FAILURE, SERVER_ERROR, INTERNAL }

    private final Code code;

    public StartError(Code code) {
        this.code = code;
    }

    @Override
    public String toString() { return "StartError: " + code; }
}

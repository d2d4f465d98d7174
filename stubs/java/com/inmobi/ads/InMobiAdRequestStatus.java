/*
 * Stand-in for the InMobi SDK: only the members this project calls; ads answer from the
 * placements they are given and from InMobiStandIn (fill, bid, creative, reward).
 */
package com.inmobi.ads;

public final class InMobiAdRequestStatus {
    private final String message;

    InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    public String getMessage() { return message; }

    @Override
    public String toString() { return "InMobiAdRequestStatus(" + message + ")"; }
}

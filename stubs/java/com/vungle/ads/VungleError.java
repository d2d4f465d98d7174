/*
 * Stand-in for the Vungle (Liftoff Monetize) SDK: only the members this project calls; ads answer
 * from the placements they are given and from VungleStandIn (fill).
 */
package com.vungle.ads;

public class VungleError extends Exception {
    private final int code;

    public VungleError(int code, String errorMessage) {
        super(errorMessage);
        this.code = code;
    }

    public int getCode() { return code; }
    public String getErrorMessage() { return getMessage(); }
}

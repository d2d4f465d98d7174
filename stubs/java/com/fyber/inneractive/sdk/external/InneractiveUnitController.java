/*
 * Stand-in for the DT Exchange (Fyber Marketplace) SDK: only the members this project calls; ad
 * spots answer from the spot ids they are given and from FyberStandIn (fill).
 * (Unit controllers share the spot they were added to; not the real SDK's hierarchy.)
 */
package com.fyber.inneractive.sdk.external;

public abstract class InneractiveUnitController<L> {
    public static class AdDisplayError extends Exception {
        public AdDisplayError(String message) {
            super(message);
        }
    }

    private InneractiveAdSpot adSpot;
    private L eventsListener;

    void setAdSpot(InneractiveAdSpot adSpot) { this.adSpot = adSpot; }
    public InneractiveAdSpot getAdSpot() { return adSpot; }
    public void setEventsListener(L eventsListener) { this.eventsListener = eventsListener; }
    public L getEventsListener() { return eventsListener; }
}

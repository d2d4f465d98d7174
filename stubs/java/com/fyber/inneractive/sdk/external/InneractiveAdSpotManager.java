/*
 * Stand-in for the DT Exchange (Fyber Marketplace) SDK: only the members this project calls; ad
 * spots answer from the spot ids they are given and from FyberStandIn (fill).
 * A spot's request fills when the SDK is initialized and fill is on; the spot is then ready
 * until its unit controller shows it.
 */
package com.fyber.inneractive.sdk.external;

public final class InneractiveAdSpotManager {
    private static final InneractiveAdSpotManager instance = new InneractiveAdSpotManager();

    private InneractiveAdSpotManager() {}

    public static InneractiveAdSpotManager get() {
        return instance;
    }

    public InneractiveAdSpot createSpot() {
        return new StandInAdSpot();
    }
}

class StandInAdSpot implements InneractiveAdSpot {
    private InneractiveUnitController<?> unitController;
    private RequestListener listener;
    private boolean ready = false;
    private boolean destroyed = false;

    @Override public void addUnitController(InneractiveUnitController<?> unitController) {
        this.unitController = unitController;
        unitController.setAdSpot(this);
    }

    @Override public void setRequestListener(RequestListener listener) { this.listener = listener; }

    @Override public void requestAd(InneractiveAdRequest request) {
        FyberStandIn.requestedSpots.add(request.getSpotId());
        final boolean init = InneractiveAdManager.wasInitialized();
        final boolean fills = init && FyberStandIn.fill;
        FyberStandIn.post(() -> {
            if (destroyed || listener == null) return;
            ready = fills;
            if (fills) listener.onInneractiveSuccessfulAdRequest(this);
            else listener.onInneractiveFailedAdRequest(this, init ? InneractiveErrorCode.NO_FILL : InneractiveErrorCode.SDK_NOT_INITIALIZED);
        });
    }

    @Override public boolean isReady() { return ready && !destroyed; }

    /** Stand-in only: a shown ad is used up. */
    boolean consume() {
        boolean wasReady = isReady();
        ready = false;
        return wasReady;
    }

    @Override public void destroy() {
        destroyed = true;
        listener = null;
    }
}

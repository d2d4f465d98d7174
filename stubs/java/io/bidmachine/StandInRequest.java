/*
 * Stand-in for the BidMachine SDK: only the members this project calls; ads answer from the
 * requests they are given (price floor) and from BidMachineStandIn (fill, price, creative).
 * Shared request behaviour (not a class of the real SDK): the floor and placement asked for and
 * the mediation win/loss notices.
 */
package io.bidmachine;

public abstract class StandInRequest {
    private final PriceFloorParams priceFloorParams;
    private final String placementId;

    protected StandInRequest(PriceFloorParams priceFloorParams, String placementId) {
        this.priceFloorParams = priceFloorParams;
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public double getPriceFloor() {
        return priceFloorParams == null ? 0.0 : priceFloorParams.getMaxFloor();
    }

    public void notifyMediationWin() {
        BidMachineStandIn.winCount++;
    }

    public void notifyMediationLoss(String winnerNetwork, double winnerPrice) {
        BidMachineStandIn.lossNotifications.add(winnerNetwork + ":" + winnerPrice);
    }
}

/*
 * Stand-in for the BidMachine SDK: only the members this project calls; ads answer from the
 * requests they are given (price floor) and from BidMachineStandIn (fill, price, creative).
 */
package io.bidmachine;

public class PriceFloorParams {
    private double maxFloor = 0.0;

    public PriceFloorParams addPriceFloor(double price) {
        maxFloor = Math.max(maxFloor, price);
        return this;
    }

    /** Stand-in only: the highest floor added. */
    public double getMaxFloor() {
        return maxFloor;
    }
}

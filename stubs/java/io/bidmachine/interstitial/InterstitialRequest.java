/*
 * Stand-in for the BidMachine SDK: only the members this project calls; ads answer from the
 * requests they are given (price floor) and from BidMachineStandIn (fill, price, creative).
 */
package io.bidmachine.interstitial;

import io.bidmachine.CustomParams;
import io.bidmachine.PriceFloorParams;
import io.bidmachine.StandInRequest;

public class InterstitialRequest extends StandInRequest {
    InterstitialRequest(PriceFloorParams priceFloorParams, String placementId) {
        super(priceFloorParams, placementId);
    }

    public static class Builder {
        private PriceFloorParams priceFloorParams;
        private String placementId;

        public Builder setPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        public Builder setPriceFloorParams(PriceFloorParams priceFloorParams) {
            this.priceFloorParams = priceFloorParams;
            return this;
        }

        public Builder setCustomParams(CustomParams customParams) {
            return this;
        }

        public InterstitialRequest build() {
            return new InterstitialRequest(priceFloorParams, placementId);
        }
    }
}

/*
 * Stand-in for the BidMachine SDK: only the members this project calls; ads answer from the
 * requests they are given (price floor) and from BidMachineStandIn (fill, price, creative).
 */
package io.bidmachine.banner;

import io.bidmachine.PriceFloorParams;
import io.bidmachine.StandInRequest;

public class BannerRequest extends StandInRequest {
    BannerRequest(PriceFloorParams priceFloorParams, String placementId) {
        super(priceFloorParams, placementId);
    }

    public static class Builder {
        private PriceFloorParams priceFloorParams;
        private String placementId;

        public Builder setPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        public Builder setSize(BannerSize size) {
            return this;
        }

        public Builder setPriceFloorParams(PriceFloorParams priceFloorParams) {
            this.priceFloorParams = priceFloorParams;
            return this;
        }

        public BannerRequest build() {
            return new BannerRequest(priceFloorParams, placementId);
        }
    }
}

/*
 * Stand-in for the Amazon APS SDK: only the members this project calls; a bid request answers
 * from its slot ids and from ApsStandIn (registered app key, failing slot ids).
 * A request fails when the SDK has no registered app key, no size was set, or a slot is listed
 * in ApsStandIn.failingSlotIds; otherwise it answers with the first size.
 */
package com.amazon.device.ads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    private final DTBAdNetworkInfo networkInfo;
    private final List<DTBAdSize> sizes = new ArrayList<>();

    public DTBAdRequest(DTBAdNetworkInfo networkInfo) { this.networkInfo = networkInfo; }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    public void loadAd(DTBAdCallback callback) {
        ApsStandIn.requestCount++;
        ApsStandIn.post(() -> {
            if (!AdRegistration.isInitialized()) {
                callback.onFailure(new AdError("APS SDK not initialized"));
                return;
            }
            if (sizes.isEmpty()) {
                callback.onFailure(new AdError("No ad size set"));
                return;
            }
            for (DTBAdSize size : sizes) {
                if (ApsStandIn.failingSlotIds.contains(size.getSlotUUID())) {
                    callback.onFailure(new AdError("No fill for slot " + size.getSlotUUID()));
                    return;
                }
            }
            callback.onSuccess(new DTBAdResponse(sizes.get(0)));
        });
    }
}

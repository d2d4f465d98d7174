/*
 * Stand-in for the Amazon APS SDK: only the members this project calls; a bid request answers
 * from its slot ids and from ApsStandIn (registered app key, failing slot ids).
 */
package com.amazon.device.ads;

public class DTBAdResponse {
    private final DTBAdSize size;

    DTBAdResponse(DTBAdSize size) { this.size = size; }

    public DTBAdSize getAdSize() { return size; }
}

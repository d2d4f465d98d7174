/*
 * Stand-in for the BidMachine SDK: only the members this project calls; ads answer from the
 * requests they are given (price floor) and from BidMachineStandIn (fill, price, creative).
 */
package io.bidmachine;

import java.util.HashMap;
import java.util.Map;

public class CustomParams {
    private final Map<String, String> params = new HashMap<>();

    public CustomParams addParam(String key, String value) {
        params.put(key, value);
        return this;
    }
}

// Stand-in for the Odeeo audio ad SDK: availability data, only the members this project reads.
package io.odeeo.sdk.callbackData;

public class AdData {
    private final double ecpm;

    public AdData(double ecpm) { this.ecpm = ecpm; }

    public double getEcpm() { return ecpm; }
}

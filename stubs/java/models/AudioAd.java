// Stand-in for the EvtaVio audio ad plugin: one audio ad, only the members this project reads.
package models;

public class AudioAd {
    private final Float duration;
    private final Float estimatedCpm;
    private final Float estimatedRevenue;

    public AudioAd(Float duration, Float estimatedCpm, Float estimatedRevenue) {
        this.duration = duration;
        this.estimatedCpm = estimatedCpm;
        this.estimatedRevenue = estimatedRevenue;
    }

    public Float getDuration() { return duration; }
    public Float getEstimatedCpm() { return estimatedCpm; }
    public Float getEstimatedRevenue() { return estimatedRevenue; }
}

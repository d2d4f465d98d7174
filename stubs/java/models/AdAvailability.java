// Stand-in for the EvtaVio audio ad plugin: an availability answer, only the members this project reads.
package models;

public class AdAvailability {
    private final Boolean adsAvailable;
    private final Float estimatedCpm;

    public AdAvailability(Boolean adsAvailable, Float estimatedCpm) {
        this.adsAvailable = adsAvailable;
        this.estimatedCpm = estimatedCpm;
    }

    public Boolean getAdsAvailable() { return adsAvailable; }
    public Float getEstimatedCpm() { return estimatedCpm; }
}

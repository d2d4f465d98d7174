/*
 * Stand-in for the AppLovin MAX SDK: only the members this project calls; ads answer from
 * the ad unit ids they are given and from AppLovinStandIn (fill, failures, revenue, network).
 */
package com.applovin.mediation;

public class MaxAdViewConfiguration {
    public enum AdaptiveType { ANCHORED }

    private final AdaptiveType adaptiveType;

    private MaxAdViewConfiguration(AdaptiveType adaptiveType) { this.adaptiveType = adaptiveType; }

    public static Builder builder() { return new Builder(); }

    public AdaptiveType getAdaptiveType() { return adaptiveType; }

    public static class Builder {
        private AdaptiveType adaptiveType;
        public Builder setAdaptiveType(AdaptiveType adaptiveType) { this.adaptiveType = adaptiveType; return this; }
        public MaxAdViewConfiguration build() { return new MaxAdViewConfiguration(adaptiveType); }
    }
}

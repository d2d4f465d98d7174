/*
 * Stand-in for the Google Mobile Ads SDK: only the members this project calls; ads answer from
 * the ad unit ids and requests they are given and from GmaStandIn (fill, eCPM, network, reward).
 */
package com.google.android.gms.ads;

public final class AdValue {
    public static final class PrecisionType {
        public static final int UNKNOWN = 0;
        public static final int ESTIMATED = 1;
        public static final int PUBLISHER_PROVIDED = 2;
        public static final int PRECISE = 3;
    }

    private final long valueMicros;
    private final String currencyCode;
    private final int precisionType;

    AdValue(long valueMicros, String currencyCode, int precisionType) {
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
        this.precisionType = precisionType;
    }

    public long getValueMicros() { return valueMicros; }
    public String getCurrencyCode() { return currencyCode; }
    public int getPrecisionType() { return precisionType; }
}

/*
 * Holds the banner request tracking flag and the fraction it was decided under. The flag starts at
 * -1, which BannerRequestTrackingFraction treats as not yet decided, and the fraction starts at
 * 0.0.
 */
package in.mellavo.admon.data;

public final class BannerTrackingField {
    private int bannerRequestTrackingFlag = -1;
    private double bannerRequestTrackingFraction;

    public final int getBannerRequestTrackingFlag() {
        return this.bannerRequestTrackingFlag;
    }

    public final double getBannerRequestTrackingFraction() {
        return this.bannerRequestTrackingFraction;
    }

    public final void setBannerRequestTrackingFlag(int bannerRequestTrackingFlag) {
        this.bannerRequestTrackingFlag = bannerRequestTrackingFlag;
    }

    public final void setBannerRequestTrackingFraction(double bannerRequestTrackingFraction) {
        this.bannerRequestTrackingFraction = bannerRequestTrackingFraction;
    }
}

/*
 * Stand-in for the ironSource SDK (demand-only instances): only the members this project calls;
 * instances answer from their ids and from IronSourceStandIn (fill).
 */
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize();

    private ISBannerSize() {}
}

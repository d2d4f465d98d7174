/*
 * Stand-in for the BidMachine SDK: only the members this project calls; ads answer from the
 * requests they are given (price floor) and from BidMachineStandIn (fill, price, creative).
 */
package io.bidmachine.banner;

public enum BannerSize {
    Size_320x50, Size_300x250, Size_728x90
}

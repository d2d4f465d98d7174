/*
 * Stand-in for the DT Exchange (Fyber Marketplace) SDK: only the members this project calls; ad
 * spots answer from the spot ids they are given and from FyberStandIn (fill).
 */
package com.fyber.inneractive.sdk.external;

public interface InneractiveAdSpot {
    interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot);
        void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode);
    }

    void addUnitController(InneractiveUnitController<?> unitController);
    void setRequestListener(RequestListener listener);
    void requestAd(InneractiveAdRequest request);
    boolean isReady();
    void destroy();
}

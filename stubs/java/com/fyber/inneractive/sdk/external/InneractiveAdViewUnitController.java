/*
 * Stand-in for the DT Exchange (Fyber Marketplace) SDK: only the members this project calls; ad
 * spots answer from the spot ids they are given and from FyberStandIn (fill).
 * bindView puts the ready spot's ad (a plain view, not drawn) into the given layout; its impression
 * is recorded once the ad is attached to a window.
 */
package com.fyber.inneractive.sdk.external;

import android.view.View;
import android.view.ViewGroup;

public class InneractiveAdViewUnitController extends InneractiveUnitController<InneractiveAdViewEventsListener> {
    private boolean impressionRecorded = false;

    public void bindView(ViewGroup layout) {
        if (getAdSpot() == null || !getAdSpot().isReady()) return;
        layout.addView(new View(layout.getContext()) {
            @Override protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                FyberStandIn.post(InneractiveAdViewUnitController.this::recordImpression);
            }
        });
    }

    private void recordImpression() {
        InneractiveAdViewEventsListener listener = getEventsListener();
        if (impressionRecorded || listener == null || !getAdSpot().isReady()) return;
        impressionRecorded = true;
        listener.onAdImpression(getAdSpot());
    }
}

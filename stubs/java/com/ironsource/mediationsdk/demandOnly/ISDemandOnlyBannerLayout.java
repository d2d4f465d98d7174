/*
 * Stand-in for the ironSource SDK (demand-only instances): only the members this project calls;
 * instances answer from their ids and from IronSourceStandIn (fill).
 * A loaded banner is shown once the layout is attached to a window.
 */
package com.ironsource.mediationsdk.demandOnly;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSourceStandIn;
import com.ironsource.mediationsdk.logger.IronSourceError;

public class ISDemandOnlyBannerLayout extends FrameLayout {
    private ISDemandOnlyBannerListener listener;
    private String loadedInstanceId;
    private boolean shown = false;

    public ISDemandOnlyBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
    }

    public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener) { this.listener = listener; }

    /** Stand-in only: the SDK's load answer for this layout (error null when filled). */
    public void onLoadResult(String instanceId, IronSourceError error) {
        if (listener == null) return;
        if (error != null) {
            listener.onBannerAdLoadFailed(instanceId, error);
            return;
        }
        loadedInstanceId = instanceId;
        shown = false;
        listener.onBannerAdLoaded(instanceId);
        if (isAttachedToWindow()) recordShown();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IronSourceStandIn.post(this::recordShown);
    }

    private void recordShown() {
        if (loadedInstanceId == null || shown || listener == null) return;
        shown = true;
        listener.onBannerAdShown(loadedInstanceId);
    }
}

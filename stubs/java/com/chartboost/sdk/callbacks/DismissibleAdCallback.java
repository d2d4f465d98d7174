/*
 * Stand-in for the Chartboost SDK: only the members this project calls; ads answer from the
 * locations they are given and from ChartboostStandIn (fill).
 */
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.DismissEvent;

public interface DismissibleAdCallback extends AdCallback {
    void onAdDismiss(DismissEvent dismissEvent);
}

/*
 * Adapts the Google Mobile Ads query-info generation callback so that a query string, tagged with
 * the ad unit id fixed at construction, reaches the listener.
 */
package com.unity3d.scar.adapter.v2100.d;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

// Forwards the generated query info, or the failure, to the listener.
public class a extends QueryInfoGenerationCallback {
  private String adUnitId;
  private q.f.a.a.a.o.a listener;

  public a(String adUnitId, q.f.a.a.a.o.a listener) {
    this.adUnitId = adUnitId;
    this.listener = listener;
  }

  @Override
  public void onSuccess(QueryInfo queryInfo) {
    // Passes the stored id, the query string read from the info, and the info object itself, in
    // that order.
    listener.a(adUnitId, queryInfo.getQuery(), queryInfo);
  }

  @Override
  public void onFailure(String error) {
    listener.onFailure(error);
  }
}

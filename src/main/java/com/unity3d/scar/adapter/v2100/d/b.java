/*
 * Produces a bidding signal by having the Google Mobile Ads SDK generate query info for an
 * interstitial or rewarded format, using an ad request from the provider passed in. The
 * boolean-only entry point picks a fixed signal name and delegates to the general method. That
 * method wraps the metadata and callbacks in a d and hands it to callback class a.
 */
package com.unity3d.scar.adapter.v2100.d;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

import q.f.a.a.a.o.c;
import q.f.a.a.a.o.d;
import q.f.a.a.a.o.e;
import q.f.a.a.a.o.f;

public class b extends e implements c {
  private com.unity3d.scar.adapter.v2100.b.a requestProvider;

  public b(com.unity3d.scar.adapter.v2100.b.a requestProvider) {
    this.requestProvider = requestProvider;
  }

  @Override
  public void c(
      Context context, boolean isInterstitial, q.f.a.a.a.a scarAdMetadata, f signalCallbacks) {
    // Rewarded is the default name, and the flag replaces it only for interstitials.
    String adUnitId = "gmaScarBiddingRewardedSignal";

    if (isInterstitial) {
      adUnitId = "gmaScarBiddingInterstitialSignal";
    }

    d(context, adUnitId, isInterstitial, scarAdMetadata, signalCallbacks);
  }

  @Override
  public void d(
      Context context,
      String adUnitId,
      boolean isInterstitial,
      q.f.a.a.a.a scarAdMetadata,
      f signalCallbacks) {
    // The same flag chooses the format, so when called through the first method the signal name
    // and the ad format always match.
    AdFormat adFormat = isInterstitial ? AdFormat.INTERSTITIAL : AdFormat.REWARDED;
    AdRequest request = requestProvider.a();

    QueryInfo.generate(
        context,
        adFormat,
        request,
        new com.unity3d.scar.adapter.v2100.d.a(adUnitId, new d(scarAdMetadata, signalCallbacks)));
  }
}

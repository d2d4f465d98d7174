/*
 * Stand-in for the Unity Ads SDK: only the members this project calls; ads answer from the
 * placements they are given and from UnityAdsStandIn (fill).
 */
package com.unity3d.ads;

public interface IUnityAdsLoadListener {
    void onUnityAdsAdLoaded(String placementId);
    void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}

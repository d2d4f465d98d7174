/*
 * Stand-in for the Unity Ads SDK: only the members this project calls; ads answer from the
 * placements they are given and from UnityAdsStandIn (fill).
 */
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();
    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}

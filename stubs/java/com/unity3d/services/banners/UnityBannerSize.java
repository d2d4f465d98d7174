/*
 * Stand-in for the Unity Ads SDK: only the members this project calls; ads answer from the
 * placements they are given and from UnityAdsStandIn (fill).
 */
package com.unity3d.services.banners;

public class UnityBannerSize {
    public UnityBannerSize(int width, int height) {}
}

/*
 * Stand-in for the Google Mobile Ads SDK: only the members this project calls; ads answer from
 * the ad unit ids and requests they are given and from GmaStandIn (fill, eCPM, network, reward).
 * Only the class, as the key of the AdMob network extras of a request.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

/*
 * Stand-in for the DT Exchange (Fyber Marketplace) SDK: only the members this project calls; ad
 * spots answer from the spot ids they are given and from FyberStandIn (fill).
 */
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode {
    NO_FILL, SERVER_INTERNAL_ERROR, SDK_NOT_INITIALIZED, CONNECTION_ERROR, UNSPECIFIED
}

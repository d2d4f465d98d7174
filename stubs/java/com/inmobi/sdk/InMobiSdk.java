/*
 * Stand-in for the InMobi SDK: only the members this project calls; ads answer from the
 * placements they are given and from InMobiStandIn (fill, bid, creative, reward).
 */
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public final class InMobiSdk {
    static boolean initialized = false;
    static JSONObject publisherProvidedUnifiedId = null;

    private InMobiSdk() {}

    public static void init(Context context, String accountId, JSONObject consentObject, SdkInitializationListener listener) {
        InMobiStandIn.post(() -> {
            Error error = (accountId == null || accountId.isEmpty()) ? new Error("Invalid account id") : null;
            initialized = error == null;
            if (listener != null) listener.onInitializationComplete(error);
        });
    }

    public static boolean isSDKInitialized() {
        return initialized;
    }

    public static void setPublisherProvidedUnifiedId(JSONObject unifiedId) {
        publisherProvidedUnifiedId = unifiedId;
    }

    /** Stand-in only: the unified id last set. */
    public static JSONObject getPublisherProvidedUnifiedId() {
        return publisherProvidedUnifiedId;
    }
}

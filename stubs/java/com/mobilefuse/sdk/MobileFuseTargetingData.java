/*
 * Stand-in for the MobileFuse SDK: only the members this project calls; extended user ids are
 * kept by source so they can be read back.
 */
package com.mobilefuse.sdk;

import java.util.HashMap;
import java.util.Map;

public final class MobileFuseTargetingData {
    private static final Map<String, String> extendedUserIds = new HashMap<>();

    private MobileFuseTargetingData() {}

    public static void setExtendedUserId(String source, String userId) { extendedUserIds.put(source, userId); }

    public static String getExtendedUserId(String source) { return extendedUserIds.get(source); }
}

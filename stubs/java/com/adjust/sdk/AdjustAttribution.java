/* Stand-in for the Adjust SDK's attribution: only the field this project reads. */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerName;
}

/*
 * Stand-in for the Chartboost SDK: only the members this project calls; ads answer from the
 * locations they are given and from ChartboostStandIn (fill, reward).
 */
package com.chartboost.sdk.events;

public class RewardEvent {
    private final String adID;
    private final int reward;

    public RewardEvent(String adID, int reward) {
        this.adID = adID;
        this.reward = reward;
    }

    public String getAdID() { return adID; }
    public int getReward() { return reward; }
}

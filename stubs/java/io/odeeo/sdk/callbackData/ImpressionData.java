// Stand-in for the Odeeo audio ad SDK: impression data, only the members this project reads.
package io.odeeo.sdk.callbackData;

public class ImpressionData {
    private final String placementID;
    private final Object placementType;
    private final String sessionID;
    private final double payableAmount;

    public ImpressionData(String placementID, Object placementType, String sessionID, double payableAmount) {
        this.placementID = placementID;
        this.placementType = placementType;
        this.sessionID = sessionID;
        this.payableAmount = payableAmount;
    }

    public String getPlacementID() { return placementID; }
    public Object getPlacementType() { return placementType; }
    public String getSessionID() { return sessionID; }
    public double getPayableAmount() { return payableAmount; }
}

/*
 * Stand-in for the consent-management (CMP) bridge, an outside consent service: showing its
 * second layer only counts that it was asked.
 */
package in.mellavo.crux.compliance;

public class ComplianceBridge {
    public static int secondLayerShown = 0;

    public static void showCMPSecondLayer() {
        secondLayerShown++;
    }
}

/*
 * The feature data a Unity game receives from UnityAdmonMediation; Unity implements it through an
 * AndroidJavaProxy.
 */
package in.mellavo.admon.unity.callbacks;

public interface UnityFeatureListeners {
    void rvCoolDownPayersData(String data);
    void rvAfterRewardData(String data);
}

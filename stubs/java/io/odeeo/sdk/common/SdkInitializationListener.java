// Stand-in for the Odeeo audio ad SDK: the initialization listener this project implements.
package io.odeeo.sdk.common;

public interface SdkInitializationListener {
    void onInitializationSucceed();
    void onInitializationFailed(int errorCode, String errorMessage);
}

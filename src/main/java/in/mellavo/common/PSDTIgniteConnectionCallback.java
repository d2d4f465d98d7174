package in.mellavo.common;

import android.util.Log;

import com.digitalturbine.ignite.cl.aidl.IgniteConnectionCallback;

/**
 * Connection callback of the Ignite service; PSDTIgniteSdkWrapper passes one instance to both
 * connect and disconnect.
 */
public class PSDTIgniteConnectionCallback implements IgniteConnectionCallback {

    private static final String TAG = "PSDTIgnite";

    @Override
    public void onConnected() {
        Log.i(TAG, "Ignite service connected");
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "Ignite service disconnected");
    }

    @Override
    public void onConnectionFailed(String reason) {
        Log.i(TAG, "Ignite service connection failed: " + reason);
    }
}

/* Stand-in for the Digital Turbine Ignite service SDK: only the members this project calls. The Ignite
 * service is a system app; here it accepts a connection from any app with a non-empty app id and
 * answers on the main thread. */
package com.digitalturbine.ignite.cl.aidl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class IgniteServiceSdk {
    public static final IgniteServiceSdk INSTANCE = new IgniteServiceSdk();

    private IgniteServiceSdk() {
    }

    public IIgniteService init(Context context, final String appId, String options, boolean logging) {
        final Handler main = new Handler(Looper.getMainLooper());
        return new IIgniteService() {
            private boolean connected;

            @Override
            public void connect(final IgniteConnectionCallback callback) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (appId == null || appId.isEmpty()) {
                            callback.onConnectionFailed("missing app id");
                        } else {
                            connected = true;
                            callback.onConnected();
                        }
                    }
                });
            }

            @Override
            public void disconnect(final IgniteConnectionCallback callback) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            connected = false;
                            callback.onDisconnected();
                        }
                    }
                });
            }
        };
    }
}

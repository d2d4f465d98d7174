/* Stand-in for Firebase (core, Cloud Messaging, legacy Instance ID): only the members this project calls.
 * Messages and token refreshes arrive as the intents the manifest routes to the services
 * (com.google.firebase.MESSAGING_EVENT, com.google.firebase.INSTANCE_ID_EVENT). */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** An INSTANCE_ID_EVENT carries the new token in the extra "token". */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            if (intent.getStringExtra("token") != null) {
                FirebaseInstanceId.getInstance().setToken(intent.getStringExtra("token"));
            }
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }
}

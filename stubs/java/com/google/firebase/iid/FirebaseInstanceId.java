/* Stand-in for Firebase (core, Cloud Messaging, legacy Instance ID): only the members this project calls.
 * Messages and token refreshes arrive as the intents the manifest routes to the services
 * (com.google.firebase.MESSAGING_EVENT, com.google.firebase.INSTANCE_ID_EVENT). */
package com.google.firebase.iid;

import java.security.SecureRandom;

import android.util.Base64;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** The current push token; a new instance gets a random one. */
    public synchronized String getToken() {
        if (token == null) {
            byte[] id = new byte[16];
            new SecureRandom().nextBytes(id);
            token = Base64.encodeToString(id, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        return token;
    }

    synchronized void setToken(String token) {
        this.token = token;
    }
}

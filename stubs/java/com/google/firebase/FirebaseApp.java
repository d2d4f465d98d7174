/* Stand-in for Firebase (core, Cloud Messaging, legacy Instance ID): only the members this project calls.
 * Messages and token refreshes arrive as the intents the manifest routes to the services
 * (com.google.firebase.MESSAGING_EVENT, com.google.firebase.INSTANCE_ID_EVENT). */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }
}

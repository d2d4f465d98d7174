/* Stand-in for Firebase (core, Cloud Messaging, legacy Instance ID): only the members this project calls.
 * Messages and token refreshes arrive as the intents the manifest routes to the services
 * (com.google.firebase.MESSAGING_EVENT, com.google.firebase.INSTANCE_ID_EVENT). */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    /** The extras of a MESSAGING_EVENT intent: "from", the data keys, "gcm.notification.*". */
    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (key.equals("from") || key.startsWith("gcm.") || key.startsWith("google.")) {
                continue;
            }
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** Null unless the message carries a notification part. */
    public Notification getNotification() {
        if (bundle.getString("gcm.notification.body") == null && bundle.getString("gcm.notification.title") == null) {
            return null;
        }
        return new Notification(bundle.getString("gcm.notification.body"));
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}

/* Stand-in for the Facebook Android SDK (core, login, share): only the members this project calls.
 * Login and the dialogs start an activity for result that the Facebook app answers; the answer
 * comes back through CallbackManager.onActivityResult. Graph requests and token refresh go over
 * HTTP to graph.facebook.com, or to the base URL in the system property "server.graph.facebook.com". */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** What a login or dialog does with the activity result of its own request code. */
    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** Routes an activity result to the handler registered for its request code. */
    class Impl implements CallbackManager {
        private final Map<Integer, ResultHandler> handlers = new HashMap<>();

        public void registerCallback(int requestCode, ResultHandler handler) {
            handlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            ResultHandler handler = handlers.get(requestCode);
            if (handler == null) {
                return false;
            }
            handler.onActivityResult(resultCode, data);
            return true;
        }
    }
}

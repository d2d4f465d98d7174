/* Stand-in for the Facebook Android SDK (core, login, share): only the members this project calls.
 * Login and the dialogs start an activity for result that the Facebook app answers; the answer
 * comes back through CallbackManager.onActivityResult. Graph requests and token refresh go over
 * HTTP to graph.facebook.com, or to the base URL in the system property "server.graph.facebook.com". */
package com.facebook.share.model;

import android.os.Bundle;

public final class GameRequestContent {
    private final Bundle args;

    private GameRequestContent(Bundle args) {
        this.args = args;
    }

    public Bundle toBundle() {
        return args;
    }

    public static class Builder {
        private final Bundle args = new Bundle();

        public Builder setMessage(String message) {
            args.putString("message", message);
            return this;
        }

        /** Recipient ids, comma-separated. */
        public Builder setTo(String to) {
            args.putString("to", to);
            return this;
        }

        public Builder setTitle(String title) {
            args.putString("title", title);
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(new Bundle(args));
        }
    }
}

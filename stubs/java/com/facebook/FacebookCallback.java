/* Stand-in for the Facebook Android SDK (core, login, share): only the members this project calls.
 * Login and the dialogs start an activity for result that the Facebook app answers; the answer
 * comes back through CallbackManager.onActivityResult. Graph requests and token refresh go over
 * HTTP to graph.facebook.com, or to the base URL in the system property "server.graph.facebook.com". */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

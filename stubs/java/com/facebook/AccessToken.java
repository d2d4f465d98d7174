/* Stand-in for the Facebook Android SDK (core, login, share): only the members this project calls.
 * Login and the dialogs start an activity for result that the Facebook app answers; the answer
 * comes back through CallbackManager.onActivityResult. Graph requests and token refresh go over
 * HTTP to graph.facebook.com, or to the base URL in the system property "server.graph.facebook.com". */
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.Date;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(String token, String userId, Set<String> permissions, Date expires) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    /** Exchanges the current token for a new one at the Graph host's oauth/access_token. */
    public static void refreshCurrentAccessTokenAsync(final AccessTokenRefreshCallback callback) {
        final AccessToken old = current;
        if (old == null) {
            callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
            return;
        }
        Bundle params = new Bundle();
        params.putString("grant_type", "fb_exchange_token");
        params.putString("fb_exchange_token", old.token);
        new GraphRequest(old, "/oauth/access_token", params, HttpMethod.GET, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject json = response.getJSONObject();
                if (json == null || !json.has("access_token")) {
                    callback.OnTokenRefreshFailed(new FacebookException("Token refresh failed: " + response.getError()));
                    return;
                }
                long expiresIn = json.optLong("expires_in", 60L * 24 * 3600);
                current = new AccessToken(json.optString("access_token"), old.userId, old.permissions,
                        new Date(System.currentTimeMillis() + expiresIn * 1000));
                callback.OnTokenRefreshed(current);
            }
        }).executeAsync();
    }
}

/* Stand-in for the Facebook Android SDK (core, login, share): only the members this project calls.
 * Login and the dialogs start an activity for result that the Facebook app answers; the answer
 * comes back through CallbackManager.onActivityResult. Graph requests and token refresh go over
 * HTTP to graph.facebook.com, or to the base URL in the system property "server.graph.facebook.com". */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.FacebookDialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginManager {
    private static LoginManager instance;
    /** Answer extras of a login: the token, its user, its lifetime in seconds, the granted scopes. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EXPIRES_IN = "expires_in";
    public static final String EXTRA_GRANTED_SCOPES = "granted_scopes";

    private Collection<String> requested = new ArrayList<>();

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        FacebookDialogs.register(callbackManager, FacebookDialogs.LOGIN_REQUEST_CODE,
                new FacebookDialogs.Parser<LoginResult>() {
                    @Override
                    public LoginResult parse(Intent data) {
                        Set<String> granted = new LinkedHashSet<>();
                        String scopes = data.getStringExtra(EXTRA_GRANTED_SCOPES);
                        if (scopes != null && !scopes.isEmpty()) {
                            granted.addAll(Arrays.asList(scopes.split(",")));
                        }
                        long expiresIn = Long.parseLong(String.valueOf(data.getExtras().get(EXTRA_EXPIRES_IN)));
                        AccessToken token = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                                data.getStringExtra(EXTRA_USER_ID), granted,
                                new Date(System.currentTimeMillis() + expiresIn * 1000));
                        AccessToken.setCurrentAccessToken(token);
                        Set<String> recent = new LinkedHashSet<>(granted);
                        recent.retainAll(requested);
                        return new LoginResult(token, recent);
                    }
                }, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, "read");
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, "publish");
    }

    private void logIn(Activity activity, Collection<String> permissions, String kind) {
        requested = new ArrayList<>(permissions);
        Bundle args = new Bundle();
        args.putStringArrayList("permissions", new ArrayList<>(permissions));
        args.putString("auth_type", kind);
        FacebookDialogs.start(activity, "LOGIN", args, FacebookDialogs.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}

/* Stand-in for the Facebook Android SDK (core, login, share): only the members this project calls.
 * Login and the dialogs start an activity for result that the Facebook app answers; the answer
 * comes back through CallbackManager.onActivityResult. Graph requests and token refresh go over
 * HTTP to graph.facebook.com, or to the base URL in the system property "server.graph.facebook.com". */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

/** Starts a request in the Facebook app and reads back its answer. */
public final class FacebookDialogs {
    public static final int LOGIN_REQUEST_CODE = 0xface;
    public static final int SHARE_REQUEST_CODE = 0xface + 1;
    public static final int GAME_REQUEST_CODE = 0xface + 4;
    /** Answer extra set when the request failed. */
    public static final String EXTRA_ERROR = "error_message";

    private FacebookDialogs() {
    }

    public static void start(Activity activity, String action, Bundle args, int requestCode) {
        Intent intent = new Intent("com.facebook.platform." + action);
        intent.putExtras(args);
        activity.startActivityForResult(intent, requestCode);
    }

    public interface Parser<T> {
        T parse(Intent data);
    }

    public static <T> void register(CallbackManager manager, int requestCode, final Parser<T> parser,
                                    final FacebookCallback<T> callback) {
        ((CallbackManager.Impl) manager).registerCallback(requestCode, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.hasExtra(EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else {
                    callback.onSuccess(parser.parse(data));
                }
            }
        });
    }
}

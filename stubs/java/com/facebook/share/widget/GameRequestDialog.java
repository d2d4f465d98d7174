/* Stand-in for the Facebook Android SDK (core, login, share): only the members this project calls.
 * Login and the dialogs start an activity for result that the Facebook app answers; the answer
 * comes back through CallbackManager.onActivityResult. Graph requests and token refresh go over
 * HTTP to graph.facebook.com, or to the base URL in the system property "server.graph.facebook.com". */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.FacebookDialogs;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        FacebookDialogs.register(callbackManager, FacebookDialogs.GAME_REQUEST_CODE,
                new FacebookDialogs.Parser<Result>() {
                    @Override
                    public Result parse(Intent data) {
                        List<String> to = data.getStringArrayListExtra("to");
                        return new Result(data.getStringExtra("request"), to != null ? to : new ArrayList<String>());
                    }
                }, callback);
    }

    public void show(GameRequestContent content) {
        FacebookDialogs.start(activity, "GAME_REQUEST", content.toBundle(), FacebookDialogs.GAME_REQUEST_CODE);
    }

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }
}

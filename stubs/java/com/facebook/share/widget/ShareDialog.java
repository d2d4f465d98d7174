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
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** Every kind of share content has a dialog. */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareContent.class.isAssignableFrom(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        FacebookDialogs.register(callbackManager, FacebookDialogs.SHARE_REQUEST_CODE,
                new FacebookDialogs.Parser<Sharer.Result>() {
                    @Override
                    public Sharer.Result parse(Intent data) {
                        return new Sharer.Result(data.getStringExtra("post_id"));
                    }
                }, callback);
    }

    public void show(ShareContent content) {
        FacebookDialogs.start(activity, "SHARE", content.toBundle(), FacebookDialogs.SHARE_REQUEST_CODE);
    }
}

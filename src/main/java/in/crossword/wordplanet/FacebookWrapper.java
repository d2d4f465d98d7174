/*
 * Bridges the game's script layer to the Facebook Android SDK for login, game requests, link and
 * media sharing, and Graph API calls. One lazily built instance registers callbacks for the game
 * request dialog, the share dialog and the login manager, all on one shared CallbackManager. That
 * instance can only be created after setActivity has supplied an activity. Every outcome becomes a
 * JSON string tagged with a type field and goes to Util.sendJSCallBack under one callback name, so
 * the script side tells results apart by that type. Graph API responses are stored in Cocos2dx
 * local storage, and only their storage key travels in the callback.
 */
package in.crossword.wordplanet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import in.mellavo.common.Analytics;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookWrapper {

    static final String TAG = "WordPlanet/FB";
    /**
     * Shared by every static entry point and used to build the dialogs; it must be set before
     * get(), or no instance is ever created.
     */
    private static Activity activity;
    /**
     * One callback manager for all three registrations made in initFbSDK; getCallbackManager
     * exposes it so activity results can be handed to the SDK.
     */
    private static CallbackManager callbackManager;
    // singleton instance
    static FacebookWrapper fbWrapperObj = null;
    public static final String GRANTED_PERMISSIONS = "permissions";
    /**
     * Script function name that every JSON result is delivered to through Util.sendJSCallBack.
     */
    private static final String CALLBACK_FUNCTION = "fbWrapperObj.jsbCallBack";
    public static final String API_ID = "apiId";
    public static final String TYPE = "type";
    public static final String TYPE_API = "api";
    public static final String TYPE_LOGIN = "login";
    public static final String TYPE_LOGOUT = "logout";
    public static final String TYPE_APP_REQUEST = "appRequest";
    public static final String TYPE_LINK_SHARE = "linkShare";
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String KEY_POST_ID = "postId";
    public static final String SUCCESS = "success";
    public static final String KEY_REQ_ID = "request";
    public static final String KEY_TO = "to";
    public static final String KEY_ERROR = "error";
    /**
     * Placed in the request field of app request callbacks when there is no real request id, on
     * cancel or error.
     */
    public static final int FBERROR = -2;
    public LoginManager loginManager;
    private ShareDialog shareDialog;
    public GameRequestDialog grd;
    /**
     * If this permission name appears anywhere in the requested list, login asks for publish
     * permissions for the whole list.
     */
    final static String PUBLISH_ACTIONS = "publish_actions";

    public static void setActivity(Activity activityReference) {
        activity = activityReference;
    }

    public GameRequestDialog getGrd() {
        return grd;
    }

    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    private FacebookWrapper() {
        initFbSDK();
    }

    /**
     * Status codes 0, 1 and 2, written to the success field of app request and share callbacks;
     * login callbacks use their own 0 or -1 instead.
     */
    enum LOGIN_RESULT {
        SUCCESS (0), CANCEL (1), ERROR (2);

        private int value;

        LOGIN_RESULT(int v) {
            this.value = v;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Returns null, with a log line, while no activity is set; otherwise creates the instance on
     * the first call, which builds the dialogs and callbacks, and returns that same instance
     * afterwards. Static methods that lazily call this rely on setActivity having been called
     * first.
     */
    public static FacebookWrapper get() {
        if (activity == null) {
            Log.e("WordPlanet", "Please set activity b4 init");
            return null;
        }

        if (null == fbWrapperObj)
            fbWrapperObj = new FacebookWrapper();

        return fbWrapperObj;
    }

    /**
     * Creates the callback manager and registers it with the game request dialog, the share dialog
     * and the login manager, so each result routed through that manager reaches the matching
     * callback below. Any exception during setup is only logged to Crashlytics, which leaves the
     * later fields unset.
     */
    public void initFbSDK () {

        try {
            Log.i("WordPlanet", "Setting activity in FB sdk:" + activity);
            this.setActivity(activity);
            // The constructor runs only once, so the dialogs and the login manager all share this
            // one manager.
            FacebookWrapper.callbackManager = CallbackManager.Factory.create();
            this.grd = new GameRequestDialog(activity);
            grd.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                    JSONObject element = new JSONObject();
                    boolean called_by_cancel = false;
                    try {
                        String requestNotificationId = result.getRequestId();
                        // Without a request id the dialog has nothing to report, so no callback is
                        // sent at all.
                        if (requestNotificationId == null) {
                            return;
                        }

                        Log.i("WordPlanet/GRD", "" + result.getRequestRecipients());
                        Log.i("WordPlanet/GRD", "" + requestNotificationId);
                        element.put(TYPE, TYPE_APP_REQUEST);
                        element.put(KEY_REQ_ID, requestNotificationId);
                        element.put(SUCCESS, LOGIN_RESULT.SUCCESS.getValue());
                        String pls = "";
                        List<String> requests = result.getRequestRecipients();
                        StringBuilder str = new StringBuilder();
                        // Joins recipient ids with a comma after each, e.g. ["11","22"] gives
                        // "11,22," of length 6, which is trimmed below to "11,22".
                        for(String x : requests) {
                            str.append(x).append(",");
                        }
                        pls = str.toString();
                        int l = pls.length();
                        // An empty recipient list yields length 0; the user is then shown the
                        // no_friends message instead of receiving a script callback.
                        if (l <= 0) {
                            called_by_cancel = true;
                        }
                        else {
                            pls = pls.substring(0, l - 1);
                            element.put(KEY_TO, pls);
                            Analytics.invite("request", "any", requests.size());
                        }
                    }
                    catch (JSONException e) {
                        // A JSON failure still falls through and sends the partly filled element.
                        Crashlytics.logException(e);
                    }
                    if (called_by_cancel) {
                        Util.showMessage(activity.getResources().getString(R.string.no_friends));
                    }
                    else {
                        Util.sendJSCallBack(CALLBACK_FUNCTION, element.toString());
                    }
                }

                @Override
                public void onCancel() {
                    Log.e("WordPlanet", "error cancel");
                    JSONObject element = new JSONObject();
                    try {
                        element.put(TYPE, TYPE_APP_REQUEST);
                        // Cancel and error both report FBERROR as the request id, so the script
                        // side always finds that field.
                        element.put(KEY_REQ_ID, FBERROR);
                        element.put(SUCCESS, LOGIN_RESULT.CANCEL.getValue());
                    } catch (JSONException e) {
                        Crashlytics.logException(e);
                    }
                    Util.sendJSCallBack(CALLBACK_FUNCTION, element.toString());
                }

                @Override
                public void onError(FacebookException e) {
                    JSONObject element = new JSONObject();
                    try {
                        element.put(TYPE, TYPE_APP_REQUEST);
                        element.put(KEY_REQ_ID, FBERROR);
                        element.put(SUCCESS, LOGIN_RESULT.ERROR.getValue());
                        // The SDK's localized message is passed through under the error key.
                        element.put(KEY_ERROR, e.getLocalizedMessage());
                    } catch (JSONException e1) {
                        Crashlytics.logException(e1);
                    }
                    Util.sendJSCallBack(CALLBACK_FUNCTION, element.toString());
                }
            });

            this.shareDialog = new ShareDialog(activity);
            this.shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.d(TAG, "share link success");
                    JSONObject element = new JSONObject();
                    try {
                        element.put(TYPE, TYPE_LINK_SHARE);
                        element.put(KEY_POST_ID, result.getPostId());
                        element.put(SUCCESS, LOGIN_RESULT.SUCCESS.getValue());
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }
                    Util.sendJSCallBack(CALLBACK_FUNCTION, element.toString());
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "share link cancel");
                    JSONObject element = new JSONObject();
                    try {
                        element.put(TYPE, TYPE_LINK_SHARE);
                        // Cancelled shares carry no post id or error, only the type and the
                        // status.
                        element.put(SUCCESS, LOGIN_RESULT.CANCEL.getValue());
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }
                    Util.sendJSCallBack(CALLBACK_FUNCTION, element.toString());
                }

                @Override
                public void onError(FacebookException e) {
                    Log.d(TAG, "share link error");
                    JSONObject element = new JSONObject();
                    try {
                        element.put(TYPE, TYPE_LINK_SHARE);
                        element.put(KEY_ERROR, e.getLocalizedMessage());
                        element.put(SUCCESS, LOGIN_RESULT.ERROR.getValue());
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }
                    Util.sendJSCallBack(CALLBACK_FUNCTION, element.toString());
                }
            });

            //start facebook login
            this.loginManager = LoginManager.getInstance();
            // All login outcomes go to sendLoginCallBack; cancel and error pass no result, which
            // that method reads only on success.
            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d(TAG, "login success");
                    FacebookWrapper.sendLoginCallBack(loginResult, LOGIN_RESULT.SUCCESS);
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "login cancel");
                    FacebookWrapper.sendLoginCallBack(null, LOGIN_RESULT.CANCEL);
                }

                @Override
                public void onError(FacebookException e) {
                    Log.d(TAG, "login error");
                    FacebookWrapper.sendLoginCallBack(null, LOGIN_RESULT.ERROR);
                }
            });
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Parses a JSON string with optional message, to and title keys and shows the game request
     * dialog built from them; results come back through the dialog callback registered in
     * initFbSDK. Malformed JSON throws JSONException to the caller before anything is shown.
     */
    public static void appRequests(String message) throws JSONException {
        if(fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }
        JSONObject jsonObject = new JSONObject(message);
        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        Analytics.sendReport("Sending FB Game Requests");
        // If Message exist merge it to Game Request dialog
        if(jsonObject.has("message")) {
            builder.setMessage(jsonObject.getString("message"));
        }
        // If receipts(to) exist merge it to Game Request dialog
        if(jsonObject.has("to")) {
            String receipts = jsonObject.getString("to");
            // The recipients string is passed as it is; the log counts its comma-separated
            // entries, e.g. "a,b,c" logs 3.
            builder.setTo(receipts);
            Log.d("WordPlanet", "to = " +  receipts.split(",").length + "," + receipts);
        }
        // If title exist merge it to Game Request dialog
        if(jsonObject.has("title")) {
            builder.setTitle(jsonObject.getString("title"));
        }
        fbWrapperObj.grd.show(builder.build());
    }

    /**
     * Takes a comma-separated permission list; the outcome arrives asynchronously through the
     * login callback, not from this method.
     */
    public static void login(String permissions) {

        Log.d(TAG, "login attempt");
        if(fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }

        Analytics.sendReport("Attempting FB Login");
        String[] perms = permissions.split(",");

        // A substring test on the raw string, so publish_actions anywhere in the list sends all
        // the permissions, read ones included, through the publish login call.
        if(permissions.contains(PUBLISH_ACTIONS)) {
            fbWrapperObj.loginManager.logInWithPublishPermissions(activity, Arrays.asList(perms));
        }
        else {
            fbWrapperObj.loginManager.logInWithReadPermissions(activity, Arrays.asList(perms));
        }

    }

    /**
     * Builds the login JSON: on success the status is 0, plus the token and the recently granted
     * permissions; cancel and error both become -1 with nothing else. The result must be non-null
     * whenever the status is SUCCESS.
     */
    public static void sendLoginCallBack(LoginResult result, LOGIN_RESULT status) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(TYPE, TYPE_LOGIN);
            Analytics.sendReport("FBLogin Call back" + status);
            if (status == LOGIN_RESULT.SUCCESS) {
                obj.put(SUCCESS, 0); // success
                obj.put(ACCESS_TOKEN, result.getAccessToken().getToken());
                Set<String> perms = result.getRecentlyGrantedPermissions();
                String permString = "";
                // Comma-joins the granted set in iteration order and drops the final comma, e.g.
                // {email, public_profile} becomes "email,public_profile"; an empty set stays an
                // empty string.
                for(String x : perms) { permString += x + ","; }
                if(permString.length() > 0) {
                    permString = permString.substring(0, permString.length() - 1);
                }
                obj.put(GRANTED_PERMISSIONS, permString);
            }
            else {
                obj.put(SUCCESS, -1);
            }
        }catch (JSONException e){
            Crashlytics.logException(e);
        }

        Util.sendJSCallBack(CALLBACK_FUNCTION, obj.toString());
    }

    /**
     * Returns the current token only when one exists and has not expired; otherwise it returns an
     * empty string. When the token has expired it starts an asynchronous refresh whose outcome is
     * only logged, so only a later call can pick up the refreshed token.
     */
    public static String getAccessToken() {

        String restoredText = "";
        AccessToken accessTokenObj = AccessToken.getCurrentAccessToken();
        if (FacebookWrapper.isFacebookLoggedIn()) {
            if (!accessTokenObj.isExpired()) {
                restoredText = accessTokenObj.getToken();
            } else {
                AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {


                    @Override
                    public void OnTokenRefreshed(AccessToken accessToken) {
                        Log.d("WordPlanet", "access token refreshed");
                    }

                    @Override
                    public void OnTokenRefreshFailed(FacebookException exception) {
                        Log.d("WordPlanet", "access token failed to refresh");
                    }
                });
            }
        }
        Log.d(TAG,"returning access token, empty = "+restoredText.isEmpty());
        return restoredText;
    }

    /**
     * Checks only that a current token exists, not whether it has expired.
     */
    public static boolean isFacebookLoggedIn() {

        if(AccessToken.getCurrentAccessToken() == null) {
            return false;
        }
        else {
            return true;
        }

    }

    /**
     * Requests the user's friends with 200-pixel square pictures, up to 200 per page, tagged
     * REQ_FRIENDS so the response goes to Friends.updatePlayingFriends.
     */
    public static void getPlayingFriends() {

        Bundle params = new Bundle();
        params.putString("fields", "name,picture.width(200).height(200)");
        params.putInt("limit", 200);
        FacebookWrapper.onApi("/me/friends", "GET", params, REQ_FRIENDS);

    }

    /**
     * Same request shape against invitable friends with a limit of 5000, tagged
     * REQ_INVITABLE_FRIENDS so the response goes to Friends.updateInvitableFriends.
     */
    public static void getInvitableFriends() {

        Bundle params = new Bundle();
        params.putString("fields", "name,picture.width(200).height(200)");
        params.putInt("limit", 5000);
        FacebookWrapper.onApi("/me/invitable_friends", "GET", params, REQ_INVITABLE_FRIENDS);

    }

    /**
     * Overload for callers passing JSON: copies only the fields and limit keys into a Bundle and
     * delegates to the Bundle overload. Unparseable JSON stops here with no request and no
     * callback. A limit that does not parse as an integer is logged and dropped, but a fields
     * value already copied is kept, so the request still goes out.
     */
    public static void onApi(final String graphPath, final String method, String paramsJson, int apiId) {
        try {
            Bundle params = new Bundle();
            JSONObject json;

            try {
                json = new JSONObject(paramsJson);
            } catch (JSONException e) {
                Log.e("WordPlanet", "Json exception while parsing in onApi:" + paramsJson);
                Crashlytics.logException(e);
                return;
            }

            try {
                if (json.has("fields")) {
                        String param = json.getString("fields");
                        params.putString("fields", param);
                }
                if (json.has("limit")) {
                        String limit = json.getString("limit");
                        params.putInt("limit", Integer.parseInt(limit));
                }
            }
            catch (Exception e) {
                Crashlytics.logException(e);
            }

            // We are done. Now send handoff.
            onApi(graphPath, method, params, apiId);
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
    /**
     * Ids passed back as apiId in callbacks; they choose the response handling and the storage
     * key.
     */
    private static final int REQ_FRIENDS = 1;
    private static final int REQ_INVITABLE_FRIENDS = 2;
    private static final int REQ_ALL_OPEN = 3;
    private static final int REQ_DELETE_OPEN = 4;
    private static final int REQ_PHOTO_UPLOAD = 5;
    /**
     * Runs a Graph request with the current token. On completion it tags the response JSON, hands
     * friend lists to Friends, stores the JSON in Cocos2dx local storage under a per-id key, and
     * then sends a callback naming that key. With no current token nothing is sent and no callback
     * fires.
     */
    public static void onApi(final String graphPath, final String method, final Bundle params, final int apiId) {
        Analytics.sendReport("Getting FB Request " + graphPath);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // One storage slot per api id, e.g. apiId 2 writes friendsData2.json, so a newer response
        // with the same id replaces the older one.
        final String fileName = "friendsData" + apiId + ".json";

        if (accessToken == null) {
            Log.i("WordPlanet", "DEBUG:: Not making api call as access token is null");
            return;
        }

        // A null or unrecognised method string falls back to GET.
        HttpMethod httpMethod = HttpMethod.GET;
        if (null != method) {
            switch(method) {
                case "GET":
                    httpMethod = HttpMethod.GET;
                    break;
                case "POST":
                    httpMethod = HttpMethod.POST;
                    break;
                case "DELETE":
                    httpMethod = HttpMethod.DELETE;
                    break;
                default:
                    break;
            }
        }

        // Paths containing /me are reported by their path; every other path is grouped under the
        // single friend_pic label.
        String analyticsLabel = ( graphPath.contains("/me") ) ? graphPath : "friend_pic";
        Analytics.syncFabricEvent("fb_api", analyticsLabel);

        GraphRequest request = new GraphRequest(
            accessToken,
            graphPath,
            params,
            httpMethod,
            new GraphRequest.Callback() {
                @Override
                public void onCompleted(final GraphResponse response) {
                    // The response is handled on the UI thread, where the Friends updates and the
                    // script callback run.
                    FacebookWrapper.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject json = response.getJSONObject();
                            // A response without a JSON body ends here without any callback.
                            if (json == null) {
                                return;
                            }

                            try {

                                json.put(TYPE, TYPE_API);
                                json.put(API_ID, apiId);

                                // Only the two friend ids trigger data updates, and the open and
                                // delete request ids only report. Any other id, REQ_PHOTO_UPLOAD
                                // included, is left unhandled here but is still stored below.
                                switch (apiId) {
                                    case REQ_FRIENDS:
                                        Analytics.sendReport("FB Response - Playing Friends");
                                        Friends.updatePlayingFriends(json);
                                        break;
                                    case REQ_INVITABLE_FRIENDS:
                                        Analytics.sendReport("FB Response - Invitable Friends");
                                        Friends.updateInvitableFriends(json);
                                        break;
                                    case REQ_ALL_OPEN:
                                        Analytics.sendReport("FB Response - Open Requests");
                                        break;
                                    case REQ_DELETE_OPEN:
                                        Analytics.sendReport("FB Response - Delete Requests");
                                        break;
                                }
                            }
                            catch (Exception e) {
                                Crashlytics.logException(e);
                            }

                            // Stays empty if storing or building the callback fails, and that
                            // empty string is still sent.
                            String callBackString = "";
                            try {
                                // The full response is saved rather than sent; the script side
                                // reads it back using the data key.
                                Cocos2dxLocalStorage.setItem(fileName, json.toString());
                                JSONObject obj = new JSONObject();
                                obj.put(TYPE, TYPE_API);
                                obj.put("data", fileName);
                                obj.put(API_ID, apiId);
                                callBackString = obj.toString();

                            } catch (Exception edb) {
                                Crashlytics.logException(edb);
                            }
                            Util.sendJSCallBack(CALLBACK_FUNCTION, callBackString);
                        }
                    });
                }
            }
        );
        request.executeAsync();
    }

    /**
     * Clears the login through the login manager; no script callback is sent for logout.
     */
    public static void logout(){
        if(fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }
        try {
            fbWrapperObj.loginManager.logOut();
        } catch (Exception e){
            Log.e("WordPlanet",  "Logging out had exception");
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns an empty string when there is no current token, because the resulting exception is
     * caught and logged.
     */
    public static String getUserID() {
        String id = "";
        try {
            id = AccessToken.getCurrentAccessToken().getUserId();
        }catch (Exception e){
            Crashlytics.logException(e);
        }
        return id;
    }

    /**
     * Shares a link to the given URL, with results arriving through the share callback. If the
     * share dialog cannot show link content, nothing happens and no callback is sent.
     */
    public static void shareLink(String photoURL) {
        if(fbWrapperObj == null) {
            fbWrapperObj = FacebookWrapper.get();
        }
        if(ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(photoURL))
                        .build();
                Analytics.sendReport("FB Share");
                ((ShareDialog) fbWrapperObj.shareDialog).show(content);
        }

    }

    /**
     * Shares share_video.mp4 and share_photo.png from the app files directory together in one
     * media post. Any failure building or showing it is logged and a generic error message is
     * shown instead of a script callback.
     */
    public static void shareVideo() {

        if(fbWrapperObj == null) {
            fbWrapperObj = get();
        }

        try {
            ShareVideo content = new ShareVideo.Builder()
                    .setLocalUrl(Uri.fromFile(new File(Util.getFilesDirPath() + "/share_video.mp4")))
                    .build();
            Bitmap image = BitmapFactory.decodeFile(Util.getFilesDirPath() + "/share_photo.png");
            SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();

            ShareMediaContent mediaContent = new ShareMediaContent.Builder()
                    .addMedium(photo)
                    .addMedium(content).build();

            ((ShareDialog) fbWrapperObj.shareDialog).show(mediaContent);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.i("WordPlanet", "Video sharing failed");
            Util.showMessage(activity.getResources().getString(R.string.error_generic));
        }
    }
}

/*
 * The outside parties of the game's services, for the example (ScriptSide input lines such as
 * "org.cocos2dx.example.ServicesSide.push {...}") and the tests: the Facebook app answering a
 * login or dialog, a Graph server and an image server on this machine, FCM delivering a push or a
 * new token, the Play Store's install-referrer broadcast, and the player closing the offerwall.
 */
package org.cocos2dx.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.tapjoy.TJAdUnitActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import in.crossword.wordplanet.InstallReceiver;
import in.crossword.wordplanet.PSFirebaseMessagingService;
import in.crossword.wordplanet.PSInstanceIdService;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

public class ServicesSide {
    static HttpServer graph;
    static HttpServer images;
    /** Requests the Graph server received, as "METHOD /path?query". */
    public static final List<String> graphLog = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * The Facebook app answers the request the game last started: resultCode -1 (OK) or 0
     * (cancelled), with the answer's extras as JSON (arrays become string lists).
     */
    public static String facebookApp(int resultCode, String answerJson) throws Exception {
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String asked = request.intent.getAction() + " " + request.intent.getExtras();
        Intent answer = new Intent();
        JSONObject json = new JSONObject(answerJson);
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = json.get(key);
            if (v instanceof JSONArray) {
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(((JSONArray) v).getString(i));
                answer.putStringArrayListExtra(key, list);
            } else {
                answer.putExtra(key, String.valueOf(v));
            }
        }
        shadowOf(activity).receiveResult(request.intent, resultCode, answer);
        ShadowLooper.idleMainLooper();
        return "facebook app <- " + asked;
    }

    /** Serves each path of the JSON object {"/path": response} and points the SDK's Graph host here. */
    public static String graphServer(String responsesJson) throws Exception {
        final JSONObject responses = new JSONObject(responsesJson);
        graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            graphLog.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = responses.has(path) ? responses.optJSONObject(path).toString().getBytes(StandardCharsets.UTF_8)
                    : "{\"error\":{\"message\":\"unknown path\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(responses.has(path) ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        graph.start();
        String url = "http://127.0.0.1:" + graph.getAddress().getPort();
        System.setProperty("server.graph.facebook.com", url);
        return url;
    }

    /** Serves a small PNG at /<any>.png; other paths answer 404. */
    static String imageServer() throws Exception {
        if (images == null) {
            final byte[] png = java.util.Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGM4IScHRAwQCgAfJgQRoo8irwAAAABJRU5ErkJggg==");
            images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            images.createContext("/", exchange -> {
                boolean ok = exchange.getRequestURI().getPath().endsWith(".png");
                exchange.sendResponseHeaders(ok ? 200 : 404, ok ? png.length : -1);
                if (ok) try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
                exchange.close();
            });
            images.start();
        }
        return "http://127.0.0.1:" + images.getAddress().getPort();
    }

    /**
     * FCM delivers a push whose data keys are the JSON's; "{images}" in a value stands for the
     * image server on this machine.
     */
    public static void push(String dataJson) throws Exception {
        if (dataJson.contains("{images}")) dataJson = dataJson.replace("{images}", imageServer());
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.putExtra("from", "/topics/all");
        JSONObject json = new JSONObject(dataJson);
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            intent.putExtra(key, json.get(key).toString());
        }
        Robolectric.buildService(PSFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /** Waits (up to 5 s) for the notification the push posts, and describes it. */
    public static String notification() throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 50 && shadowOf(nm).size() == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        if (shadowOf(nm).size() == 0) return "no notification";
        Notification n = shadowOf(nm).getNotification(1);
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        return "notification 1 on " + n.getChannelId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + (n.bigContentView != null ? " [image]" : " [text]")
                + " opens " + opens.getComponent().getClassName() + " key_push_notif=" + opens.getStringExtra("key_push_notif");
    }

    /** FCM hands the app a new push token. */
    public static void newToken(String token) {
        Intent intent = new Intent("com.google.firebase.INSTANCE_ID_EVENT").putExtra("token", token);
        Robolectric.buildService(PSInstanceIdService.class, intent).create().startCommand(0, 1);
    }

    /** The Play Store's INSTALL_REFERRER broadcast; returns what each attribution SDK kept. */
    public static String installReferrer(String referrer) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer)
                .setClass(app, InstallReceiver.class);
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        return "adjust=" + app.getSharedPreferences("adjust_preferences", 0).getString("install_referrer", null)
                + " ga=" + app.getSharedPreferences("gaInstallData", 0).getString("referrer", null)
                + " tapjoy=" + app.getSharedPreferences("tjcPrefrences", 0).getString("InstallReferrer", null);
    }

    /** Tapjoy's server credits the player (offers completed on the offerwall). */
    public static void tapjoyCredits(int amount) {
        android.content.SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("tjcPrefrences", 0);
        p.edit().putInt("currency_balance", p.getInt("currency_balance", 0) + amount).commit();
    }

    /** The player closes the offerwall the game opened; returns what was open. */
    public static String closeOfferwall() {
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(TJAdUnitActivity.class, shown).setup().destroy();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
        return "closed " + shown.getComponent().getShortClassName() + " " + shown.getStringExtra("placement");
    }

    /** The user properties Firebase Analytics holds. */
    public static String firebaseUserProperties() {
        return com.google.firebase.analytics.FirebaseAnalytics.userProperties.toString();
    }

    public static String graphRequests() {
        return "graph server <- " + String.join("\ngraph server <- ", graphLog);
    }

    /** The app's log lines under a tag. */
    public static String log(String tag) {
        StringBuilder b = new StringBuilder();
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag(tag)) {
            b.append(tag).append(": ").append(item.msg).append('\n');
        }
        return b.toString().trim();
    }

    public static void stop() {
        if (graph != null) graph.stop(0);
        if (images != null) images.stop(0);
        graph = images = null;
        graphLog.clear();
        System.clearProperty("server.graph.facebook.com");
    }
}

/*
 * Feeds push payloads through ServicesSide and checks the notification each one shows, the coin
 * value kept in preferences, the new token handed to the script, and a pushed analytics user
 * property together with its expiry. start runs a TrackingServer and sets the tracking host
 * property before the activity is built. stop shuts down ServicesSide, then the server, then
 * clears the property.
 */
package in.crossword.wordplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.example.ServicesSide;
import org.cocos2dx.example.TrackingServer;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.analytics.FirebaseAnalytics;

import in.mellavo.FirebaseRuntime;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private TrackingServer tracking;

    @Before
    public void start() throws Exception {
        tracking = new TrackingServer(0);
        System.setProperty("server.track-server.example", tracking.url());
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void stop() {
        ServicesSide.stop();
        tracking.stop();
        System.clearProperty("server.track-server.example");
    }

    @Test
    public void pushWithImagesShowsImageNotificationThatOpensTheGame() throws Exception {
        // With both image fields present, the notification takes the [image] form and opens
        // AppActivity with key_push_notif set to push_notif.
        ServicesSide.push("{\"title\":\"New quest\",\"body\":\"Paris awaits\",\"notif_type\":\"1\",\"quest_id\":\"q7\","
                + "\"image_big\":\"{images}/big.png\",\"image_small\":\"{images}/small.png\"}");
        assertEquals("notification 1 on " + Constants.NOTIFICATION_CHANNEL + ": New quest / Paris awaits [image]"
                + " opens org.cocos2dx.javascript.AppActivity key_push_notif=push_notif", ServicesSide.notification());
    }

    @Test
    public void pushWithOnlyTheBigImageShowsImageNotification() throws Exception {
        // image_big alone is enough to get the [image] form.
        ServicesSide.push("{\"title\":\"New quest\",\"body\":\"Paris awaits\",\"notif_type\":\"1\",\"image_big\":\"{images}/big.png\"}");
        assertEquals("notification 1 on " + Constants.NOTIFICATION_CHANNEL + ": New quest / Paris awaits [image]"
                + " opens org.cocos2dx.javascript.AppActivity key_push_notif=push_notif", ServicesSide.notification());
    }

    @Test
    public void pushWhoseImageFailsShowsTextNotification() throws Exception {
        // The big image cannot be loaded, so the notification falls back to the [text] form. The
        // rest of the payload still takes effect: coin_value 50 lands in pushNotifPref.
        ServicesSide.push("{\"title\":\"Coins!\",\"body\":\"50 free coins\",\"notif_type\":\"2\",\"coin_value\":\"50\","
                + "\"image_big\":\"{images}/missing.jpg\",\"image_small\":\"{images}/small.png\"}");
        assertEquals("notification 1 on " + Constants.NOTIFICATION_CHANNEL + ": Coins! / 50 free coins [text]"
                + " opens org.cocos2dx.javascript.AppActivity key_push_notif=push_notif", ServicesSide.notification());
        assertEquals("50", RuntimeEnvironment.getApplication().getSharedPreferences("pushNotifPref", 0)
                .getString("coin_value", null));
    }

    @Test
    public void newPushTokenReachesTheScript() {
        ServicesSide.newToken("tok-77");
        // The token reaches the script as setParseId with a quoted argument, so the script
        // receives {"token":"tok-77"} as a string to parse.
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains(
                "gameObj.setParseId(" + JSONObject.quote("{\"token\":\"tok-77\"}") + ");"));
    }

    @Test
    public void pushedUserPropertyIsSetAndRevertsWhenExpired() throws Exception {
        // ps_user_properties is a JSON string inside the payload, which is why it is escaped
        // twice. The segment entry carries value "whale", default "none" and expiry 2.
        ServicesSide.push("{\"ps_user_properties\":\"{\\\"segment\\\":{\\\"value\\\":\\\"whale\\\",\\\"default\\\":\\\"none\\\",\\\"expiry\\\":2}}\"}");
        JSONObject stored = new JSONObject(Cocos2dxLocalStorage.getItem("planet_firebase_properties.json"));
        assertEquals("whale", stored.getJSONObject("segment").getString("value"));
        assertEquals("whale", FirebaseAnalytics.userProperties.get("segment"));

        // Backdating ts by 3 × 86400 = 259200 makes the entry three days old, past its expiry of
        // 2.
        stored.getJSONObject("segment").put("ts", Util.getCurrentTimestamp() - 3 * 86400);
        Cocos2dxLocalStorage.setItem("planet_firebase_properties.json", stored.toString());
        FirebaseRuntime.resetExpiredProperties();
        // The expired entry is removed, leaving "{}", and the analytics property falls back to its
        // default "none".
        assertEquals("{}", Cocos2dxLocalStorage.getItem("planet_firebase_properties.json"));
        assertEquals("none", FirebaseAnalytics.userProperties.get("segment"));
    }
}

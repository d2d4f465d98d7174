/*
 * Checks two routes for a tracking event. With Util.initJSComplete false, trackCounterNative posts
 * the event to the TrackingServer named by a system property, prefixed with the refId from
 * planet_user.json. With it true, trackCounter passes the event to the script through
 * trackObj.processNativeTracking. The finally block stops the server and clears the property.
 */
package in.crossword.wordplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.cocos2dx.example.TrackingServer;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {
    @Test
    public void eventsGoToTheTrackingServerUntilTheScriptIsUp() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        Cocos2dxLocalStorage.setItem("planet_user.json", "{\"refId\":\"u-1001\",\"name\":\"\",\"email\":\"\","
                + "\"gender\":\"\",\"fbid\":\"\",\"curDevice\":\"\",\"deviceHash\":\"\",\"infoHash\":\"\",\"created\":\"\"}");
        TrackingServer server = new TrackingServer(0);
        System.setProperty("server.track-server.example", server.url());
        try {
            Util.initJSComplete = false;
            Track.trackCounterNative("push", "sent", "daily", "1", "q7", "", "", "0", "");
            // Polls up to 50 times, 100 ms apart, because the post arrives asynchronously.
            for (int i = 0; i < 50 && server.received.isEmpty(); i++) Thread.sleep(100);
            assertEquals(1, server.received.size());
            String body = URLDecoder.decode(server.received.get(0).body(), StandardCharsets.UTF_8);
            // The body is URL-decoded first. The nine arguments appear colon-joined after u-1001,
            // and only that prefix is checked.
            assertTrue(body, body.contains("\"tr\":\"u-1001:push:sent:daily:1:q7:::"));

            Util.setInitJSComplete(true);
            // Traced into the expected string: the colon in "won:x" becomes "won-x" so it cannot
            // split a field, the null eighth argument becomes "0", and this route has no refId
            // prefix.
            Track.trackCounter("game", "level", "won:x", "1", "", "", "", null, "");
            assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains(
                    "trackObj.processNativeTracking(\"game:level:won-x:1::::0:\");"));
        } finally {
            server.stop();
            System.clearProperty("server.track-server.example");
        }
    }
}

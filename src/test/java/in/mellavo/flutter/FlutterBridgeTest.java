/*
 * Tests FlutterBridge on the ps_flutter_engine engine, with DartSide playing Dart's part. The
 * bridge keeps its engine, channel flag and critical queue in static fields, so each test resets
 * them by reflection before starting AppActivity. Each activity start therefore meets the bridge
 * in its initial state. The tests cover direct replies to Dart, data sent back to Dart after a
 * config message, and opening FlutterViewActivity with its route params.
 */
package in.mellavo.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterBridgeTest {
    static final String ENGINE = "ps_flutter_engine";
    AppActivity app;

    @Before
    public void start() throws Exception {
        // A fresh bridge per test: its state is static.
        FlutterBridge.flutterEngine = null;
        // Sets _channelsInitialized back to false and gives criticalQueue a new
        // FlutterChannelCriticalQueue; setAccessible lets the test write fields it cannot reach
        // directly.
        for (String field : new String[]{"_channelsInitialized", "criticalQueue"}) {
            java.lang.reflect.Field f = FlutterBridge.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, field.equals("criticalQueue") ? new in.mellavo.common.flutter.FlutterChannelCriticalQueue() : Boolean.FALSE);
        }
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void dartCallsAreAnsweredFromTheCode() throws Exception {
        assertEquals(1, DartSide.send(ENGINE, "sendTrackingFlutter", "{\"k\":\"a\",\"p\":\"b\",\"c\":\"c\",\"o\":\"1\",\"f\":\"\",\"g\":\"\",\"s\":\"\",\"co\":\"1\",\"app\":\"\"}"));
        // Only installed bundles count, matched to game ids by position, also with fewer game ids.
        assertEquals(Arrays.asList("15"), DartSide.send(ENGINE, "getInstalledApps", "{\"bundleIds\":\"" + app.getPackageName() + ",x.y,z.w\",\"gameIds\":\"15,16\"}"));
        assertEquals("notImplemented", DartSide.send(ENGINE, "noSuchMethod", null));
    }

    @Test
    public void nativeDataReachesDart() throws Exception {
        DartSide.send(ENGINE, "showNativeToast", "{\"msg\":\"\"}");
        // DartSide.received clears what it returns, so reading the config message here leaves only
        // later messages for the next received call.
        assertTrue(DartSide.received(ENGINE).get(0).contains("\"route\":\"config\""));
        DartSide.send(ENGINE, "shareDataBetweenGames", "{\"allGamesData\":\"A\",\"crossGameProgress\":\"P\"}");
        DartSide.send(ENGINE, "gettingSharedData", "{\"androidBundleIds\":\"\",\"androidGameIds\":\"\"}");
        // Index 0 is the first message sent after the config message was drained.
        String last = DartSide.received(ENGINE).get(0);
        assertTrue(last, last.contains("\"allGamesData\":\"A\"") && last.contains("\"crossGameProgress\":\"P\""));
    }

    @Test
    public void flutterViewOpensAndGetsItsParams() throws Exception {
        FlutterBridge.sendDataToFlutterModule("{\"route\":\"shop\"}", true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FlutterViewActivity.class.getName(), started.getComponent().getClassName());
        // Drains the messages queued so far, so the check after showNativeToast sees only what
        // follows the view's start.
        DartSide.received(ENGINE);
        Robolectric.buildActivity(FlutterViewActivity.class, started).setup();
        DartSide.send(ENGINE, "showNativeToast", "{\"msg\":\"\"}");
        assertTrue(DartSide.received(ENGINE).toString().contains("\"route\":\"shop\""));
    }
}

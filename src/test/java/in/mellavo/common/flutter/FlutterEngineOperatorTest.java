/*
 * Drives the popup Flutter engine's method channel through DartSide, as Dart would. Each test
 * starts AppActivity and stores an experiment list in local storage, so the experiment call can
 * find the shop's chosen variant. The tests check the replies to known, value-less and unknown
 * calls. They also check that a config message reaches Dart, and that initializeCustomView starts
 * FlutterPopupActivity, which then uses the cached engine with the same id.
 */
package in.mellavo.common.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import in.mellavo.crux.compliance.ComplianceBridge;
import in.mellavo.flutter.DartSide;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterEngineOperatorTest {
    static final String ENGINE = FlutterEngineProvider.POPUP_ENGINE;
    AppActivity app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Stored after setup and before any call; the experiment call below answers with the
        // chosenVariant, here "3", of the entry whose expName is shop.
        Cocos2dxLocalStorage.setItem("planet_experiments.json", "{\"arr\":[{\"expName\":\"shop\",\"chosenVariant\":\"3\"}]}");
    }

    @Test
    public void dartCallsAreAnsweredAndUnknownOnesAreNotImplemented() throws Exception {
        assertEquals("3", DartSide.send(ENGINE, "experiment", "{\"name\":\"shop\"}"));
        // Compared with the count taken just before the call, because the counter is static and
        // can carry over from earlier tests.
        int shown = ComplianceBridge.secondLayerShown;
        DartSide.send(ENGINE, "showSecondLayer", null);
        assertEquals(shown + 1, ComplianceBridge.secondLayerShown);
        // Calls without a value still complete Dart's future.
        assertEquals(null, DartSide.send(ENGINE, "storeInitDone", null));
        // Not the operator's own and not PSPNFlutterBridge's either.
        assertEquals("notImplemented", DartSide.send(ENGINE, "noSuchMethod", null));
    }

    @Test
    public void configReachesDartAndThePopupOpensWithItsEngine() throws Exception {
        DartSide.send(ENGINE, "showNativeToast", "{\"msg\":\"\"}");
        assertTrue(DartSide.received(ENGINE).get(0).contains("\"route\":\"config\""));
        DartSide.send(ENGINE, "initializeCustomView", null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FlutterPopupActivity.class.getName(), started.getComponent().getClassName());
        FlutterPopupActivity popup = Robolectric.buildActivity(FlutterPopupActivity.class, started).setup().get();
        assertEquals(io.flutter.embedding.engine.FlutterEngineCache.getInstance().get(ENGINE), popup.getFlutterEngine());
    }
}

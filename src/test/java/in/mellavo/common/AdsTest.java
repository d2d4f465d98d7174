/*
 * Starts AppActivity under Robolectric and checks the offerwall path end to end. The offerwall
 * must be available, and after it is shown and 50 credits arrive, closeOfferwall reports that it
 * closed TJAdUnitActivity. The script must then receive the amount as a quoted string in
 * updateTapjoyCash.
 */
package in.mellavo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.example.ServicesSide;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Test
    public void offerwallOpensAndEarnedCashReachesTheScript() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // Runs the tasks that setup queued on the main looper before availability is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(Ads.hasTapjoyOfferWall());

        Ads.showTapjoyOfferWall();
        ServicesSide.tapjoyCredits(50);
        assertEquals("closed com.tapjoy.TJAdUnitActivity offerwall", ServicesSide.closeOfferwall());
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.contains("adsObj.updateTapjoyCash(\"50\");"));
    }
}

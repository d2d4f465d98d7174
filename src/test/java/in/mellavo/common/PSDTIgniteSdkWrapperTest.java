/*
 * Checks that the Ignite service connection follows the activity's life: after setup and one
 * main-looper idle, the PSDTIgnite tag holds the connected message, and after destroy and another
 * idle it holds the disconnected one.
 */
package in.mellavo.common;

import static org.junit.Assert.assertTrue;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PSDTIgniteSdkWrapperTest {
    /**
     * Matches the whole message, not a substring, against every log line of the PSDTIgnite tag.
     */
    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("PSDTIgnite").stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void connectsOnStartAndDisconnectsOnDestroy() {
        org.robolectric.android.controller.ActivityController<AppActivity> app =
                Robolectric.buildActivity(AppActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(logged("Ignite service connected"));
        app.destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(logged("Ignite service disconnected"));
    }
}

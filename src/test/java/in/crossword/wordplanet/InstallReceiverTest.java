/*
 * Checks that ServicesSide.installReferrer hands the same referrer string, unchanged, to each of
 * three named receivers and reports them in a fixed order.
 */
package in.crossword.wordplanet;

import static org.junit.Assert.assertEquals;

import org.cocos2dx.example.ServicesSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    @Test
    public void installReferrerReachesEveryAttributionSdk() {
        assertEquals("adjust=utm_source=ads ga=utm_source=ads tapjoy=utm_source=ads",
                ServicesSide.installReferrer("utm_source=ads"));
    }
}

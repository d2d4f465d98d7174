package in.mellavo.admon.feature.customAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vungle.ads.VungleStandIn;

import org.cocos2dx.example.CustomAdapterSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalFlowTest {
    @Test
    public void theAdapterGetsTheHighestCpmNetworkAdAndShowsIt() throws Exception {
        ExternalFlowSupport.start(3);
        assertTrue(VungleStandIn.loadedPlacements.toString(), VungleStandIn.loadedPlacements.contains("VG_IT_150"));

        assertTrue(CustomAdapterSide.initialize());
        CustomAdapterSide.loadInterstitial("ps_100_it", "max-it-1");
        assertEquals("[onInterstitialAdLoaded {network=vungle, placement_id=VG_IT_150}]", CustomAdapterSide.received.toString());

        CustomAdapterSide.showInterstitial("ps_100_it", "max-it-1");
        ExternalFlowSupport.waitFor("the hidden callback", () -> CustomAdapterSide.received.contains("onInterstitialAdHidden"));
        assertEquals(1, VungleStandIn.showCount);
        assertEquals("onInterstitialAdDisplayed {network=vungle, placement_id=VG_IT_150}", CustomAdapterSide.received.get(1));
    }
}

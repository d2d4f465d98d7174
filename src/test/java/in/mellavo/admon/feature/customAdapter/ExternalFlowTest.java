/*
 * Drives the custom adapter end to end. ExternalFlowSupport.start boots the app and waits for
 * three loaded interstitials, then CustomAdapterSide acts as the host: it loads and shows an
 * interstitial and then steps through banner networks. Every callback the host side receives is
 * stored as a string in CustomAdapterSide.received, and the assertions read it by content and by
 * position.
 */
package in.mellavo.admon.feature.customAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vungle.ads.VungleStandIn;
import io.bidmachine.BidMachineStandIn;

import in.mellavo.admon.feature.customAdapter.config.PlacementInfo;
import in.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener;
import in.mellavo.admon.feature.customAdapter.networks.NetworkInterface;
import kotlin.Pair;

import org.cocos2dx.example.CustomAdapterSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExternalFlowTest {
    @Test
    public void theAdapterGetsTheHighestCpmNetworkAdsAndShowsThem() throws Exception {
        ExternalFlowSupport.start(3);
        // Confirms that the waterfall loaded the network placement that the later load result
        // names.
        assertTrue(VungleStandIn.loadedPlacements.toString(), VungleStandIn.loadedPlacements.contains("VG_IT_150"));

        assertTrue(CustomAdapterSide.initialize());
        // A floor of 100 is below the best loaded cpm of 150, so the 150 placement answers the
        // load.
        CustomAdapterSide.loadInterstitial("ps_100_it", "max-it-1");
        assertEquals("[onInterstitialAdLoaded {network=vungle, placement_id=VG_IT_150}]", CustomAdapterSide.received.toString());

        CustomAdapterSide.showInterstitial("ps_100_it", "max-it-1");
        ExternalFlowSupport.waitFor("the hidden callback", () -> CustomAdapterSide.received.contains("onInterstitialAdHidden"));
        assertEquals(1, VungleStandIn.showCount);
        // Index 1 because the load callback still sits at index 0; the display follows it.
        assertEquals("onInterstitialAdDisplayed {network=vungle, placement_id=VG_IT_150}", CustomAdapterSide.received.get(1));

        // Banners, highest cpm first: each network's view reaches the host, then its impression
        // (Chartboost's at MAX's show call); without fill its reload fails and the next one is up.
        for (String network : new String[] {"fyber", "chartboost", "gam", "bidmachine", "inmobi", "vungle", "unity", "ironsource", "verve"}) {
            ExternalFlowSupport.waitFor(network + "'s banner", () -> {
                // Each round waits until this network leads the loaded banners by cpm, so the
                // array must list networks in falling cpm order.
                Pair<PlacementInfo, NetworkInterface> top = PSCustomAdapterBannerAdListener.Companion.getInstance().getMaxCpmLoadedRequest();
                return top != null && network.equals(top.getFirst().getNetworkName());
            });
            // Cleared so that received.get(0) below is this round's load callback.
            CustomAdapterSide.received.clear();
            CustomAdapterSide.loadBanner("ps_100_bn", "max-bn-1");
            CustomAdapterSide.fill(network, false);
            if (network.equals("chartboost")) {
                ShadowLooper.idleMainLooper();
                // After one looper pass exactly one callback, the view load, has arrived; the
                // impression waits for showBanner.
                assertEquals(1, CustomAdapterSide.received.size());
                CustomAdapterSide.showBanner();
            }
            ExternalFlowSupport.waitFor(network + "'s impression", () -> CustomAdapterSide.received.contains("onAdViewAdDisplayed"));
            assertTrue(CustomAdapterSide.received.get(0), CustomAdapterSide.received.get(0).startsWith("onAdViewAdLoaded " + network));
        }
        // Checked once the loop has passed the bidmachine round.
        assertTrue(BidMachineStandIn.loadedPlacements.toString(), BidMachineStandIn.loadedPlacements.contains("bm_bn_160"));
    }
}

package in.mellavo.admon.feature.customAdapter;

import static org.junit.Assert.assertEquals;

import org.cocos2dx.example.CustomAdapterSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalFlowFloorTest {
    /** The ps placement id's cpm floor: a floor above the best loaded cpm (150) gets no ad, an equal one does. */
    @Test
    public void aLoadIsAnsweredOnlyAtOrAboveTheFloor() throws Exception {
        ExternalFlowSupport.start(3);
        CustomAdapterSide.loadInterstitial("ps_151_it", "max-it-1");
        CustomAdapterSide.loadInterstitial("ps_150_it", "max-it-1");
        assertEquals("[onInterstitialAdLoadFailed 204, onInterstitialAdLoaded {network=vungle, placement_id=VG_IT_150}]",
                CustomAdapterSide.received.toString());
    }
}

package in.mellavo.admon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import java.util.function.BooleanSupplier;

import in.mellavo.AdsManager;
import in.mellavo.admon.audioMediation.audio.AudioController;

import org.cocos2dx.example.ServicesSide;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    private static boolean started = false;
    private ActivityController<AppActivity> app;

    @Before
    public void setUp() {
        // The SDK is one object per process, started once for this class by the first test.
        if (!started) AdmonMediation.Companion.getInstance().setInitialized(false);
        started = true;
        app = Robolectric.buildActivity(AppActivity.class).setup();
        // The phone's media volume is up (audio ads wait for sound).
        app.get().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // The script side's saved experiments and runtimes: audio ads through Odeeo.
        Cocos2dxLocalStorage.setItem("planet_experiments.json", "{\"arr\":[{\"expName\":\"admon_audioads\",\"chosenVariant\":\"1\"}]}");
        Cocos2dxLocalStorage.setItem("planet_runtime.json", "{\"admon_audio_var1\":\"1:0:0:2:30:300:3\"}");
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + ": " + Cocos2dxJavascriptJavaBridge.evaluated, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private static boolean scriptGot(String prefix) {
        for (String s : Cocos2dxJavascriptJavaBridge.evaluated) if (s.startsWith(prefix)) return true;
        return false;
    }

    private static Object placementNamePlaying() {
        try {
            java.lang.reflect.Field field = AudioController.class.getDeclaredField("placementNamePlaying");
            field.setAccessible(true);
            return field.get(AdmonMediation.Companion.getInstance().getAudioMediation().getAudioController());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void startAds() throws InterruptedException {
        AdsManager.updateSessionInfo("{\"hasConsent\":true,\"userPuzzleNum\":3}");
        waitFor("the SDK to start", () -> AdmonMediation.Companion.getInstance().isInitialized());
    }

    @Test
    public void sessionInfoStartsTheSdkAndItsSessionDataReachesTheScript() throws Exception {
        startAds();
        waitFor("the audio session data", () -> scriptGot("adsManagerObj.audioAdsSessionData("));
    }

    @Test
    public void showRequestsAnswerTheScript() throws Exception {
        startAds();
        AdsManager.showBanner("b1");
        AdsManager.showInterstitial("i1");
        waitFor("the answers", () -> scriptGot("adsManagerObj.bannerShowResult(\"b1:") && scriptGot("adsManagerObj.interstitialShowResult(\"i1:"));
    }

    @Test
    public void screenChangeShowsAnAudioAdThatFollowsTheAppsLifecycle() throws Exception {
        startAds();
        // Odeeo starts on the UI thread after the SDK reports itself started: a screen change before
        // its ad has loaded is held back (ad_not_available).
        waitFor("the audio ad to load", () -> AdmonMediation.Companion.getInstance().getAudioMediation().getAudioController().getOdeeoController().isAdAvailable());
        AdsManager.onScreenChange("{\"action\":\"onScreenChange\",\"currScreen\":\"puzzle\",\"gridCellOverlapClearedUiVariant\":2}");
        waitFor("the audio ad", () -> scriptGot("adsManagerObj.afterAudioAdView(") && scriptGot("adsManagerObj.showAudioAdToasterOnStart("));
        // The controller marks the ad as playing on the SDK's thread just after telling the script;
        // a cancel before that finds nothing to close.
        waitFor("the ad to play", () -> "odeeo".equals(placementNamePlaying()));
        app.pause().resume();
        AdsManager.setIsAudioAdCanceledByUser();
        waitFor("the close", () -> scriptGot("adsManagerObj.afterAudioAdClose("));
    }

    @Test
    public void installSourceIsTheReferrersSourceAsAdjustAttributedIt() throws Exception {
        startAds();
        ServicesSide.installReferrer("utm_source=Google-Play&utm_medium=organic");
        assertEquals("google-play", AdmonMediation.Companion.getInstance().getAdmonConfig().installSource());
    }
}

/*
 * Drives the ad SDK end to end through the AdsManager entry points of a Robolectric-built
 * AppActivity and checks what reaches the script bridge, a local tracking server and the SDK's own
 * state. setUp builds a new activity for each test, turns media volume up and writes the saved
 * experiment and runtime the audio path reads; startAds then hands in session info and polls until
 * the SDK reports itself initialized. Checks poll Cocos2dxJavascriptJavaBridge.evaluated, the list
 * of calls sent to the script side, often comparing counts taken before and after an action. The
 * SDK instance is shared across tests, so only the first setUp resets its initialized flag.
 */
package in.mellavo.admon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import in.mellavo.AdsManager;
import in.mellavo.admon.audioMediation.audio.AudioController;
import in.mellavo.admon.data.ApplicationData;
import in.mellavo.flutter.FlutterViewActivity;

import com.applovin.sdk.AppLovinStandIn;

import org.cocos2dx.example.ServicesSide;
import org.cocos2dx.example.TrackingServer;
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
    /**
     * Static, so it outlives the per-test instance JUnit creates and later tests reuse the SDK the
     * first one started.
     */
    private static boolean started = false;
    private ActivityController<AppActivity> app;

    @Before
    public void setUp() {
        // The SDK is one object per process, started once for this class by the first test.
        if (!started) AdmonMediation.Companion.getInstance().setInitialized(false);
        started = true;
        // setup() takes the activity through create, start and resume, so the pause() calls in
        // later tests leave a resumed activity.
        app = Robolectric.buildActivity(AppActivity.class).setup();
        // The phone's media volume is up (audio ads wait for sound).
        app.get().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        // The script side's saved experiments and runtimes: audio ads through Odeeo.
        Cocos2dxLocalStorage.setItem("planet_experiments.json", "{\"arr\":[{\"expName\":\"admon_audioads\",\"chosenVariant\":\"1\"}]}");
        Cocos2dxLocalStorage.setItem("planet_runtime.json", "{\"admon_audio_var1\":\"1:0:0:2:30:300:3\"}");
    }

    /** Waits in real time, the main looper's clock moving along (a shown ad closes on it). */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls for at most 15 s of wall-clock time; on timeout the assertion message prints every
        // script call seen so far, showing what did arrive.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + ": " + Cocos2dxJavascriptJavaBridge.evaluated, System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Robolectric's main looper only moves when idled, so advancing it 10 ms each round
            // lets posted UI work and delayed callbacks run, which the sleep alone would not.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    private static boolean scriptGot(String prefix) {
        // A match anywhere in a call counts, not only at its start, because count uses contains.
        return count(prefix) > 0;
    }

    /** How many calls to the script side hold this text. */
    private static int count(String part) {
        // This file never clears the list, so a count includes calls from earlier tests; the tests
        // compare against counts taken before an action.
        return (int) Cocos2dxJavascriptJavaBridge.evaluated.stream().filter(s -> s.contains(part)).count();
    }

    private static Object placementNamePlaying() {
        try {
            // The name must match the private field in AudioController, or getDeclaredField throws
            // and the test fails with an AssertionError.
            java.lang.reflect.Field field = AudioController.class.getDeclaredField("placementNamePlaying");
            field.setAccessible(true);
            // Reads the field off the audio controller of the shared SDK instance, so it gives
            // whatever placement that controller last marked as playing.
            return field.get(AdmonMediation.Companion.getInstance().getAudioMediation().getAudioController());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void startAds() throws InterruptedException {
        // Consent and a puzzle number are the session this call carries; tests call it before
        // anything that waits on isInitialized.
        AdsManager.updateSessionInfo("{\"hasConsent\":true,\"userPuzzleNum\":3}");
        waitFor("the SDK to start", () -> AdmonMediation.Companion.getInstance().isInitialized());
    }

    @Test
    public void sessionInfoStartsTheSdkAndItsSessionDataReachesTheScript() throws Exception {
        startAds();
        // The audio session data reaching the script proves both that the SDK started and that its
        // answers get back across the bridge.
        waitFor("the audio session data", () -> scriptGot("adsManagerObj.audioAdsSessionData("));
    }

    @Test
    public void showRequestsAnswerTheScript() throws Exception {
        startAds();
        AdsManager.showBanner("b1");
        AdsManager.showInterstitial("i1");
        // The banner answer must carry true; for the interstitial only its id is checked, not the
        // outcome after the colon.
        waitFor("the answers", () -> scriptGot("adsManagerObj.bannerShowResult(\"b1:true\")") && scriptGot("adsManagerObj.interstitialShowResult(\"i1:"));
    }

    @Test
    public void aRewardedVideoWatchedToItsEndIsGrantedBeforeItClosesAndASkippedOneIsNot() throws Exception {
        startAds();
        // The stand-in keeps the video open 6 s (AppLovinStandIn.showDurationMs) and then rewards.
        waitFor("a rewarded video", AdsManager::isRewardedVideoAvailable);
        // Both counts are taken before the show, so grants and closes from earlier tests are not
        // mistaken for this one's.
        int grants = count("adsObj.grantVideoReward("), closes = count("adsObj.rewardedVideoClosed(");
        AdsManager.showRewardedVideo("v1");
        waitFor("the close", () -> count("adsObj.rewardedVideoClosed(") > closes);
        // Exactly one new grant for the video watched to its end.
        assertEquals(grants + 1, count("adsObj.grantVideoReward("));
        List<String> evaluated = Cocos2dxJavascriptJavaBridge.evaluated;
        // lastIndexOf compares the latest grant with the latest close, so the grant must have been
        // sent before the close that ended the wait.
        assertTrue(evaluated.toString(), evaluated.lastIndexOf("adsObj.grantVideoReward(\"\");") < evaluated.lastIndexOf("adsObj.rewardedVideoClosed(\"\");"));

        // The player skips the next video after 1 s: no reward.
        AppLovinStandIn.skipAfterMs = 1000;
        waitFor("the next rewarded video", AdsManager::isRewardedVideoAvailable);
        AdsManager.showRewardedVideo("v2");
        waitFor("the second close", () -> count("adsObj.rewardedVideoClosed(") > closes + 1);
        // Set back to -1 before the count is checked, so a failed assertion below does not leave
        // later tests skipping videos.
        AppLovinStandIn.skipAfterMs = -1;
        // Still one grant over both shows: the video skipped after 1 s closed without a reward.
        assertEquals(grants + 1, count("adsObj.grantVideoReward("));
    }

    @Test
    public void pauseUploadsTheShownAdsTrackingToTheTrackingServer() throws Exception {
        TrackingServer server = new TrackingServer(0);
        // Pointing this property at the local server is what the wait below relies on for the
        // upload to land there; the finally block clears it and stops the server even when an
        // assertion fails.
        System.setProperty("server.track.tracking-host.example", server.url());
        try {
            startAds();
            waitFor("an interstitial", AdsManager::isInterstitialAvailable);
            // The impression travels to the script as JSON inside a quoted string, so its quotes
            // arrive backslash-escaped and the search text escapes them too.
            String impression = "\\\"placement\\\":\\\"INTERSTITIAL\\\"";
            // Counted first so only an impression from this show ends the wait.
            int shown = count(impression);
            AdsManager.showInterstitial("i2");
            waitFor("the interstitial's impression", () -> count(impression) > shown);
            // Pausing the activity is the trigger this test waits on for the upload.
            app.pause();
            // The body is URL-decoded before the search, as the view entry is looked for in plain
            // text.
            waitFor("the upload with the interstitial's view", () -> server.received.stream().anyMatch(r -> r.path().equals("/tracking/rest")
                    && URLDecoder.decode(r.body(), StandardCharsets.UTF_8).contains(":ad_tracking_max:interstitial:view:")));
        } finally {
            System.clearProperty("server.track.tracking-host.example");
            server.stop();
        }
    }

    @Test
    public void screenChangeShowsAnAudioAdThatFollowsTheAppsLifecycle() throws Exception {
        startAds();
        // Odeeo starts on the UI thread after the SDK reports itself started: a screen change before
        // its ad has loaded is held back (ad_not_available).
        waitFor("the audio ad to load", () -> AdmonMediation.Companion.getInstance().getAudioMediation().getAudioController().getOdeeoController().isAdAvailable());
        AdsManager.onScreenChange("{\"action\":\"onScreenChange\",\"currScreen\":\"puzzle\",\"gridCellOverlapClearedUiVariant\":2}");
        // Both the view and the toaster call must reach the script before the ad counts as shown.
        waitFor("the audio ad", () -> scriptGot("adsManagerObj.afterAudioAdView(") && scriptGot("adsManagerObj.showAudioAdToasterOnStart("));
        // The controller marks the ad as playing on the SDK's thread just after telling the script;
        // a cancel before that finds nothing to close.
        waitFor("the ad to play", () -> "odeeo".equals(placementNamePlaying()));
        // The pause and resume in between check that the playing ad follows the app's lifecycle
        // and can still be cancelled after it.
        app.pause().resume();
        AdsManager.setIsAudioAdCanceledByUser();
        waitFor("the close", () -> scriptGot("adsManagerObj.afterAudioAdClose("));
    }

    @Test
    public void aReturnFromTheAppsFlutterScreenIsNotAReturnToTheAppAndOneFromElsewhereIs() throws Exception {
        startAds();
        // Taken from the shared instance once; the assertions below read the app-pause flag off
        // this same object.
        ApplicationData data = AdmonMediation.Companion.getInstance().getApplicationData();
        // The steps below follow Android's order for opening and leaving another activity: the app
        // pauses, the Flutter activity comes up, then on the way back Flutter pauses, the app
        // resumes and Flutter stops.
        FlutterViewActivity.startActivity(app.get(), "");
        app.pause();
        ActivityController<FlutterViewActivity> flutter = Robolectric.buildActivity(FlutterViewActivity.class,
                shadowOf(app.get()).getNextStartedActivity()).setup();
        flutter.pause();
        app.resume();
        flutter.stop();
        // The SDK's state work runs in order: once this screen is set, the resume was handled.
        AdmonMediation.Companion.getInstance().setScreenAfterAppPause("flutter");
        waitFor("the resume", () -> "flutter".equals(AdmonMediation.Companion.getInstance().getMediation().getMediationData().getScreenAfterAppPause()));
        // Coming back from the Flutter screen leaves the app-pause flag set, so it is not treated
        // as a return to the app.
        assertTrue(data.getAppPause());
        // A plain pause and resume with no other screen between them clears the flag.
        app.pause().resume();
        waitFor("the return to the app", () -> !data.getAppPause());
    }

    @Test
    public void installSourceIsTheReferrersSourceAsAdjustAttributedIt() throws Exception {
        startAds();
        // Before any referrer arrives the config reports paid.
        assertEquals("paid", AdmonMediation.Companion.getInstance().getAdmonConfig().installSource());
        ServicesSide.installReferrer("utm_source=Google-Play&utm_medium=organic");
        // The referrer's utm_source is lowercased: Google-Play becomes google-play.
        assertEquals("google-play", AdmonMediation.Companion.getInstance().getAdmonConfig().installSource());
    }
}

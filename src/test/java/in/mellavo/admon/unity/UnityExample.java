/*
 * The Unity example: plays a Unity game's part for the Unity bridge, and no more.
 *   mvn -q test -Dtest=UnityExample -Dinput=examples/unity.txt
 * Under Robolectric it starts an activity (the Unity player's), hands it to the SDK and registers
 * three listeners that print each event as "unity <- ...", as Unity's AndroidJavaProxy objects
 * would. Then it runs the input file line by line:
 *   initialize                 hand the bridge a UnityAdmonConfigProxy (values below)
 *   method arg1|arg2|...       call UnityAdmonMediation.instance.method (String/int/boolean args)
 *   server track HOST...       start the tracking stand-in on this machine and point each HOST
 *                              (the SDK's tracking host) at it, as ScriptSide's line does
 *   wait MS                    let background work and queued events finish (the main looper's
 *                              clock moves with real time)
 * Each call's return value is printed as "-> value", each request the tracking stand-in gets as
 * "tracking server <- path body".
 */
package in.mellavo.admon.unity;

import android.app.Activity;
import android.media.AudioManager;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import in.mellavo.admon.AdmonMediationSettings;
import in.mellavo.admon.unity.callbacks.UnityAudioMediationListeners;
import in.mellavo.admon.unity.callbacks.UnityFeatureListeners;
import in.mellavo.admon.unity.callbacks.UnityMediationListeners;

import org.cocos2dx.example.ScriptSide;
import org.cocos2dx.example.TrackingServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs as a JUnit test so that Robolectric supplies the Android framework; without the input
 * property it only prints usage.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Every listener method prints through here, so each event appears as "unity <- " followed by
     * its name and arguments.
     */
    static void print(String event) {
        System.out.println("unity <- " + event);
    }

    /** Unity's mediation listener: prints every event. */
    static class Mediation implements UnityMediationListeners {
        public void onInitializationFailed() { print("onInitializationFailed"); }
        public void onInitialized(String data) { print("onInitialized " + data); }
        public void onBannerAdExpanded() { print("onBannerAdExpanded"); }
        public void onBannerAdCollapsed() { print("onBannerAdCollapsed"); }
        public void onBannerAdClicked() { print("onBannerAdClicked"); }
        public void onBannerAdDisplayFailed(String error) { print("onBannerAdDisplayFailed " + error); }
        public void onAppOpenAdClicked() { print("onAppOpenAdClicked"); }
        public void onAppOpenAdHidden() { print("onAppOpenAdHidden"); }
        public void onInterstitialAdDisplayed() { print("onInterstitialAdDisplayed"); }
        public void onInterstitialAdHidden() { print("onInterstitialAdHidden"); }
        public void onInterstitialAdDisplayFailed(String error) { print("onInterstitialAdDisplayFailed " + error); }
        public void onInterstitialAdClicked() { print("onInterstitialAdClicked"); }
        /**
         * The reward flag is printed before the progress string, separated by a space, e.g.
         * "onRewardedVideoAdHidden true ...".
         */
        public void onRewardedVideoAdHidden(boolean isRewarded, String mysteryBoxProgress) { print("onRewardedVideoAdHidden " + isRewarded + " " + mysteryBoxProgress); }
        public void onRewardedVideoAdClicked() { print("onRewardedVideoAdClicked"); }
        public void onRewardedVideoAdDisplayFailed(String error) { print("onRewardedVideoAdDisplayFailed " + error); }
        public void onRewardedVideoAdDisplayed() { print("onRewardedVideoAdDisplayed"); }
        public void showXPromoAd() { print("showXPromoAd"); }
        public void onAdAvailabilityChanged(boolean a, boolean b) { print("onAdAvailabilityChanged " + a + " " + b); }
        public void onAdRevenuePaid(String adName, String adUnitId, String networkName, String networkPlacement, String revenue, String formatLabel) {
            // String.join separates the six values with single spaces; a null value is printed as
            // "null".
            print("onAdRevenuePaid " + String.join(" ", adName, adUnitId, networkName, networkPlacement, revenue, formatLabel));
        }
    }

    /** Unity's feature listener: prints every event. */
    static class Feature implements UnityFeatureListeners {
        public void rvCoolDownPayersData(String data) { print("rvCoolDownPayersData " + data); }
        public void rvAfterRewardData(String data) { print("rvAfterRewardData " + data); }
    }

    /** Unity's audio listener: prints every event. */
    static class Audio implements UnityAudioMediationListeners {
        public void onAudioAdLoaded() { print("onAudioAdLoaded"); }
        public void onAudioAdDisplayed() { print("onAudioAdDisplayed"); }
        public void onAudioAdClosed() { print("onAudioAdClosed"); }
        public void updateAudioAdsGameSideRuntime(String str) { print("updateAudioAdsGameSideRuntime " + str); }
        /**
         * Both ints are printed in decimal, which gives the same text UnityBridgeTest waits for.
         */
        public void showAudioAdToasterOnStart(int audioPlacement, int adTag) { print("showAudioAdToasterOnStart " + audioPlacement + " " + adTag); }
        public void showAudioAdToasterOnEnd(int adTag) { print("showAudioAdToasterOnEnd " + adTag); }
    }

    /** The config a Unity game hands in: the word game's id, consent given, every ad type on. */
    static class Config implements UnityAdmonConfigProxy {
        public String applicationId() { return "in.crossword.wordplanet"; }
        public String[] getAudioTriggerScreens() { return new String[]{"puzzle"}; }
        public String[] getAudioContinueScreens() { return new String[]{"outro"}; }
        public String[] getAudioDiscontinuePopups() { return new String[]{}; }
        public boolean dtBuild() { return false; }
        public boolean hasConsent() { return true; }
        public boolean amazonBuild() { return false; }
        public boolean testMode() { return true; }
        public int dtBuildNumber() { return -1; }
        public boolean isSubscriber() { return false; }
        public String trackingId() { return "unity-tracking"; }
        public double totalIAPAmount() { return 0; }
        public String installSource() { return "organic"; }
        /**
         * Seconds, not milliseconds: one day (86,400 s) before now, e.g. now = 1,000,086,400 s
         * gives 1,000,000,000.
         */
        public long installTimestamp() { return System.currentTimeMillis() / 1000 - 86400; }
        public long purchaseTimestamp() { return -1; }
        public String userEmail() { return ""; }
        public String countryCode() { return "US"; }
        public int walletBalance() { return 100; }
        /**
         * Only admon_audioads gets variant 1; every other experiment is in variant 0.
         */
        public int getExperimentVariant(String experimentName) { return experimentName.equals("admon_audioads") ? 1 : 0; }
        /**
         * Only admon_audio_var1 has a runtime value; any other key gets none.
         */
        public String getRuntime(String key) { return key.equals("admon_audio_var1") ? "1:0:0:2:30:300:3" : ""; }
        public String syncId() { return "unity-sync"; }
        public int getVideoLimit() { return 10; }
        public boolean featureMultiMediationEnabled() { return false; }
        public boolean mediationInterstitialEnabled() { return true; }
        public boolean mediationRewardedVideoEnabled() { return true; }
        public boolean mediationBannerEnabled() { return true; }
        public boolean mediationBannerPlacementAtTop() { return false; }
        public boolean mediationAppOpenEnabled() { return true; }
        public boolean featureForceClose() { return false; }
        public boolean featurePostBidEnabled() { return false; }
        public boolean featureRVCachingEnabled() { return false; }
        public boolean featureAdSurfacingInterstitialEnabled() { return false; }
        public boolean featureAdSurfacingBannerEnabled() { return false; }
        public boolean featureAdSurfacingVideoEnabled() { return false; }
        public boolean featureDTBuildEnabled() { return false; }
        public boolean featureUIDIntegration() { return false; }
        public boolean featureConfirmedClickEnabled() { return false; }
        public boolean featureAppOpenEnabled() { return false; }
        public boolean featureMemoryTrackingEnabled() { return false; }
        public boolean featureSoundTracking() { return false; }
        public boolean featureMultipleBannerCachingEnabled() { return false; }
        public boolean featurePriceCeilingBannerEnabled() { return false; }
        public boolean featureRVCoolDownPayersEnabled() { return false; }
        public boolean featureEarlyCohortEnabled() { return false; }
        public boolean featureSelectiveInitEnabled() { return false; }
        /**
         * Audio ads are the one feature switched on among the feature flags; the multi-mediation
         * and post-bid flags stay off.
         */
        public boolean featureAudioAdsEnabled() { return true; }
        public boolean featureReducedRewardedVideoEnabled() { return false; }
        public boolean getGameStatusToShowAppOpen() { return false; }
        public boolean featureLimitedAdTypesInit() { return false; }
        public boolean featureRVAfterReward() { return false; }
        public boolean featureITCachingV3Enabled() { return false; }
        /**
         * Exceptions the SDK reports are printed, not rethrown, so the run carries on past them.
         */
        public void logException(Exception exception) { print("logException " + exception); }
        public int gameId() { return 15; }
        public boolean canShowXPromoAds() { return false; }
        public String userHashParams() { return ""; }
    }

    @Test
    public void run() throws Exception {
        // The input file's path comes from the -Dinput system property. Without it the method
        // returns early, and the test passes having run nothing.
        String input = System.getProperty("input");
        if (input == null) {
            System.out.println("usage: mvn -q test -Dtest=UnityExample -Dinput=examples/unity.txt");
            return;
        }
        // What Unity's C# does through JNI before it calls the bridge.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Kotlin companion members are reached from Java through Companion.
        AdmonMediationSettings.Companion.setActivity(activity);
        // The phone's media volume is up (audio ads wait for sound).
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        UnityAdmonMediation bridge = UnityAdmonMediation.Companion.getInstance();
        // The listeners are registered before any input line runs, so the events of an initialize
        // line are already printed.
        bridge.setCallbacks(new Mediation(), new Feature(), new Audio());
        TrackingServer tracking = null;
        // Counts the tracking requests already printed, so each request is printed once, after the
        // line during which it arrived.
        int trackingShown = 0;
        try {
            for (String line : Files.readAllLines(Paths.get(input))) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped without being echoed.
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                // Splits into at most two parts, the command word and everything after it. "wait
                // 2000" gives ["wait", "2000"], while "showBanner" gives a single element.
                String[] w = line.split(" ", 2);
                if (w[0].equals("wait")) {
                    // A missing or non-numeric duration makes parseLong throw, which ends the run.
                    ScriptSide.idle(Long.parseLong(w[1]));
                } else if (w[0].equals("server")) {
                    // Port 0 lets the server pick a free port; its URL carries the chosen one.
                    tracking = new TrackingServer(0);
                    // Each word except "track" becomes a system property "server.<word>" set to
                    // the server's URL. For example, "server track a b" sets server.a and
                    // server.b.
                    for (String host : w[1].split(" ")) if (!host.equals("track")) System.setProperty("server." + host, tracking.url());
                } else if (w[0].equals("initialize")) {
                    // Each initialize line hands the bridge a new Config.
                    bridge.initialize(new Config());
                } else {
                    // Any other word is a bridge method name. The rest of the line is split on "|"
                    // with limit -1, so trailing empty arguments are kept: "a|" gives ["a", ""]. A
                    // void method prints "-> null", because Method.invoke returns null for it.
                    System.out.println("-> " + call(bridge, w[0], w.length > 1 ? w[1].split("\\|", -1) : new String[0]));
                }
                // Posted main-thread work runs after every line, so the callbacks a call queues
                // are printed before the next line.
                ShadowLooper.idleMainLooper();
                for (; tracking != null && trackingShown < tracking.received.size(); trackingShown++) {
                    TrackingServer.Received r = tracking.received.get(trackingShown);
                    // The body is URL-decoded as UTF-8 for reading; a malformed percent escape
                    // makes the decode throw IllegalArgumentException.
                    System.out.println("tracking server <- " + r.path() + " " + URLDecoder.decode(r.body(), StandardCharsets.UTF_8));
                }
            }
        } finally {
            // The server is stopped even when a line throws.
            if (tracking != null) tracking.stop();
        }
    }

    /**
     * Takes the first public method whose name and parameter count both match. getMethods returns
     * them in no set order, so overloads with equal counts are not told apart.
     */
    static Object call(Object bridge, String name, String[] args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                // Only int and boolean parameters are converted; every other type gets the raw
                // string. parseInt throws on non-numbers, and parseBoolean yields false for
                // anything but "true" in any case.
                if (types[i] == int.class) values[i] = Integer.parseInt(args[i]);
                else if (types[i] == boolean.class) values[i] = Boolean.parseBoolean(args[i]);
                else values[i] = args[i];
            }
            // An exception thrown by the bridge method comes out wrapped in
            // InvocationTargetException and ends the run.
            return m.invoke(bridge, values);
        }
        // Reached when no method matches both the name and the argument count.
        throw new IllegalArgumentException("no " + name + " with " + args.length + " params");
    }
}

package in.mellavo.admon.feature.customAdapter;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import in.mellavo.AdsManager;
import in.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener;

import org.cocos2dx.example.CustomAdapterSide;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app with the external flow on: the saved experiments and runtimes and the custom
 * adapter config of examples/external-ads.txt (its storage and file lines, the one place these
 * settings are kept), then the script side's session info; waits until the interstitial waterfall
 * holds loadedAds loaded ads.
 */
final class ExternalFlowSupport {
    private ExternalFlowSupport() {}

    static void start(int loadedAds) throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get("examples/external-ads.txt"))) {
            String[] w = line.split(" ", 3);
            if (w[0].equals("storage")) Cocos2dxLocalStorage.setItem(w[1], w[2]);
            if (w[0].equals("file")) Files.write(activity.getFilesDir().toPath().resolve(w[1]), w[2].getBytes(StandardCharsets.UTF_8));
        }
        AdsManager.updateSessionInfo("{\"hasConsent\":true,\"userPuzzleNum\":3}");
        waitFor("the interstitial waterfall's loads", () -> {
            PSCustomAdapterInterstitialAdListener listener = PSCustomAdapterInterstitialAdListener.Companion.getInstance();
            return listener != null && listener.getLoadedRequests().size() >= loadedAds;
        });
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + ": " + CustomAdapterSide.received, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}

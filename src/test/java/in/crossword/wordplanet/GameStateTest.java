/*
 * Writes the JSON saves that the game keeps in Cocos2dxLocalStorage, then checks that Game, User,
 * WTRuntime and Experiment read their values from them. It also checks that Flags.get returns the
 * state from the last save, not later unsaved changes. The activity is set up and initJSComplete
 * is set to true before any save is written, and every getter is called only after all four files
 * exist.
 */
package in.crossword.wordplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
    @Test
    public void readsTheScriptSavesAndKeepsFlags() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        Util.setInitJSComplete(true);
        Cocos2dxLocalStorage.setItem("planet.json", "{\"cash\":250,\"lastLogin\":1,\"consecutiveLogins\":3,"
                + "\"showAds\":true,\"curCountry\":\"France\",\"curLevel\":\"Paris\",\"puzCompleted\":12,"
                + "\"puzzleCount\":40,\"isPayer\":false,\"ansWord\":\"CRANE\",\"localLastSync\":1,"
                + "\"appOpenVersion\":7,\"lapserNotifsVariant\":1,\"gameEnv\":\"staging\"}");
        Cocos2dxLocalStorage.setItem("planet_user.json", "{\"refId\":\"u-1001\",\"name\":\"Ada\",\"email\":\"a@b.c\","
                + "\"gender\":\"f\",\"fbid\":\"\",\"curDevice\":\"p\",\"deviceHash\":\"d\",\"infoHash\":\"i\",\"created\":\"5\"}");
        Cocos2dxLocalStorage.setItem("planet_runtime.json", "{\"bannerRefreshSec\":\"30\"}");
        Cocos2dxLocalStorage.setItem("planet_experiments.json", "{\"arr\":[{\"expName\":\"bannerSize\",\"chosenVariant\":\"2\"}]}");

        assertEquals(250, Game.get().getCash());
        assertEquals("Paris", Game.get().getCurLevel());
        assertEquals("staging", Game.get().getGameEnv());
        assertEquals("u-1001", User.get().getTrackingRefId());
        // The runtime value is stored as the string "30" and comes back as that string.
        assertEquals("30", WTRuntime.get().getFieldValue("bannerRefreshSec"));
        // Returns the chosenVariant of the arr entry whose expName is "bannerSize".
        assertEquals("2", Experiment.getChosenVariant("bannerSize"));

        Flags flags = Flags.get();
        flags.setMorningNotifInd(2);
        assertTrue(flags.save("test"));
        flags.setMorningNotifInd(5);
        // save stored 2 and the later 5 was never saved, so a fresh Flags.get yields 2.
        assertEquals(2, Flags.get().getMorningNotifInd());
    }
}

/*
 * Checks that Event.refreshLeaderboard sends the stored dataForSync to the game server, saves the
 * answer, and derives the user's rank from it. A second test shows that an answer which fails to
 * parse leaves the earlier rank unchanged. Both host properties point at the server, and they are
 * cleared and the server stopped in finally.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.example.GameServer;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTest {
    @Test
    public void leaderboardRefreshesFromTheGameServer() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        // Scores 80 and 30 bracket the stored score of 45: only one entry is higher, so the
        // expected new rank is 2.
        GameServer server = new GameServer(0, new JSONObject("{\"events\":[{\"Member\":\"a\",\"Score\":80},"
                + "{\"Member\":\"b\",\"Score\":30}]}"));
        System.setProperty("server.prod.game-backend.example", server.url());
        System.setProperty("server.staging.game-backend.example", server.url());
        try {
            Cocos2dxLocalStorage.setItem("events_leaderboard.json",
                    "{\"dataForSync\":\"{\\\"uid\\\":\\\"me\\\"}\",\"score\":45,\"tournamentVariant\":1}");
            Event.refreshLeaderboard();
            // Polls up to 50 times, 100 ms apart, until the rank is 2.
            for (int i = 0; i < 50 && Event.getUserNewRank() != 2; i++) Thread.sleep(100);
            assertEquals(2, Event.getUserNewRank());
            // dataForSync is stored as a JSON string but is sent as the object under "d", next to
            // "c" and "a".
            assertEquals("{\"c\":\"events\",\"a\":\"refreshLeaderBoard\",\"d\":{\"uid\":\"me\"}}", server.requests.get(0));
            assertTrue(Cocos2dxLocalStorage.getItem("events_refreshLeaderBoard.json").contains("\\\"Member\\\":\\\"a\\\""));
        } finally {
            server.stop();
            System.clearProperty("server.prod.game-backend.example");
            System.clearProperty("server.staging.game-backend.example");
        }
    }

    @Test
    public void leaderboardAnswerThatFailsToParseKeepsTheEarlierRank() throws Exception {
        // The rank is read first because it depends on whatever earlier tests left, so the check
        // compares against this value.
        int rank = Event.getUserNewRank();
        // lb holds an array whose entry has a Member but no Score, which is the kind of answer
        // this test expects to fail.
        Event.respHandler("refreshLeaderBoard", new JSONObject("{\"lb\":\"[{\\\"Member\\\":\\\"b\\\"}]\"}"), true);
        assertEquals(rank, Event.getUserNewRank());
    }
}

/*
 * Drives FacebookWrapper under Robolectric through login, logout, game requests, link sharing and
 * two friend refreshes. After each wrapper call, ServicesSide.facebookApp supplies an answer as
 * JSON. The test then reads what the wrapper passed on to the script from the last string recorded
 * by Cocos2dxJavascriptJavaBridge. Friend refreshes finish in the background, so those tests poll
 * local storage until the saved friends file changes, with a cap of 50 checks 100 ms apart. start
 * resets the static wrapper and the bridge log before each test, and stop calls ServicesSide.stop
 * afterwards.
 */
package in.crossword.wordplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.cocos2dx.example.GameServer;
import org.cocos2dx.example.ServicesSide;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FacebookWrapperTest {
    @Before
    public void start() {
        // fbWrapperObj is static, so without this reset it would outlive the test that created it.
        FacebookWrapper.fbWrapperObj = null;
        Robolectric.buildActivity(AppActivity.class).setup();
        // Clearing the log means lastAnswer only ever sees strings produced by the current test.
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
    }

    @After
    public void stop() {
        ServicesSide.stop();
    }

    /**
     * Takes the newest evaluated string, asserts that it calls fbWrapperObj.jsbCallBack, and cuts
     * out the text between the first '(' and the last ')'. nextValue unwraps a quoted JSON string
     * argument to its text; an object argument prints back as itself. For example,
     * jsbCallBack("{\"type\":\"login\"}") yields {"type":"login"}. An empty log makes get(-1)
     * throw.
     */
    private static JSONObject lastAnswer() throws Exception {
        String s = Cocos2dxJavascriptJavaBridge.evaluated.get(Cocos2dxJavascriptJavaBridge.evaluated.size() - 1);
        assertTrue(s, s.startsWith("fbWrapperObj.jsbCallBack("));
        return new JSONObject(new org.json.JSONTokener(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')'))).nextValue().toString());
    }

    @Test
    public void loginGivesTokenAndUserUntilLogout() throws Exception {
        FacebookWrapper.login("public_profile,email");
        ServicesSide.facebookApp(-1, "{\"access_token\":\"tok1\",\"user_id\":\"42\",\"expires_in\":3600,"
                + "\"granted_scopes\":\"public_profile,email,user_friends\"}");
        JSONObject a = lastAnswer();
        assertEquals("login", a.getString("type"));
        // A success value of 0 is what this answer carries for a completed login.
        assertEquals(0, a.getInt("success"));
        assertEquals("tok1", a.getString("accessToken"));
        // permissions echoes the two scopes requested in login, not the three-entry granted_scopes
        // list that also contains user_friends.
        assertEquals("public_profile,email", a.getString("permissions"));
        assertEquals("tok1", FacebookWrapper.getAccessToken());
        assertEquals("42", FacebookWrapper.getUserID());

        FacebookWrapper.logout();
        // After logout, both getters return an empty string rather than null.
        assertEquals("", FacebookWrapper.getAccessToken());
        assertEquals("", FacebookWrapper.getUserID());
    }

    @Test
    public void gameRequestReportsRecipients() throws Exception {
        FacebookWrapper.appRequests("{\"message\":\"Play with me\",\"to\":\"7,8\",\"title\":\"Word Planet\"}");
        ServicesSide.facebookApp(-1, "{\"request\":\"req9\",\"to\":[\"7\",\"8\"]}");
        JSONObject a = lastAnswer();
        assertEquals("appRequest", a.getString("type"));
        assertEquals("req9", a.getString("request"));
        // The recipient array ["7","8"] comes back joined as "7,8".
        assertEquals("7,8", a.getString("to"));
        assertEquals(0, a.getInt("success"));
    }

    @Test
    public void shareLinkReportsThePost() throws Exception {
        FacebookWrapper.shareLink("https://example.org/puzzle");
        ServicesSide.facebookApp(-1, "{\"post_id\":\"p5\"}");
        JSONObject a = lastAnswer();
        assertEquals("linkShare", a.getString("type"));
        assertEquals("p5", a.getString("postId"));
    }

    @Test
    public void friendsRefreshStoresBothListsThroughGraphCalls() throws Exception {
        FacebookWrapper.login("public_profile,user_friends");
        ServicesSide.facebookApp(-1, "{\"access_token\":\"tok2\",\"user_id\":\"42\",\"expires_in\":3600,\"granted_scopes\":\"user_friends\"}");
        ServicesSide.graphServer("{\"/me/friends\":{\"data\":[{\"id\":\"1\",\"name\":\"Bo\"}]},"
                + "\"/me/invitable_friends\":{\"data\":[{\"id\":\"2\",\"name\":\"Cy\"},{\"id\":\"3\",\"name\":\"Di\"}]}}");
        Friends.attemptUpdate();
        // Polls up to 50 times, 100 ms apart (about 5 seconds), until lastUpdate in
        // planet_friends.json is nonzero. idleMainLooper lets work posted to the main thread run
        // between checks. The file must already hold lastUpdate on the first check, or new
        // JSONObject or getLong throws.
        for (int i = 0; i < 50 && new JSONObject(Cocos2dxLocalStorage.getItem("planet_friends.json")).getLong("lastUpdate") == 0; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        JSONObject saved = new JSONObject(Cocos2dxLocalStorage.getItem("planet_friends.json"));
        assertEquals(1, saved.getJSONArray("playingFriends").length());
        assertEquals(2, saved.getJSONArray("invitableFriends").length());
        // The first graph request recorded by ServicesSide carries the login token tok2 in its
        // text.
        assertTrue(ServicesSide.graphLog.get(0).contains("access_token=tok2"));
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.toString().contains("friendsData2.json"));
        // The refreshed lists are also written to friendsData2.json with apiId 2, and that file
        // name shows up in a call to the script.
        assertEquals(2, new JSONObject(Cocos2dxLocalStorage.getItem("friendsData2.json")).getInt("apiId"));
    }

    @Test
    public void loggedInPlayersPsFriendsSyncFromTheGameServer() throws Exception {
        // Holds one friend, refId u-7, under user id 42. Both the prod and staging host properties
        // point at this server, so whichever one is read finds it.
        GameServer server = new GameServer(0, new JSONObject("{\"friends\":{\"42\":[{\"fbid\":\"7\",\"refId\":\"u-7\"}]}}"));
        System.setProperty("server.prod.game-backend.example", server.url());
        System.setProperty("server.staging.game-backend.example", server.url());
        try {
            // fbid 42 matches the user_id that the login answer below returns.
            Cocos2dxLocalStorage.setItem("planet_user.json", "{\"refId\":\"u-1\",\"name\":\"Ada\",\"email\":\"\",\"gender\":\"\","
                    + "\"fbid\":\"42\",\"curDevice\":\"\",\"deviceHash\":\"\",\"infoHash\":\"\",\"created\":\"\"}");
            FacebookWrapper.login("public_profile,user_friends");
            ServicesSide.facebookApp(-1, "{\"access_token\":\"tok3\",\"user_id\":\"42\",\"expires_in\":3600,\"granted_scopes\":\"user_friends\"}");
            Friends.attemptPsFriendsUpdate();
            // String.valueOf turns a missing file into the text "null", so the loop keeps polling
            // instead of throwing.
            for (int i = 0; i < 50 && !String.valueOf(Cocos2dxLocalStorage.getItem("planet_friends.json")).contains("u-7"); i++) {
                Thread.sleep(100);
            }
            JSONObject saved = new JSONObject(Cocos2dxLocalStorage.getItem("planet_friends.json"));
            assertEquals("u-7", saved.getJSONArray("psFriends").getJSONObject(0).getString("refId"));
            // The first request the server received has "a" set to "sync" and carries the login
            // token tok3 inside "d".
            JSONObject sent = new JSONObject(server.requests.get(0));
            assertEquals("sync", sent.getString("a"));
            assertEquals("tok3", sent.getJSONObject("d").getString("fbAccessToken"));
        } finally {
            // Runs even when an assertion fails, so no later test reads a property that points at
            // a stopped server.
            server.stop();
            System.clearProperty("server.prod.game-backend.example");
            System.clearProperty("server.staging.game-backend.example");
        }
    }
}

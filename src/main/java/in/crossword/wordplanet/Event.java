/*
 * Keeps the player's event leaderboard state in static fields filled from Cocos2dx local storage,
 * asks a server for a fresh leaderboard and works out a new rank from the reply.
 * refreshLeaderboard calls load first so the stored sync payload and score are current, wraps that
 * payload in a request envelope and sends it through a newly built Controller. respHandler takes a
 * response, builds a member-to-score map and counts the scores above and below the user's. All
 * state is static and shared, so the rank respHandler computes rests on userScore as last loaded.
 */
package in.crossword.wordplanet;

import android.util.Log;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

public class Event {

    private static int userRank;
    private static int userNewRank;
    private static int userScore;
    private static int eventEndTimestamp;
    private static int eventExpireTimestamp;
    /**
     * Starts as true, so with no stored value or no matching key the reward reads as already
     * claimed.
     */
    private static boolean isEventRewardClaimed = true;
    private static boolean isUserPutInLeaderboard;
    private static HashMap<String, Integer> leaderboardHashMap;
    private static String dataForSync = "";

    public static Controller eventController;

    /**
     * Each key overwrites its field only when present, so absent keys keep whatever earlier loads
     * or the defaults left. Key names differ in casing, such as "eventEndTimeStamp" and
     * "userPutInLeaderBoard", and must match the stored JSON exactly. Returns false when the item
     * is missing or not a JSON object; if a later getInt or getBoolean throws, the fields already
     * read stay updated.
     */
    public static boolean load() {
        String configName = "events_leaderboard.json";

        try {
            String str = Cocos2dxLocalStorage.getItem(configName);
            JSONObject eventJson = new JSONObject(str);

            if (eventJson.has("dataForSync")) {
                dataForSync = eventJson.getString("dataForSync");
            }
            if (eventJson.has("userRank")) {
                userRank = eventJson.getInt("userRank");
            }
            if (eventJson.has("score")) {
                userScore = eventJson.getInt("score");
            }
            if (eventJson.has("eventEndTimeStamp")) {
                eventEndTimestamp = eventJson.getInt("eventEndTimeStamp");
            }
            if (eventJson.has("eventExpireTimestamp")) {
                eventExpireTimestamp = eventJson.getInt("eventExpireTimestamp");
            }
            if (eventJson.has("eventRewardClaimed")) {
                isEventRewardClaimed = eventJson.getBoolean("eventRewardClaimed");
            }
            if (eventJson.has("userPutInLeaderBoard")) {
                isUserPutInLeaderboard = eventJson.getBoolean("userPutInLeaderBoard");
            }
            return true;
        } catch (Exception e) {
            Log.i("WordPlanet", "No data for event yet.");
            return false;
        }
    }

    public static String getDataForSync() { return dataForSync; }

    public static int getUserRank() { return userRank; }

    public static int getUserNewRank() { return userNewRank; }

    public static int getUserScore() { return userScore; }

    public static int getEventEndTimestamp() { return eventEndTimestamp; }

    public static int getEventExpireTimestamp() { return eventExpireTimestamp; }

    public static boolean isEventRewardClaimed() { return isEventRewardClaimed; }

    public static boolean isUserPutInLeaderboard() { return isUserPutInLeaderboard; }

    public static HashMap<String, Integer> getLeaderboardHashMap() { return leaderboardHashMap; }

    public static void refreshLeaderboard() {

        HashMap<String, String> map = new HashMap<>();

        // Aborts without a request when the stored file can't be read, since the request body
        // depends on the freshly loaded dataForSync.
        if(!load()) {
            Log.e("WordPlanet", "event notif log: unable to load file");
            return;
        }

        try {

            JSONObject json = new JSONObject();
            json.put("c", "events");
            json.put("a", "refreshLeaderBoard");
            // dataForSync must hold JSON object text; otherwise this constructor throws, the catch
            // logs it and no request goes out.
            json.put("d", new JSONObject(Event.getDataForSync()));

            map.put("data", json.toString());

        } catch (Exception e) {
            Log.e("WordPlanet", "event notif log: json exception" + e.getMessage());
            return;
        }

        String endpoint;
        // Staging and production hosts differ only by port.
        if (Util.isStaging()) {
            endpoint = "https://api.wordgame.example:13015/rest";
        }
        else {
            endpoint = "https://api.wordgame.example:11015/rest";
        }
        // Each refresh replaces the shared static controller with a new one.
        eventController = new Controller(endpoint);
        eventController.sendHttpRequest("events", "refreshLeaderBoard", map);
    }

    /**
     * The "lb" field is a string that itself holds a JSON array of objects with "Member" and
     * "Score". The new rank is one plus the count of strictly higher scores, so ties do not lower
     * it: with userScore 50 and scores 80, 50 and 30, above is 1, below is 1 and the new rank is
     * 2. A parse failure returns before userNewRank or the map change, so the previous values
     * remain. userRank itself is not updated here and only appears in the log.
     */
    public static void respHandler(String action, JSONObject response, Boolean success) {

        if (success) {
            int oldRank = Event.userRank;
            HashMap<String, Integer> lbHashMap = new HashMap<String, Integer>();
            int userAbove = 0;
            int userBelow = 0;
            String lbString;

            try {
                lbString = response.getString("lb");
                JSONArray lbArray = new JSONArray(lbString);

                for (int i = 0; i < lbArray.length(); i++) {
                    JSONObject singleUserJson = lbArray.getJSONObject(i);
                    int userScore = singleUserJson.getInt("Score");
                    // A repeated Member overwrites its map entry, but each repeat is still counted
                    // above or below.
                    lbHashMap.put(
                            singleUserJson.getString("Member"),
                            userScore);

                    if (Event.userScore > userScore)
                        userBelow++;
                    else if (Event.userScore < userScore)
                        userAbove++;
                }
            } catch (Exception e) {
                Log.e("WordPlanet", "event notif log: exception while parsing the response from server");
                e.printStackTrace();
                return;
            }
            Event.userNewRank = userAbove + 1;
            Event.leaderboardHashMap = lbHashMap;
            Log.e("WordPlanet", "event notif log: the new rank after sync is: " + Event.userNewRank + ", old rank is:" + oldRank + ", above:" + userAbove + ", below:" + userBelow);
        } else {
            Log.e("WordPlanet", "event notif log: request failure");
        }

    }
}

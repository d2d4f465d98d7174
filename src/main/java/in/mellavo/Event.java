/*
 * Holds the state of the current leaderboard event in static fields shared by every method. load
 * copies it from events_leaderboard.json, and refreshLeaderboard reloads that file and posts the
 * stored sync payload to the events or leagues server, depending on tournamentVariant. The two
 * handlers take a server response, count the entries ranked above the user, and store the rank,
 * the member-to-score map and, for leagues, a group score total. Ranking relies on userScore and
 * lastScoreUpdate from the latest successful load.
 */
package in.mellavo;

import android.util.Log;

import in.crossword.wordplanet.Controller;
import in.crossword.wordplanet.Util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Event {
    // data sent to the server when refreshing the leaderboard
    private static String dataForSync = "";
    /**
     * Request body sent instead of dataForSync when tournamentVariant is 2.
     */
    private static String dataForSyncLeagues = "";
    // currenc user score in curent event
    private static int userScore = 0;
    // user rank in current event
    private static int userRank = 0;
    // hashmap of leaderboard with uid -> score
    private static HashMap<String, Integer> leaderboardHashMap;
    /**
     * Set only by the response handlers. userRank, by contrast, comes only from the file.
     */
    private static int userNewRank;
    /**
     * A value of 2 selects the leagues server and payload, and any other value selects the events
     * server.
     */
    private static int tournamentVariant = 0;
    private static int eventEndTimestamp;
    private static int eventExpireTimestamp;
    /**
     * Compared with each league entry's ua timestamp to break score ties.
     */
    private static int lastScoreUpdate;
    // has user received the reward for the event
    private static boolean isEventRewardClaimed = false;
    // is user put in leaderboard in the event
    private static boolean isUserPutInLeaderboard = false;
    // pointer to comunicate with eventController
    public static Controller eventController = null;
    // has user has claimed the all chest
    private static boolean isAllChestClaimed = false;
    // is this treasure hunt event
    private static boolean treasureHuntEvent = false;
    // user score for the current group score for treasure hunt
    private static int userGroupScore = 0;
    // group target score for current group in treasure hunt
    private static int currentGroupTarget = 0;
    // next event start time 
    private static int nextEventStartTime;
    // next event duration
    private static int nextEventDuration;

    public static String getDataForSync() {
        return dataForSync;
    }

    public static String getDataForSyncLeagues() {
        return dataForSyncLeagues;
    }

    public static int getUserScore() {
        return userScore;
    }

    public static int getUserNewRank() {
        return userNewRank;
    }

    public static int getUserRank() {
        return userRank;
    }

    public static boolean isUserPutInLeaderboard() {
        return isUserPutInLeaderboard;
    }

    public static int getEventEndTimestamp() {
        return eventEndTimestamp;
    }

    public static int getEventExpireTimestamp() {
        return eventExpireTimestamp;
    }

    public static boolean isEventRewardClaimed() {
        return isEventRewardClaimed;
    }

    public static boolean isAllChestClaimed() {
        return isAllChestClaimed;
    }

    public static boolean getTreasureHuntEvent() {
        return treasureHuntEvent;
    }

    public static int getCurrentGroupTarget() {
        return currentGroupTarget;
    }

    public static int getUserGroupScore() {
        return userGroupScore;
    }

    public static HashMap<String, Integer> getLeaderboardHashMap() {
        return leaderboardHashMap;
    }

    public static int getNextEventStartTime() {
        return nextEventStartTime;
    }

    public static int getNextEventDuration() {
        return nextEventDuration;
    }

    //reads the event related data from file and updates the variables   
    public static boolean load() {
        // Any failure returns false: a missing file, bad JSON, a wrong value type, or a JSON null
        // under a key checked with has(). Fields assigned before the failing key keep their new
        // values.
        try {
            String data = GameSpecific.loadFromLocalStorage("events_leaderboard.json");
            JSONObject fileInfo = new JSONObject(data);
            // Absent keys leave the previous in-memory value as it was, so a reload never resets a
            // field.
            if (fileInfo.has("dataForSync")) {
                dataForSync = fileInfo.getString("dataForSync");
            }
            if (fileInfo.has("dataForSyncLeagues")) {
                dataForSyncLeagues = fileInfo.getString("dataForSyncLeagues");
            }
            if (fileInfo.has("userRank")) {
                userRank = fileInfo.getInt("userRank");
            }
            if (fileInfo.has("score")) {
                userScore = fileInfo.getInt("score");
            }
            // The file key is spelled with a capital S, unlike the field.
            if (fileInfo.has("eventEndTimeStamp")) {
                eventEndTimestamp = fileInfo.getInt("eventEndTimeStamp");
            }
           
            if (fileInfo.has("eventExpireTimestamp")) {
                eventExpireTimestamp = fileInfo.getInt("eventExpireTimestamp");
            }
            if (fileInfo.has("eventRewardClaimed")) {
                isEventRewardClaimed = fileInfo.getBoolean("eventRewardClaimed");
            }
            if (fileInfo.has("userPutInLeaderBoard")) {
                isUserPutInLeaderboard = fileInfo.getBoolean("userPutInLeaderBoard");
            }
            if (fileInfo.has("tournamentVariant")) {
                tournamentVariant = fileInfo.getInt("tournamentVariant");
            }
            if (fileInfo.has("lastScoreUpdate")) {
                lastScoreUpdate = fileInfo.getInt("lastScoreUpdate");
                // The next-event times are read only when lastScoreUpdate is present in the file.
                if((fileInfo.has("nextEventStartTime"))){
                      nextEventStartTime = fileInfo.getInt("nextEventStartTime");
                }
                if(fileInfo.has("nextEventDuration")){
                       nextEventDuration = fileInfo.getInt("nextEventDuration");
                }
            }
            // isNull is true both for absent keys and for explicit JSON nulls, so these four
            // fields skip both cases instead of failing the load.
            if (!fileInfo.isNull("treasureHuntEvent")) {
                treasureHuntEvent = fileInfo.getBoolean("treasureHuntEvent");
            }
            if (!fileInfo.isNull("currentGroupScore")) {
                userGroupScore = fileInfo.getInt("currentGroupScore");
            }
            if (!fileInfo.isNull("currentGroupTarget")) {
                currentGroupTarget = fileInfo.getInt("currentGroupTarget");
            }

            if (!fileInfo.isNull("isAllChestClaimed")) {
                isAllChestClaimed = fileInfo.getBoolean("isAllChestClaimed");
            }
        } catch (Exception ex) {
            String err = "No data for event yet, " +ex.getMessage();
            return false;
        }
        return true;
    }  

    // initiates the refresh leaderboard  request to comunicate with server 
    public static void refreshLeaderboard() {
        String uri;
        var path = "/rest";
        var data = "";
        var refreshEndPoint = "refreshLeaderBoard";
        var serverSubPath = "events";
        HashMap<String, String> reqMap = new HashMap();
        // Reloads every time so that the variant and body reflect current storage. If loading
        // fails, nothing is sent.
        boolean dataLoaded = load();
        if (!dataLoaded) {
            Log.e("WordPlanet", "event notif log: unable to load file");
            return;
        }
        // Leagues change the host path, the action (refresh) and the sub-path (leagues). Otherwise
        // the events/refreshLeaderBoard defaults stay.
        if (tournamentVariant == 2) { //leagues
            data = getDataForSyncLeagues();

            if (Util.isStaging()) {

                uri = "https://staging.game-backend.example/login" + path;
            } else {
                uri = "https://prod.game-backend.example/login" + path;
            }
            refreshEndPoint = "refresh";
            serverSubPath = "leagues";
        } else {
            data = getDataForSync();
            if (Util.isStaging()) {
                uri = "https://staging.game-backend.example/planet" + path;
            } else {
                uri = "https://prod.game-backend.example/planet" + path;
            }

        }
        try {
            // The stored sync string is parsed and embedded, for example
            // {"c":"leagues","a":"refresh","d":{...}}. If it is not JSON object text, the
            // constructor throws and no request is made.
            JSONObject obj = new JSONObject();
            obj.put("c", serverSubPath);
            obj.put("a", refreshEndPoint);
            obj.put("d", new JSONObject(data));
            // The request map carries a single entry, "data", holding the serialized body.
            reqMap.put("data", obj.toString());
        } catch (Exception ex) {
            Log.e("WordPlanet", "event notif log: json exception" + ex.getMessage());
            return;
        }
        Log.e("WordPlanet", "event notif log: request sent: " + reqMap.get("data"));
        // Each refresh replaces the public static controller with a new one for the chosen host.
        eventController = new Controller(uri);
        eventController.sendHttpRequest(serverSubPath, refreshEndPoint, reqMap);
        return;
    }

    //parses the server response to fetch all the leaderboard details and update variables
    public static void respHandler(String url, JSONObject data, Boolean status) {
        // On a false status only a log line is written, and the previous rank and map stay.
        if (status) {
            int above = 0, below = 0; // above are the number of entries who have scored more than the user and below is the number of entries who have scored less than the user
            HashMap<String, Integer> leaderboard = new HashMap();
            try {
                // lb is read as a string and parsed again as an array.
                JSONArray lbObj = new JSONArray(data.getString("lb"));
                for (int i = 0; i < lbObj.length(); i++) {
                    JSONObject item = lbObj.getJSONObject(i);
                    int score = item.getInt("Score");
                    // A repeated member keeps its last score in the map, but every entry is still
                    // counted toward the rank.
                    leaderboard.put(item.getString("Member"), score);
                    // An entry whose score ties the user's counts neither above nor below.
                    if (userScore > score) {
                        below++;
                    } else if (userScore < score) {
                        above++;
                    } else {
                        // check timestamps, as db says that score is same, so we rely on timestamp to resolve the conflict
                        // TODO need to handle this case
                    }
                }
            } catch (Exception ex) {
                Log.e("WordPlanet", "event notif log: exception while parsing the response from server");
                ex.printStackTrace();
                // Nothing is updated on a parse error, not even the entries already read, because
                // the map and rank are assigned only after the loop.
                return;
            }
            // The rank is one plus the number of entries strictly ahead. For example, scores 50,
            // 30 and 30 with userScore 30 give above 1, below 0 and rank 2.
            int newRank = above + 1;
            leaderboardHashMap = leaderboard;
            Log.e("WordPlanet", "event notif log: the new rank after sync is: " + newRank + ", old rank is:" + userRank + ", above:" + above + ", below:" + below);
            userNewRank = newRank;
        } else {
            Log.e("WordPlanet", "event notif log: request failure");
        }
    }

    //parses the server response to fetch all the leaderboard details and update variables
    //this is a different method to handle league responses
    public static void respHandlerLeagues(String url, JSONObject data, Boolean status) {
       // Same flow as respHandler, but it reads the keys sc, ua and uid, breaks ties by timestamp
       // and also totals the group score.
       if (status) {
            int above = 0, below = 0; // above are the number of entries who have scored more than the user and below is the number of entries who have scored less than the user
            int currentGroupScore = 0;
            HashMap<String, Integer> leaderboard = new HashMap();
            try {
               
                JSONArray lbObj = new JSONArray(data.getString("lb"));
                for (int i = 0; i < lbObj.length(); i++) {
                    JSONObject item = lbObj.getJSONObject(i);
                    int score = item.getInt("sc");
                    // A missing ua makes getInt throw, which aborts the whole response.
                    int timeStamp = item.getInt("ua");
                    String userUid = item.getString("uid");
                    leaderboard.put(userUid,score); 
                    if (userScore > score) {
                        below++;
                        String str = "event notif log: "+userUid+", score "+score+", below";
                       
                    } else if (userScore < score) {
                        above++;
                        String str = "event notif log: "+userUid+", score "+score+", above";
                       
                    } else if(lastScoreUpdate < timeStamp){
                        below++;
                        String str = "event notif log: "+userUid+", score "+score+", same";
                        
                    }else if(lastScoreUpdate > timeStamp){
                        above++;
                        String str = "event notif log: "+userUid+", score "+score+", same";
                       
                    }else{
                       String str = "event notif log: "+userUid+", score "+score+", same";
                      
                    }
                     // Every entry's score is added, whatever its position relative to the user.
                     currentGroupScore += score;
                }
               
            } catch (Exception ex) {
                Log.e("WordPlanet", "event notif log: exception while parsing the response from server");
                ex.printStackTrace();
                return;
            }
        
            // The user's score is added on top of the entries. For example, take entries (40, ua
            // 50), (30, ua 120) and (20) with userScore 30 and lastScoreUpdate 100. This gives
            // above 1, below 2, rank 2 and a group score of 120.
            currentGroupScore = currentGroupScore+userScore;
            int newRank = above + 1;
            leaderboardHashMap = leaderboard;
            // Overwrites the value load read from the currentGroupScore key.
            userGroupScore = currentGroupScore;
            Log.e("WordPlanet", "event notif log: the new rank after sync is: " + newRank + ", old rank is:" + userRank + ", above:" + above + ", below:" + below);

            userNewRank = newRank;
        } else {
            Log.e("WordPlanet", "event notif log: request failure");
        }
    }
}

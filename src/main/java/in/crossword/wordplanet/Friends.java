/*
 * Keeps one shared set of friend lists (Facebook playing and invitable friends, plus psFriends
 * from the game backend) and writes it as JSON to the Cocos2dx local storage entry
 * "planet_friends.json". get() creates and loads the instance. updatePlayingFriends stores the
 * playing list and asks FacebookWrapper for invitable friends. updateInvitableFriends stores that
 * list and stamps lastUpdate. respHandler stores a sync reply and stamps lastPsUpdate;
 * attemptUpdate and attemptPsFriendsUpdate read these stamps to limit refetches. Pictures are
 * requested as name.jpg, the names getRandomInvitable decodes.
 */
package in.crossword.wordplanet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friends {
	//region Class Variables
	// region Singleton Functionality
	private static Friends friends = null;
	/**
	 * Set by setContext and handed to Track and Game in updateInvitableFriends; Game.get throws
	 * while its own context is unset.
	 */
	private static Context context;

	public static Controller friendsController;
	//endregion

	private JSONArray invitableFriends;
	private JSONArray playingFriends;
	private JSONArray psFriends;
	/**
	 * Written only by load, reset and updateInvitableFriends, so a fetch that stops after the
	 * playing list leaves the daily gate in attemptUpdate open.
	 */
	private long lastUpdate;
	private long lastPsUpdate;
	private int lastReqTo;
	private int lastInviteTo;
	private JSONObject sentAtMap;

	//endregion

	private Friends(){
		invitableFriends = new JSONArray();
		playingFriends = new JSONArray();
		psFriends = new JSONArray();
		lastUpdate = 0;
		lastPsUpdate = 0;
		lastReqTo = 0;
		lastInviteTo = 0;
		sentAtMap = new JSONObject();
	}

	public static Friends get(){
		if (friends == null){
			friends = new Friends();
			friends.load();
		}

		return friends;
	}

	public static void setContext(Context c){
		context = c;
	}

	//region Load/Save Functionality

	private boolean load(){
		try {
			String data = Cocos2dxLocalStorage.getItem("planet_friends.json");

			// Any unreadable data or missing key falls into the catch, which saves current state.
			// Example: stored JSON lacking psFriends loads the earlier fields, then writes them
			// back with an empty psFriends and lastPsUpdate 0.
			JSONObject tmpObj = new JSONObject(data);
			playingFriends = tmpObj.getJSONArray("playingFriends");
			invitableFriends = tmpObj.getJSONArray("invitableFriends");
			lastUpdate = tmpObj.getLong("lastUpdate");
			lastReqTo = tmpObj.getInt("lastReqTo");
			lastInviteTo = tmpObj.getInt("lastInviteTo");
			sentAtMap = tmpObj.getJSONObject("sentAtMap");
			psFriends = tmpObj.getJSONArray("psFriends");
			lastPsUpdate = tmpObj.getLong("lastPsUpdate");
			return true;
		}catch (Exception x){
			// Not saved yet.
			friends.save();
			Log.i("WordPlanet", "Exception when reading friends data.");
			return false;
		}
	}

	/**
	 * Reads through the static friends reference, which get() fills with the one instance the
	 * private constructor allows. Returns false after logging if JSON building fails.
	 */
	public boolean save(){
	 	JSONObject tmpObj = new JSONObject();
		try {
			tmpObj.put("playingFriends", friends.playingFriends);
			tmpObj.put("invitableFriends", friends.invitableFriends);
			tmpObj.put("psFriends", friends.psFriends);
			tmpObj.put("lastUpdate", friends.lastUpdate);
			tmpObj.put("lastPsUpdate", friends.lastPsUpdate);
			tmpObj.put("lastReqTo", friends.lastReqTo);
			tmpObj.put("lastInviteTo", friends.lastInviteTo);
			tmpObj.put("sentAtMap", friends.sentAtMap);
			Cocos2dxLocalStorage.setItem("planet_friends.json", tmpObj.toString());
		} catch (Exception x){
			Crashlytics.logException(x);
			return false;
		}
		return true;
	}

	/**
	 * Example: with lastUpdate 0 (never fetched), the difference equals the current timestamp and
	 * passes the 86400 check. The ps-friends check runs either way under its own stamp.
	 */
	public static void attemptUpdate() {
		if (friends == null) {
			try {
				friends = Friends.get();
			} catch (Exception f) {
				Crashlytics.logException(f);
				return;
			}
		}

		Log.i("WordPlanet", "DEBUG:: Friends.java attemptUpdate Attempting friend list update");
		
		if(Util.getCurrentTimestamp()-friends.lastUpdate >  86400) {
			FacebookWrapper.getPlayingFriends();
		}else{
			Log.i("WordPlanet", "DEBUG:: Unable to fetch friends right now " + friends.lastUpdate);
		}
		attemptPsFriendsUpdate();

	}

	public static void attemptPsFriendsUpdate(){
		if (friends == null) {
			try {
				friends = Friends.get();
			} catch (Exception f) {
				Crashlytics.logException(f);
				return;
			}
		}

		Log.i("WordPlanet", "DEBUG:: Friends.java attemptPsFriendsUpdate Attempting PS friends update");

		if(Util.getCurrentTimestamp()-friends.lastPsUpdate >  86400) {
			Friends.syncPsFriends();
		}else{
			Log.i("WordPlanet", "DEBUG:: Unable to fetch friends right now ");
		}
	}

	/**
	 * Clears memory only: storage keeps the old data until the next save, and a load, as in
	 * updatePlayingFriends, brings it back. Needs get() to have created the instance.
	 */
	public static void reset(){
		Log.d("WordPlanet", "DEBUG:: reset friends called");
		friends.invitableFriends = new JSONArray();
		friends.playingFriends = new JSONArray();
		friends.psFriends = new JSONArray();
		friends.lastUpdate = 0;
		friends.lastPsUpdate = 0;
		friends.lastReqTo = 0;
		friends.lastInviteTo = 0;
		friends.sentAtMap = new JSONObject();

	}

	public static void updatePlayingFriends(JSONObject rsp){
		try {

			if (friends == null) {
				try {
					friends = Friends.get();
				} catch (Exception f) {
					Crashlytics.logException(f);
					return;
				}
			}

			// Re-reading storage replaces unsaved in-memory changes before playingFriends is
			// overwritten and saved.
			friends.load();
			friends.playingFriends = rsp.getJSONArray("data");
			friends.save();
			// lastUpdate is not stamped here; that waits for updateInvitableFriends.
			FacebookWrapper.getInvitableFriends();
		}catch (Exception e){
			Crashlytics.logException(e);
		}
	}

	public static void updateInvitableFriends(JSONObject rsp){
		try{
			if (friends == null)
				friends = Friends.get();

			if(friends == null)
				return;

			friends.load();
			friends.invitableFriends = rsp.getJSONArray("data");
			Log.i("WordPlanet", "Invitable friends:" + friends.invitableFriends.length());


			friends.lastUpdate = Util.getCurrentTimestamp();

			friends.save();
			Log.i("WordPlanet", "DEBUG:: Friends fetched:" + friends.invitableFriends.length() + ";" + friends.playingFriends.length());
			Flags f = Flags.get();
			f.setFriendsFetched(true);
			f.save("friends");

			Track.setContext(context);
			Game.setContext(context);
		}catch (Exception e){
			Crashlytics.logException(e);
		}
	}

	/**
	 * Returns -2 when not loaded and -3 when the invitable list is empty. Otherwise returns a draw
	 * from Util.getRandomIntInRange(0,10), with draws at or above the list length reset to 0.
	 */
	public static int getRandomInvitableIndex(){
		int len;

		if(friends== null)
			return -2;

		len = friends.invitableFriends.length();

		if(len == 0) return -3;

		int ans = Util.getRandomIntInRange(0,10);

		if(ans >= len) {
			ans = 0;
		}

		return ans;
	}

	/**
	 * Fills names and bitmap for numFriendsReq friends, decoding each from
	 * Util.getFilesDirPath()/name.jpg. Returns the last index used, the index function's -2 or -3,
	 * -4 when a picture won't decode, or -1 on any exception, such as arrays shorter than
	 * numFriendsReq; slots filled before a failure stay filled.
	 */
	public static int getRandomInvitable(Bitmap[] bitmap, String[] names, int numFriendsReq){
		int ansInd = getRandomInvitableIndex();
		int len = 0;

		if(ansInd == -1 || ansInd == -2 || ansInd == -3)
		return ansInd;

		len = friends.invitableFriends.length();
		try{
			for (int i=0; i< numFriendsReq; i++){
				// Adds i to the previous index, not the start: from 3 with numFriendsReq 3 the
				// indices are 3, 4 and 6; with len 5, 6 then becomes 0.
				ansInd = (ansInd+i)%10;
				// Wrap back to the first friend when the index runs past the list
				if (ansInd >= len) {
					ansInd = 0;
				}

				names[i] = ((friends.invitableFriends.getJSONObject(ansInd)).getString("name"));

				bitmap[i] = BitmapFactory.decodeFile(Util.getFilesDirPath() + "/" + names[i] + ".jpg");
				if(bitmap[i] == null){
					return -4;
				}
			}
		} catch (Exception x){
			Crashlytics.logException(x);
			return -1;
		}

		return ansInd;
	}

	//region PS friends functions
	public static void syncPsFriends(){
		Log.i("WordPlanet", "Attempting to sync ps friends");
			try {
				User.get();
			}catch (Exception e){
				Crashlytics.logException(e);
			}
		HashMap<String, String> params = User.getBaseMap();
		if(params.get("fbAccessToken").equals("") || params.get("refId").equals("") || params.get("fbid").equals(""))
		{
			Log.i("WordPlanet", "Not yet ready to fetch ps friends");
			return;
		}
		try {
			// Body is {"c":"friends","a":"sync","d":{base map}}, passed as the "data" entry of the
			// request map.
			JSONObject data = new JSONObject();
			data.put("c", "friends");
			data.put("a", "sync");
			data.put("d", new JSONObject(params));
			HashMap<String, String> reqMap = new HashMap<String, String>();
			reqMap.put("data", data.toString());
			// The reply reaches respHandler through Controller.
			friendsController = new Controller("https://" + (Util.isStaging() ? "staging" : "prod") + ".game-backend.example/planet/rest");
			friendsController.sendHttpRequest("friends", "sync", reqMap);
		} catch (Exception x) {
			Crashlytics.logException(x);
		}
	}

	/**
	 * A failed or unparsable sync reply leaves psFriends and lastPsUpdate unchanged, so the next
	 * attemptPsFriendsUpdate retries. Needs the instance to exist.
	 */
	public static void respHandler(String type, JSONObject rsp, boolean success){
		if (type.equals("sync")){
			if(!success) {
				return;
			}

			try {
				// psfriends holds JSON as a string, so it is parsed again to reach the Friends
				// array.
				String respS = rsp.getString("psfriends");
				JSONObject respJ = new JSONObject(respS);
				friends.psFriends = respJ.getJSONArray("Friends");
				friends.lastPsUpdate = Util.getCurrentTimestamp();
				friends.save();
			} catch (Exception x) {
				Crashlytics.logException(x);
			}
		}
	}

	/**
	 * k must not exceed the invitable count, or getJSONObject throws. file_names accumulates, so
	 * for k=2 the one download call receives "url0,name0.jpg;url1,name1.jpg;".
	 */
	public static void downloadTopKInvitableFriends(int k) throws JSONException {
		Log.d("WordPlanet", "starting download top k friends");
		String file_names= "";
		for(int i=0; i<k; i++){
			JSONObject jobj = friends.invitableFriends.getJSONObject(i);
			file_names += jobj.getJSONObject("picture").getJSONObject("data").getString("url") +","+jobj.getString("name")+ ".jpg;";
		}
		Util.downloadFile("invitable_friends",file_names,"","","");

		Log.d("WordPlanet", "downloading invitable friends " + file_names);


	}

	/**
	 * Builds the Graph API picture URL for a user id, asking for a 200 by 200 image.
	 */
	public String getFbPicUrl(String user_id){
		return "https://graph.facebook.com/"+user_id+"/picture?type=normal&width=200&height=200";
	}

	//endregion

}

/*
 * Holds game progress and settings (cash, logins, puzzle progress, notification variants and caps,
 * daily-bonus and spin state) read from the Cocos2dx local storage entry "planet.json" and exposed
 * through getters. get() requires setContext to have run, creates the single instance on first use
 * and reloads it from storage on every call. getInstance returns the cached instance without
 * reloading and falls back to get() only when none exists. load fills required keys first and then
 * optional keys, each guarded by has().
 */
package in.crossword.wordplanet;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class Game {
	// region Singleton Functionality
	private static Game game = null;

	/**
	 * Set by setContext, here and from Friends.updateInvitableFriends; get() refuses to run while
	 * it is null.
	 */
	private static Context context;
	//endregion

	public static boolean isFirstLaunch;

	private int cash = 0;
	private int lastLogin = 0;
	private int consecutiveLogins = 0;

	private boolean showAds = false;

	private String curCountry = "";
	private String curLevel = "";
	private int puzCompleted = 0;
	private int puzzleCount = 0;
	private boolean isPayer = false;
	private String ansWord = "";
	private int localLastSync = 0;
	private int appOpenVersion = 0;
	private int lapserNotifsVariant = 0;
	private int showDailyPuzzleNotifs = 0;
	private int showDailyPuzzleExpiryNotifs = 0;
	private boolean showSpinnerNotifs = false;
	private int dailyBonusCalendarVariant = 0;
	private int puzLeftInCountry = 0;
	private int puzzleScreenLayoutVariant = 0;
	private int showAmysQuestNotifs = 0;
	private int showDebugOptions = 0;
	private boolean bonusJarFull = false;
	/**
	 * Static, so load writes it through the instance reference but the value belongs to the class,
	 * and the static getter reads it without a Game.
	 */
	private static String lastNotifTimestamp = "";
	private String notifsPriority = "";
	private int imageNotifsVariant = 0;
	private int eventsVariant = 0;
	/**
	 * These defaults survive when load finds no key: caps of 3 and 5, and -1 for the daily claim
	 * time, reward day and spin count below.
	 */
	private int allNotificationCap = 3;
	private int eventNotificationCap = 5;
	private boolean shouldShowDailyBonusCalendarNotif = false;
	private int nextDailyClaimTimestamp = -1;
	private int nextDailyRewardDay = -1;
	private int numSpinsAvailable = -1;
	private String gameEnv = "";
	private boolean isCmpVariantAndCmpNeeded = false;

	private Game(){}

	/**
	 * Reloads from storage on each call, so values reflect the last stored JSON rather than any
	 * in-memory state.
	 */
	public static Game get() throws Exception {
		if (Game.context != null)
			;
		else
			throw new Exception("Game context must be initialized before asking for game object.");

		if (game == null) {
			game = new Game();
		}

		game.load();
		return game;
	}

	/**
	 * Only the first call pays for the context check and load; later calls return the same object
	 * untouched.
	 */
	public static Game getInstance() throws Exception {
		if(game != null)
			return game;
		else
			return Game.get();
	}

	public static void setContext(Context c){
		context = c;
	}


	public static boolean isContextSet(){
		if(context!= null)
			return true;
		else
			return false;
	}

	//region Load functionality

	private boolean load(){
		try {
			String data = Cocos2dxLocalStorage.getItem("planet.json");

			// No stored entry is treated as first launch; fields keep their defaults, and nothing
			// here sets isFirstLaunch back to false.
			if(data == null)
			{
				Game.isFirstLaunch = true;
				return false;
			}

			// Keys up to lapserNotifsVariant are required: a missing one throws into the catch,
			// leaving fields read before it updated. Example: without isPayer, cash through
			// puzzleCount load and later fields keep earlier values.
			JSONObject tmpObj = new JSONObject(data);
			game.cash = tmpObj.getInt("cash");
			game.lastLogin = tmpObj.getInt("lastLogin");
			game.consecutiveLogins = tmpObj.getInt("consecutiveLogins");
			game.showAds = tmpObj.getBoolean("showAds");
			game.curCountry = tmpObj.getString("curCountry");
			// optString yields an empty string instead of throwing when curLevel is absent.
			game.curLevel = tmpObj.optString("curLevel");
			game.puzCompleted = tmpObj.getInt("puzCompleted");
			game.puzzleCount = tmpObj.getInt("puzzleCount");
			game.isPayer = tmpObj.getBoolean("isPayer");
			game.ansWord = tmpObj.getString("ansWord");
			game.localLastSync = tmpObj.getInt("localLastSync");
			game.appOpenVersion = tmpObj.getInt("appOpenVersion");
			game.lapserNotifsVariant = tmpObj.getInt("lapserNotifsVariant");
			// From here each key is guarded by has(), so stored data lacking it keeps the field's
			// current value.
			if( tmpObj.has("showDailyPuzzleNotifs")){
				game.showDailyPuzzleNotifs = tmpObj.getInt("showDailyPuzzleNotifs");
			}

			if(tmpObj.has("showDailyPuzzleExpiryNotifs")){
				game.showDailyPuzzleExpiryNotifs = tmpObj.getInt("showDailyPuzzleExpiryNotifs");
			}

			if(tmpObj.has("showSpinnerNotifs")){
				game.showSpinnerNotifs = tmpObj.getBoolean("showSpinnerNotifs");
			}
			if(tmpObj.has("puzLeftInCountry")){
				game.puzLeftInCountry = tmpObj.getInt("puzLeftInCountry");
			}

			if(tmpObj.has("puzzleScreenLayoutVariant")){
				game.puzzleScreenLayoutVariant = tmpObj.getInt("puzzleScreenLayoutVariant");
			}
			if(tmpObj.has("showAmysQuestNotifs")){
				game.showAmysQuestNotifs = tmpObj.getInt("showAmysQuestNotifs");
			}
			if(tmpObj.has("showDebugOptions")){
				game.showDebugOptions = tmpObj.getInt("showDebugOptions");
			}
			if(tmpObj.has("bonusJarFull")){
				game.bonusJarFull = tmpObj.getBoolean("bonusJarFull");
			}

			if(tmpObj.has("lastNotifTimestamp")){
				game.lastNotifTimestamp = tmpObj.getString("lastNotifTimestamp");
			}

			if(tmpObj.has("notifsPriority")){
				game.notifsPriority = tmpObj.getString("notifsPriority");
			}

			if(tmpObj.has("dailyBonusCalendarVariant")){
				game.dailyBonusCalendarVariant = tmpObj.getInt("dailyBonusCalendarVariant");
			}

			if(tmpObj.has("numSpinsAvailable")){
				game.numSpinsAvailable = tmpObj.getInt("numSpinsAvailable");
			}
			if(tmpObj.has("shouldShowDailyBonusCalendarNotif")){
				game.shouldShowDailyBonusCalendarNotif = tmpObj.getBoolean("shouldShowDailyBonusCalendarNotif");
			}
			if(tmpObj.has("nextDailyClaimTimestamp")){
				game.nextDailyClaimTimestamp = tmpObj.getInt("nextDailyClaimTimestamp");
			}

			if(tmpObj.has("nextDailyRewardDay")){
				game.nextDailyRewardDay= tmpObj.getInt("nextDailyRewardDay");
			}

			if(tmpObj.has("imageNotifsVariant"))
				game.imageNotifsVariant = tmpObj.getInt("imageNotifsVariant");

			if(tmpObj.has("eventsVariant"))
				game.eventsVariant = tmpObj.getInt("eventsVariant");

			if(tmpObj.has("allNotificationCap"))
				game.allNotificationCap = tmpObj.getInt("allNotificationCap");

			if(tmpObj.has("eventNotificationCap"))
				game.eventNotificationCap = tmpObj.getInt("eventNotificationCap");

			if(tmpObj.has("gameEnv"))
				game.gameEnv = tmpObj.getString("gameEnv");

			if(tmpObj.has("isCmpVariantAndCmpNeeded"))
				game.isCmpVariantAndCmpNeeded = tmpObj.getBoolean("isCmpVariantAndCmpNeeded");

		}catch (Exception x){
			// Not saved yet.
			Crashlytics.logException(x);
			Log.i("WordPlanet", "No data for game yet.");
			return false;
		}

		return true;
	}
	//endregion

	public int getCash() { return cash;	}

	public int getLastLogin() { return lastLogin; }

	public int getConsecutiveLogins() { return consecutiveLogins;	}

	public boolean getShowAds() { return showAds; }

	public String getCurCountry() { return curCountry; }

	public String getCurLevel() { return curLevel; }

	public int getPuzCompleted(){ return puzCompleted; }

	public int getTotalPuzzles(){ return puzzleCount; }

	public boolean getIsPayer(){ return isPayer; }

	public String getAnsWord() { return ansWord; }

	public int getLocalLastSync() { return localLastSync; }

	public int getAppOpenVersion() { return appOpenVersion; }

	public int getLapserNotifsVariant() { return lapserNotifsVariant; }

	public int getShowDailyPuzzleNotifs() { return showDailyPuzzleNotifs; }

	public int getShowDailyPuzzleExpiryNotifs() { return showDailyPuzzleExpiryNotifs; }

	public boolean getShowSpinnerNotifs() { return showSpinnerNotifs; }

	public int getPuzLeftInCountry() { return puzLeftInCountry; }
	
	public int getPuzzleScreenLayoutVariant() { return puzzleScreenLayoutVariant; }
	
	public int getShowAmysQuestNotifs() { return showAmysQuestNotifs; }

	public int getShowDebugOptions() { return showDebugOptions; }

	public boolean isBonusJarFull() { return this.bonusJarFull; }

	public static String getLastNotifTimestamp() {
		return lastNotifTimestamp;
	}

	public String getNotifsPriority() { return this.notifsPriority; }

	public int getImageNotifsVariant() { return this.imageNotifsVariant; }

	public int getEventsVariant() { return this.eventsVariant; }

	public int getAllNotificationCap() { return this.allNotificationCap; }

	public int getEventNotificationCap() { return this.eventNotificationCap; }

	public boolean shouldShowDailyBonusCalendarNotif() {
		return shouldShowDailyBonusCalendarNotif;
	}

	public int getNextDailyRewardDay() {
		return nextDailyRewardDay;
	}

	/**
	 * Returns nextDailyClaimTimestamp, -1 until a stored value is loaded.
	 */
	public int getNextdailyClaimTime() { return nextDailyClaimTimestamp;}

	public int getNumSpinsAvailable(){
		return numSpinsAvailable;
	}

	public int getDailyBonusCalendarVariant(){
		return dailyBonusCalendarVariant;
	}

	public String getGameEnv() { return gameEnv; }

	public boolean getIsCmpVariantAndCmpNeeded() { return isCmpVariantAndCmpNeeded; }
}

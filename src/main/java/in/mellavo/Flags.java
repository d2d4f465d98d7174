package in.mellavo;

import android.content.Context;
import android.util.Log;

import in.mellavo.common.Analytics;
import in.mellavo.common.Track;

import org.json.JSONObject;

public class Flags {

	/**
	 * Shared by every caller of get(), so setContext must run before the first get().
	 */
	private static Context context;
	private static Flags flags;

	/**
	 * Only held in memory: load and save never touch it, so it survives reloads within the
	 * process.
	 */
	private int showScreen;
	private String showScreenQuestId;
	private long lastWrite;
	private long lastProcessing;
	private String wInfo;
	
	private long lastDailyNotif;
	private long lastSenderNotif;
	
	private String tryReferrer;
	private int lastCpuUsage;
	private int morningNotifInd;
	private int eveningNotifInd;
	
	private boolean friendsFetched;
	
	/**
	 * Defaults stand until a stored file is read; showScreen starts at -1.
	 */
	private Flags() {
		this.showScreen = -1;
		lastWrite = 0;
		lastProcessing = 0;
		lastDailyNotif = 0;
		lastSenderNotif = 0;
		tryReferrer = "";
		showScreenQuestId = "";
		lastCpuUsage = 0;
		wInfo = null;
		friendsFetched = false;
		morningNotifInd = 0;
		eveningNotifInd = 0;
	}

	/**
	 * Builds the single instance on first use, then reloads it from storage on every call, so any
	 * unsaved change to a stored field is overwritten by the file's value.
	 */
	public static Flags get() throws Exception {
		if (context == null) {
			throw new Exception("Flags context must be initialized before asking for flags object.");
		}
		if (flags == null) {
			flags = new Flags();
		}

		flags.load();
		return flags;
	}
	
	public static void setContext(Context context) {
		Flags.context = context;
	}
		
	public int getEveningNotifInd() {
		return eveningNotifInd;
	}

	public long getLastDailyNotif() {
		return lastDailyNotif;
	}

	public long getLastSenderNotif() {
		return lastSenderNotif;
	}

	public int getMorningNotifInd() {
		return morningNotifInd;
	}

	public int getShowScreen() {
		return showScreen;
	}

	public String getShowScreenQuestId() {
		return showScreenQuestId;
	}


	/**
	 * Fields are assigned one key at a time, so if a key is missing the earlier fields keep their
	 * new values and the rest keep their old ones; any failure, including no file yet, returns
	 * false.
	 */
	public boolean load() {
		String configData = "";
		try {
			configData = GameSpecific.loadFromLocalStorage("planet_native_flags.json");
			JSONObject ob = new JSONObject(configData);
			lastDailyNotif = ob.getLong("lastDailyNotif");
			lastSenderNotif = ob.getLong("lastSenderNotif");
			lastProcessing = ob.getLong("lastProcessing");
			lastWrite = ob.getLong("lastWrite");
			tryReferrer = ob.getString("tryReferrer");			
			lastCpuUsage = ob.getInt("lastCpuUsage");
			morningNotifInd = ob.getInt("morningNotifInd");
			eveningNotifInd = ob.getInt("eveningNotifInd");
			wInfo = ob.getString("wInfo");
			String msg = "Last daily notif loaded as:" + lastDailyNotif;			
			return true;
		}
		catch (Exception nofile) {
			Log.e("WordPlanet", "No data for flags yet." + configData);
			return false;
		}
	}
	
	/**
	 * The wInfo argument, not the field, is what gets written, and the field is left as it was;
	 * lastWrite is set to the current time on each save.
	 */
	public boolean save(String wInfo) {
		JSONObject ob = new JSONObject();
		try {
			ob.put("lastDailyNotif", getLastDailyNotif());
			ob.put("lastSenderNotif", getLastSenderNotif());
			ob.put("lastProcessing", lastProcessing);
			ob.put("tryReferrer", tryReferrer);
			ob.put("lastCpuUsage", lastCpuUsage);
			ob.put("morningNotifInd", morningNotifInd);
			ob.put("eveningNotifInd", eveningNotifInd);
			ob.put("wInfo", wInfo);
			lastWrite = Util.getCurrentTimestampMs();
			ob.put("lastWrite", lastWrite);
			// The counter is tracked before the write, so it is recorded even if the write then
			// fails.
			Track.trackCounter("debug", "nf", "write", wInfo, "", "", "", "", "");
			GameSpecific.saveToLocalStorage("planet_native_flags.json", ob.toString());			
			String msg = "Saved flags as:" + ob.toString() + "; by: " + wInfo;
			return true;
		} catch (Exception e) {
			Analytics.logException(e);
			return false;
		}
	}
	
	public void setEveningNotifInd(int eveningNotifInd) {
		this.eveningNotifInd = eveningNotifInd;
	}
	
	public void setFriendsFetched(boolean friendsFetched) {
		this.friendsFetched = friendsFetched;
	}
	
	public void setLastDailyNotif(long lastDailyNotif) {
		this.lastDailyNotif = lastDailyNotif;
	}
	
	public void setLastSenderNotif(long lastSenderNotif) {
		this.lastSenderNotif = lastSenderNotif;
	}
	
	public void setMorningNotifInd(int morningNotifInd) {
		this.morningNotifInd = morningNotifInd;
	}

	
	public void setShowScreen(int what) {
		String msg = "showScreen  = " + what;
		this.showScreen = what;
	}

	public void setShowScreenQuestId(String showScreenQuestId) {
		this.showScreenQuestId = showScreenQuestId;
	}
	
	public void setTryReferrer(String tryReferrer) {
		this.tryReferrer = tryReferrer;
	}


	/**
	 * Reloads first so that values another writer stored are not lost when the file is rewritten;
	 * a reading of 0.37 is stored as 37, so the value is kept as a whole-number percentage.
	 */
	public void updateCpuUsage() {
		load();
		float cpuUsage = Util.readCpuUsage();
		this.lastCpuUsage = Math.round(cpuUsage * 100);
		String msg = "Got CPU usage as:" + cpuUsage + ";" + this.lastCpuUsage;
		// The fixed label "flags" replaces whatever text was stored under wInfo.
		save("flags");
	}
	
}

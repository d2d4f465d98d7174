/*
 * Stores the daily-quest notification values that Dart reports in the private SharedPreferences
 * file "pspnQuests". setContext must run first, because until then saveNotifData drops the data
 * without saving it.
 */
package in.mellavo.pspn;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the daily-quest notification data that Dart reports, for the game's notifications.
 */
public class Quests {
    static final String PREFS = "pspnQuests";
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void saveNotifData(Integer dailyQuestUnlockTime, Boolean shouldShowDailyQuestNotif, Boolean isDailyQuestCompleted) {
        if (context == null) return;
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // Each value is written only when it is given, so a null argument leaves the earlier saved
        // value in place.
        if (dailyQuestUnlockTime != null) editor.putInt("dailyQuestUnlockTime", dailyQuestUnlockTime);
        if (shouldShowDailyQuestNotif != null) editor.putBoolean("shouldShowDailyQuestNotif", shouldShowDailyQuestNotif);
        if (isDailyQuestCompleted != null) editor.putBoolean("isDailyQuestCompleted", isDailyQuestCompleted);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }
}

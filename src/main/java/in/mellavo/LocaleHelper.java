/*
 * Switches the app's language between a fixed set of supported codes and keeps that choice across
 * launches in the default shared preferences. setActivity must run first, because it fills the
 * static activity and context that every later call relies on. A language comes either from the
 * saved preference or from the caller. If it is supported, setLocale notifies Flutter, saves it
 * and reconfigures the activity's resources. The resulting configuration context then replaces the
 * static context and is handed to many subsystems that keep their own context.
 */
package in.mellavo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import in.crossword.wordplanet.Experiment;
import in.crossword.wordplanet.Flags;
import in.crossword.wordplanet.Friends;
import in.crossword.wordplanet.Game;
import in.crossword.wordplanet.Track;
import in.crossword.wordplanet.User;
import in.crossword.wordplanet.Util;
import in.crossword.wordplanet.WTRuntime;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.PSServerTime;
import in.mellavo.common.PSUtil;
import in.mellavo.flutter.FlutterBridge;
import in.mellavo.pspn.Quests;

import java.util.Arrays;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

public class LocaleHelper {

    /**
     * Preference key that setLocale writes and setLocaleLanguage reads, so a choice made once is
     * reapplied by later setLocaleLanguage calls.
     */
    private static final String SELECTED_LANGUAGE = "selectedLanguage";
    private static final String DEFAULT_LANGUAGE = "en";
    private static final String GERMANY_LANGUAGE = "de";
    /**
     * isLanguageSupported accepts only these codes; anything else leaves the locale untouched.
     */
    private static final String[] SUPPORTED_LANGUAGE = {DEFAULT_LANGUAGE, GERMANY_LANGUAGE};

    /**
     * Starts as the activity given to setActivity and is replaced by the configuration context
     * after every successful switch, while activity keeps the original.
     */
    private static Context context;
    private static Activity activity;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
    }

    /**
     * Get user device language.
     */
    public static String getDeviceLanguage() {

        String deviceLocale;

        try {
            // Locale.setDefault in updateResources changes this value, so after switching to "de"
            // this returns "de" even if the device is set to English.
            deviceLocale = Locale.getDefault().getLanguage();
        } catch (Exception e) {
            // Falls back to an empty string and logs the exception, so callers always get a
            // non-null value.
            deviceLocale = "";
            Analytics.logException(e);
        }

        return deviceLocale;
    }

    /**
     * Check if the language is supported
     */
    private static boolean isLanguageSupported(String language) {

        if (language == null) {
            return false;
        }

        // Exact, case-sensitive match through equals, so "DE" or "en-US" is rejected while "de"
        // passes.
        if (Arrays.asList(SUPPORTED_LANGUAGE).contains(language)) {
            return true;
        } else {
            return false;
        }
    }



    /**
     * Persist the language to a preference file
     */
    private static void persist(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SELECTED_LANGUAGE, language);
        // apply writes to disk in the background, but the new value is visible to getString right
        // away.
        editor.apply();
    }

    /**
     * Api 24 handling
     */
    @TargetApi(24)
    private static Context updateResources(Activity activity, String language) {
        // Built from the language code alone, so the locale has no region.
        Locale locale = new Locale(language);
        // Changes the process-wide default locale, which affects getDeviceLanguage and any
        // locale-sensitive formatting, not only this activity.
        Locale.setDefault(locale);

        Resources resources = activity.getResources();
        Configuration configuration = activity.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        // Updates the activity's existing Resources in place so objects already holding them see
        // the new locale; the context returned next carries the same configuration.
        resources.updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
        return activity.createConfigurationContext(configuration);
    }

    /**
     * Variant that sets the configuration's locale field directly and returns the same context
     * instead of creating a new one.
     */
    private static Context updateResourcesLegacy(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        configuration.setLayoutDirection(locale);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    public static void setActivity(Activity activity) {
        // Seeding context here is what lets setLocaleLanguage and setUserSelectedLocaleLanguage
        // get past their null checks.
        LocaleHelper.activity = activity;
        context = LocaleHelper.activity;
    }

    /**
     * Set app language.
     */
    public static Context setLocale(Context context, String language) {
        //Send flutter language code.
        setFlutterLanguage(language);

        // The context argument is used only for saving; the resource update always goes through
        // the static activity, so the returned context comes from the activity passed to
        // setActivity.
        persist(context, language);

        // return updated context with new language
        return updateResources(activity, language);
    }

    /**
     * Pushes the switched context to each component that keeps a static context, so each one uses
     * the new configuration; PSServerTime is re-initialised rather than given a setter call.
     */
    public static void setContextOnLanguageSwitch(Context context) {
        Cocos2dxLocalStorage.setContext(context);
        Util.setContext(context);
        Flags.setContext(context);
        Game.setContext(context);
        GameSpecific.setContext(context);
        WTRuntime.setContext(context);
        Experiment.setContext(context);
        Friends.setContext(context);
        PSRuntime.setContext(context);
        PSServerTime.init(context);
        PSUtil.setContext(context);
        Track.setContext(context);
        User.setContext(context);
        Quests.setContext(context);
    }

    public static void setLocaleLanguage() {

        // Does nothing until setActivity has run.
        if (context == null) {
            return;
        }

        String language;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When nothing has been saved, the fallback is not a supported code, so the current locale
        // is kept.
        language = preferences.getString(SELECTED_LANGUAGE, "");


        Util.printTestingString();
        if (isLanguageSupported(language)) {
            // Reassigning context makes every later call, including the next preference read, use
            // the reconfigured context.
            context = setLocale(context, language);
            setContextOnLanguageSwitch(context);
            Util.printTestingString();
        }
    }

    /**
     * Same flow as setLocaleLanguage, but the code comes from the caller; setLocale saves it, so
     * after a call with "de" the next setLocaleLanguage reapplies "de".
     */
    public static void setUserSelectedLocaleLanguage(String language) {
        if (context == null) {
            return;
        }

        Util.printTestingString();
        if (isLanguageSupported(language)) {
            context = setLocale(context, language);
            setContextOnLanguageSwitch(context);
            Util.printTestingString();
        }
    }

    public static void setFlutterLanguage(String language) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", "language_setup");
            jsonObject.put("lang", language);
        }catch (Exception e){

        }

        // Produces a message such as {"route":"language_setup","lang":"de"}; with a null language,
        // org.json drops the "lang" key.
        String data = jsonObject.toString();
        FlutterBridge.sendDataToFlutterModule(data, false);
    }
}

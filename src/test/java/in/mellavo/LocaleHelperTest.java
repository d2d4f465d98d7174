/*
 * Checks that choosing "de" changes the activity's locale, the language getDeviceLanguage reports,
 * and the stored selectedLanguage preference. It then checks that a later choice of "fr" still
 * leaves the configuration returned by LocaleHelper.getContext() reporting "de".
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.PreferenceManager;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {
    @Test
    public void chosenLanguageIsAppliedAndKept() {
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        LocaleHelper.setUserSelectedLocaleLanguage("de");
        assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("de", LocaleHelper.getDeviceLanguage());
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(activity).getString("selectedLanguage", null));

        LocaleHelper.setUserSelectedLocaleLanguage("fr");
        assertEquals("de", LocaleHelper.getContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}

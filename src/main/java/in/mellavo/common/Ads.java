/*
 * Static holder for the current Activity and one Tapjoy offerwall content object. setActivity must
 * run before initializeTapjoy or loadTapjoyContent, because both read the stored activity.
 * initializeTapjoy connects the Tapjoy SDK and, on success, loads the offerwall and checks Tapjoy
 * cash. showTapjoyOfferWall shows it only once its content is ready and then logs a view event.
 */
package in.mellavo.common;

import android.app.Activity;

import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import in.mellavo.GameSpecific;

import java.util.Hashtable;

public class Ads {

    public static String screen = "";

    private static Activity activity;
    //////////////----------------------TAPJOY---------------------//////////////
    private static TapjoyContent offerwall;


    public static void checkAndAddUserTagsForTapjoyOfferwall(String tapjoyUserTag) {
        try {
            // Replaces the whole tag set only when this tag is missing, leaving only this tag. If
            // the tag is already present, any other tags stay.
            if (!Tapjoy.getUserTags().contains(tapjoyUserTag)) {
                Tapjoy.clearUserTags();
                Tapjoy.addUserTag(tapjoyUserTag);
                String message = "tapjoy user tags: clearing and setting tag: " + tapjoyUserTag;
            }
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static boolean hasTapjoyOfferWall() {
        if (offerwall != null && offerwall.isContentReady()) {
            return true;
        } else {
            return false;
        }
    }

    public static void initializeTapjoy() {
        try {
            Hashtable<String, Object> connect_flags = new Hashtable<>();
            connect_flags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");
            Tapjoy.setDebugEnabled(false);
            // If the activity was never set, this throws NullPointerException, which the catch
            // below logs.
            Tapjoy.activateInstallReferrerClient(activity.getApplicationContext());
            Tapjoy.connect(activity.getApplicationContext(), "YOUR_TAPJOY_SDK_KEY", connect_flags, new TJConnectListener() {
                @Override
                public void onConnectSuccess() {
                    // Content is fetched only after a successful connect. On failure offerwall is
                    // not reloaded, so hasTapjoyOfferWall returns false unless content was loaded
                    // earlier.
                    Ads.loadTapjoyContent();
                    TapjoyContent.checkTapjoyCash();
                }

                @Override
                public void onConnectFailure() {

                }
            });
        } catch (Exception e) {
            Analytics.logException(e);
        }
    }

    public static void loadTapjoyContent() {
        offerwall = TapjoyContent.get(activity, "offerwall");
    }

    public static void setActivity(Activity activity) {
        Ads.activity = activity;
    }

    public static void showTapjoyOfferWall() {
        if (hasTapjoyOfferWall()) {
            offerwall.showContent();
            Analytics.offerwallEventFor("view", "Tapjoy");
        }
    }

    public static void updateTapjoyCash(int cashToUpdate) {
        // Passes the amount to the game as a decimal string; for example, 25 is sent as "25".
        GameSpecific.sendCallBack("adsObj.updateTapjoyCash", "" + cashToUpdate);
    }
}

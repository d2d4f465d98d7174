/*
 * Static holder around the Ignite service SDK. onCreate initialises the service from a Context and
 * then connects, and onDestroy disconnects. Connect and disconnect both pass the same lazily
 * created PSDTIgniteConnectionCallback, so one callback object spans the whole connection. Every
 * SDK call is wrapped so that exceptions go to Analytics.logException instead of propagating to
 * the caller.
 */
package in.mellavo.common;

import android.content.Context;
import android.content.ContextWrapper;

import com.digitalturbine.ignite.cl.aidl.IIgniteService;
import com.digitalturbine.ignite.cl.aidl.IgniteServiceSdk;

public class PSDTIgniteSdkWrapper {

    /**
     * Stays null until init in onCreate succeeds, and connect and disconnect do nothing while it
     * is null.
     */
    public static IIgniteService igniteService;
    public static ContextWrapper contextWrapperObj;
    public static PSDTIgniteConnectionCallback psDTIgniteConnectionCallbackObj;
    public static void connectToIgnite() {
        try {
            if (igniteService != null) {
                PSDTIgniteConnectionCallback psdtIgniteConnectionCallback = getPSDtIgniteConnectionCallbackObj();
                igniteService.connect(psdtIgniteConnectionCallback);
            }
        }
        catch (Exception e) {

            Analytics.logException(e);
        }
    }

    public static void disconnectToIgnite() {
        try {
            if (igniteService != null) {
                igniteService.disconnect(getPSDtIgniteConnectionCallbackObj());
            }
        }
        catch(Exception e) {
            Analytics.logException(e);
        }
    }
    /**
     * Created on first use and then reused, so disconnect receives the very object that connect
     * registered.
     */
    public static PSDTIgniteConnectionCallback getPSDtIgniteConnectionCallbackObj() {
        if (psDTIgniteConnectionCallbackObj == null) {
            psDTIgniteConnectionCallbackObj = new PSDTIgniteConnectionCallback();
        }

        return psDTIgniteConnectionCallbackObj;
    }

    public static void onCreate(Context context) {
        try {
            // Passes a fixed app id, an empty string and true to init, and the returned service
            // replaces any previous one.
            igniteService = IgniteServiceSdk.INSTANCE.init(context, "YOUR_IGNITE_APP_ID",
                    "", true);
        }
        catch(Exception e) {
            Analytics.logException(e);
        }
        // Runs even when init threw; in that case igniteService keeps its earlier value, and
        // connectToIgnite skips the call if that value is null.
        connectToIgnite();
    }

    public static void onDestroy() {
        disconnectToIgnite();
    }
}

package in.crossword.wordplanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

/**
 * Shared helpers of the native layer: the bridge to the script side, time, package info and UI
 * messages. setContext must be called before the helpers that need a context.
 */
public class Util {
    /** Set by the script side (setInitJSComplete) once its scripts have loaded. */
    public static boolean initJSComplete = false;

    private static Context context = null;
    private static final Random random = new Random();
    private static String notifString = "";
    private static String pushNotifType = "";

    public static void setContext(Context c) {
        context = c;
    }

    /** Called by the script side when it is ready to take callbacks. */
    public static void setInitJSComplete(boolean complete) {
        initJSComplete = complete;
    }

    /**
     * Calls the script function with the argument as one string literal, on the engine's GL
     * thread. Dropped when the engine's activity is not up.
     */
    public static void sendJSCallBack(String function, String arg) {
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        if (activity == null) {
            Log.i("WordPlanet", "No engine for callback: " + function);
            return;
        }
        final String script = function + "(" + JSONObject.quote(arg == null ? "" : arg) + ");";
        activity.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(script));
    }

    public static long getCurrentTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }

    /** Both bounds included. */
    public static int getRandomIntInRange(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getBuildVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** Staging builds have odd version codes (the same rule Track uses for jsErrorStaging). */
    public static boolean isStaging() {
        return getVersionCode() % 2 != 0;
    }

    public static void showAlert(String title, String message) {
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        if (activity != null) {
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle(title)
                    .setMessage(message).setPositiveButton(android.R.string.ok, null).show());
        }
    }

    public static void showMessage(String message) {
        Activity activity = (Activity) Cocos2dxActivity.getContext();
        if (activity != null) {
            activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
        }
    }

    public static String getFilesDirPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Downloads each "url,fileName;" entry of fileList into the files dir, on a background thread.
     */
    public static void downloadFile(String name, String fileList, String a, String b, String c) {
        final String dir = getFilesDirPath();
        new Thread(() -> {
            for (String entry : fileList.split(";")) {
                int comma = entry.lastIndexOf(',');
                if (comma < 0) {
                    continue;
                }
                try (InputStream in = new URL(entry.substring(0, comma)).openStream();
                     OutputStream out = new FileOutputStream(new File(dir, entry.substring(comma + 1)))) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                } catch (Exception e) {
                    Log.i("WordPlanet", "Download failed for " + name + ": " + e.getMessage());
                }
            }
        }).start();
    }

    /** The app's share of one CPU since the process started, as a fraction. */
    public static float readCpuUsage() {
        long elapsed = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        return elapsed > 0 ? (float) Process.getElapsedCpuTime() / elapsed : 0f;
    }

    public static void setNotifString(String notif) {
        notifString = notif;
    }

    public static void setPushNotifType(String type) {
        pushNotifType = type;
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void printTestingString() {
        Log.d("WordPlanet", "Locale: " + context.getResources().getConfiguration().getLocales().get(0));
    }

    public static void sendJailBreakStatus(Boolean jailBroken) {
        sendJSCallBack("utilObj.setJailBreakStatus", "" + jailBroken);
    }
}

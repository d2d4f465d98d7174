/*
 * Connects this game to the shared native modules. It reads the engine's local storage and
 * forwards store, video, Dart-call and consent events to named script functions through
 * Util.sendJSCallBack, which runs them on the GL thread.
 */
package in.mellavo;

import android.content.Context;

import in.crossword.wordplanet.Util;

import io.flutter.plugin.common.MethodCall;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * This game's side of the shared native modules: its local storage and its script callbacks.
 */
public class GameSpecific {
    private static Context context = null;

    public static void setContext(Context c) {
        context = c;
    }

    public static String loadFromLocalStorage(String file) {
        return Cocos2dxLocalStorage.getItem(file);
    }

    public static void sendCallBack(String function, String payload) {
        Util.sendJSCallBack(function, payload);
    }

    /** Dart "MinigamesArcade": hands the call's arguments to the script side; answers "". */
    public static String handleDartCall(MethodCall call) {
        // JSONObject.wrap converts map and list arguments to JSON. If wrap returns null,
        // String.valueOf sends the text "null".
        sendCallBack("pspnFlutterObj.minigamesArcade", String.valueOf(JSONObject.wrap(call.arguments)));
        return "";
    }

    public static void storeInitDone() {
        sendCallBack("pspnFlutterObj.storeInitDone", "");
    }

    public static void showVideo() {
        sendCallBack("pspnFlutterObj.showVideo", "");
    }

    public static void updateUserChosenConsentStatusToGame(boolean optedOut, String consentString) {
        // Sends one object such as {"optedOut":true,"consentString":"..."}. put declares the
        // checked JSONException, so the catch is needed. A null consentString leaves that key out.
        JSONObject obj = new JSONObject();
        try {
            obj.put("optedOut", optedOut);
            obj.put("consentString", consentString);
        } catch (Exception e) {
        }
        sendCallBack("adsManagerObj.updateUserChosenConsentStatus", obj.toString());
    }
}

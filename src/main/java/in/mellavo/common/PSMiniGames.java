package in.mellavo.common;

import org.json.JSONObject;

import in.mellavo.GameSpecific;
import io.flutter.plugin.common.MethodCall;

/**
 * Dart's calls for the mini games (Trivia, WordSearch, ...): the script side runs them, told apart
 * by the call's method.
 */
public class PSMiniGames {
    public static String handleDartCall(MethodCall call) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("game", call.method);
            obj.put("args", JSONObject.wrap(call.arguments));
        } catch (Exception ignored) {
        }
        GameSpecific.sendCallBack("pspnFlutterObj.miniGames", obj.toString());
        return "";
    }
}

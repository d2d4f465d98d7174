package in.mellavo.common;

import in.mellavo.GameSpecific;
import org.json.JSONObject;

import io.flutter.plugin.common.MethodCall;

/**
 * Dart's cross-promotion ad calls, handed to the script side.
 */
public class PSXpromoAds {
    public static void handleDartCall(MethodCall call) {
        GameSpecific.sendCallBack("pspnFlutterObj.xpromoAds", String.valueOf(JSONObject.wrap(call.arguments)));
    }
}

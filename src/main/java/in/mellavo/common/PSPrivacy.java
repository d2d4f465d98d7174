package in.mellavo.common;

import in.mellavo.GameSpecific;

/**
 * The data-privacy choices made in Flutter, handed to the script side.
 */
public class PSPrivacy {
    public static void sendDataPrivacyStatesToGame(String json) {
        GameSpecific.sendCallBack("pspnFlutterObj.dataPrivacy", json);
    }
}

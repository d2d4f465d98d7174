/*
 * Stand-in for the game's store purchases (a billing service, not rebuilt here): every purchase
 * answers unpaid, and the script side is told so.
 */
package in.mellavo.common.payments;

import org.json.JSONObject;

import in.mellavo.GameSpecific;

public class Payments {
    public static void startPurchase(String productId, String type, String puzzle) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("productId", productId);
            obj.put("type", type);
            obj.put("puzzle", puzzle);
            obj.put("status", "unpaid");
        } catch (Exception ignored) {
        }
        GameSpecific.sendCallBack("pspnFlutterObj.purchaseResult", obj.toString());
    }
}

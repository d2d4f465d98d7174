/*
 * Keeps the cross-game data that Dart last shared in two static strings. When Dart asks for it,
 * both are sent back to the Flutter module as one JSON message with route "sharedData".
 */
package in.mellavo.pspn;

import org.json.JSONObject;

import in.mellavo.flutter.FlutterBridge;

/**
 * Cross-game data: what Dart shares is kept, and handed back to Dart when it asks for it.
 */
public class XPromoUtil {
    private static String allGamesData = "";
    private static String crossGameProgress = "";

    public static void shareDataBetweenGames(String allGames, String progress) {
        // Null is stored as "", so gettingSharedData always has a string value to put.
        allGamesData = allGames == null ? "" : allGames;
        crossGameProgress = progress == null ? "" : progress;
    }

    public static void gettingSharedData(String bundleIds, String gameIds) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", "sharedData");
            jsonObject.put("allGamesData", allGamesData);
            jsonObject.put("crossGameProgress", crossGameProgress);
        } catch (Exception ignored) {
        }
        // If a put throws, the message is still sent, without the key that failed and those after
        // it.
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(), false);
    }
}

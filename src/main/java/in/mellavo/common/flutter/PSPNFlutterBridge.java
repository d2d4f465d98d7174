/*
 * Dispatches on call.method: each known method casts its arguments from the call, hands them to
 * Util, XPromoUtil or Quests, replies success and returns true, with getInstalledApps replying a
 * list instead. Unknown methods return false and leave result unanswered for the caller.
 */
package in.mellavo.common.flutter;

import java.util.ArrayList;
import java.util.List;

import in.crossword.wordplanet.Util;
import in.mellavo.pspn.Quests;
import in.mellavo.pspn.XPromoUtil;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The Dart methods of the PSPN module that FlutterEngineOperator does not handle itself.
 * Returns true when it handled the call and replied.
 */
public class PSPNFlutterBridge {

    public static boolean handleDartCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "onPspnModuleInteracted":
                // Passes the named method and its argument string on to Util.sendJSCallBack
                // unchanged.
                Util.sendJSCallBack((String) call.argument("method"), (String) call.argument("args"));
                result.success(null);
                return true;
            case "gettingSharedData":
                XPromoUtil.gettingSharedData((String) call.argument("androidBundleIds"), (String) call.argument("androidGameIds"));
                result.success(null);
                return true;
            case "shareDataBetweenGames":
                XPromoUtil.shareDataBetweenGames((String) call.argument("allGamesData"), (String) call.argument("crossGameProgress"));
                result.success(null);
                return true;
            case "getInstalledApps": {
                // The -1 limit keeps trailing empty entries, so "a,b," gives three items and
                // positions in both lists stay paired.
                String[] bundleIds = ((String) call.argument("bundleIds")).split(",", -1);
                String[] gameIds = ((String) call.argument("gameIds")).split(",", -1);
                List<String> installed = new ArrayList<>();
                // Pairs entries by index up to the shorter list. Example: bundleIds "x,y", gameIds
                // "1,2", only x installed, replies ["1"].
                for (int i = 0; i < bundleIds.length && i < gameIds.length; i++) {
                    if (Util.isAppInstalled(bundleIds[i])) installed.add(gameIds[i]);
                }
                result.success(installed);
                return true;
            }
            case "updateQuestNotifs":
                Quests.saveNotifData((Integer) call.argument("dailyQuestUnlockTime"),
                        (Boolean) call.argument("shouldShowDailyQuestNotif"), (Boolean) call.argument("isDailyQuestCompleted"));
                result.success(null);
                return true;
            default:
                return false;
        }
    }
}

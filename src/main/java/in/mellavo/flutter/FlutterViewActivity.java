/*
 * Flutter screen that renders with FlutterBridge's shared engine instead of creating its own and
 * delivers the JSON handed to startActivity once that engine is configured. It reports resume and
 * pause to the JavaScript side through Util.sendJSCallBack and keeps the system bars hidden. It
 * also records when it goes to the background and closes itself if restarted too long afterwards.
 */
package in.mellavo.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import in.crossword.wordplanet.Util;
import in.mellavo.pspn.XPromoUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import org.cocos2dx.javascript.AppActivity;

public class FlutterViewActivity extends FlutterActivity {
  /**
   * Static, so configureFlutterEngine sends the value from the latest startActivity call; null or
   * empty sends nothing.
   */
  private static String params;
  public static boolean isMovingToFlutter = false;
  public static boolean flutterTimeOut = false;
  public static Activity activity;

  @Override
  public FlutterEngine provideFlutterEngine(Context context) {
    Log.i(FlutterBridge.TAG, "About to send to flutter provideFlutterEngine - ");
    // Returns null if FlutterBridge.setActivity has not yet run.
    return FlutterBridge.flutterEngine;
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    Log.i(FlutterBridge.TAG, "About to send to flutter 1 - ");
    if (params == null || params.isEmpty()) return;
    FlutterBridge.sendDataToFlutterModule(params, false);
  }

  public static void startActivity(Context context, String _params) {
    params = _params;
    context.startActivity(new Intent(context, FlutterViewActivity.class));
    Log.i(FlutterBridge.TAG, "About to send to flutter - ");
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.i(FlutterBridge.TAG, "About to send to flutter start - ");
  }

  @Override
  protected void onResume() {
    super.onResume();
    // True while this screen is in the foreground; onStop clears it.
    isMovingToFlutter = true;
    Util.sendJSCallBack("pspnFlutterObj.flutterAppResume", "");
    Log.i(FlutterBridge.TAG, "About to send to flutter resume - ");
    XPromoUtil.gettingSharedData("", "");
  }

  @Override
  protected void onPause() {
    super.onPause();
    Util.sendJSCallBack("pspnFlutterObj.flutterAppPause", "");
    Log.i(FlutterBridge.TAG, "About to send to flutter pause - ");
  }

  @Override
  protected void onStop() {
    super.onStop();
    isMovingToFlutter = false;
    // Background time is recorded only when the app is not switching to the game screen.
    if (!AppActivity.isMovingToGame) AppActivity.setBackGroundTime();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    long backGroundTime = AppActivity.getBackGroundTime();
    long currentBackGroundTimeInSeconds = Util.getCurrentTimestamp();
    // A restart more than 300 timestamp units after the recorded background time sets
    // flutterTimeOut and closes this screen; for example, stored 1000 and current 1301 finishes,
    // while 1300 does not.
    if (currentBackGroundTimeInSeconds - backGroundTime > 300) {
      FlutterViewActivity.flutterTimeOut = true;
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Reapplied each time the window regains focus, so the bars hide again after dialogs or app
    // switches.
    if (hasFocus) {
      hideSystemUI();
    }
  }

  // This snippet hides the system bars.
  private void hideSystemUI() {
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(
            // Set the content to appear under the system bars so that the
            // content doesn't resize when the system bars hide and show.
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                // Sticky immersive: swiping shows the bars only transiently.
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }
}

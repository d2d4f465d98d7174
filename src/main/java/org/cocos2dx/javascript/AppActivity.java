package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import in.crossword.wordplanet.Experiment;
import in.crossword.wordplanet.FacebookWrapper;
import in.crossword.wordplanet.Flags;
import in.crossword.wordplanet.Friends;
import in.crossword.wordplanet.Game;
import in.crossword.wordplanet.Track;
import in.crossword.wordplanet.User;
import in.crossword.wordplanet.Util;
import in.crossword.wordplanet.WTRuntime;
import in.mellavo.FirebaseRuntime;
import in.mellavo.AdsManager;
import in.mellavo.GameSpecific;
import in.mellavo.LocaleHelper;
import in.mellavo.common.Ads;
import in.mellavo.common.PSDTIgniteSdkWrapper;
import in.mellavo.common.PSRuntime;
import in.mellavo.common.PSServerTime;
import in.mellavo.common.PSUtil;
import in.mellavo.common.flutter.FlutterChannelCriticalQueue;
import in.mellavo.common.flutter.FlutterEngineOperator;
import in.mellavo.common.flutter.FlutterEngineProvider;
import in.mellavo.common.flutter.FlutterPopupActivity;
import in.mellavo.flutter.FlutterBridge;
import in.mellavo.flutter.FlutterViewActivity;
import in.mellavo.pspn.Quests;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;

/**
 * The game's activity: hosts the Cocos2d-x engine that runs the script side, and starts the native
 * modules the script calls.
 */
public class AppActivity extends Cocos2dxActivity {
    /** Set while the app goes from a Flutter screen back to the game (until the game pauses). */
    public static boolean isMovingToGame = false;
    private static long backGroundTime = 0;
    /** The ad SDK's host; PSUtil.initAds starts it with this activity once the script allows. */
    public static AdsManager adsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The script's local storage and the contexts of the native modules, before any script call.
        Cocos2dxLocalStorage.setContext(this);
        Cocos2dxLocalStorage.init("jsb.sqlite", "data");
        Util.setContext(this);
        Flags.setContext(this);
        Game.setContext(this);
        GameSpecific.setContext(this);
        WTRuntime.setContext(this);
        Experiment.setContext(this);
        Friends.setContext(this);
        PSRuntime.setContext(this);
        PSServerTime.init(this);
        PSUtil.setContext(this);
        Track.setContext(this);
        User.setContext(this);
        Quests.setContext(this);

        // Facebook: its dialogs and login answer through this activity (see onActivityResult).
        FacebookWrapper.setActivity(this);
        FacebookWrapper.get();
        // The Flutter screens' engine and channels, before the language is sent to them.
        FlutterBridge.setActivity(this);
        // The language the player chose earlier.
        LocaleHelper.setActivity(this);
        LocaleHelper.setLocaleLanguage();
        // Tapjoy offerwall, Firebase user properties, DT Ignite.
        Ads.setActivity(this);
        Ads.initializeTapjoy();
        FirebaseRuntime.init(this);
        PSDTIgniteSdkWrapper.onCreate(this);

        // The popup's engine, with its channels and Dart handler.
        new FlutterEngineOperator(this, new FlutterEngineProvider(this).getEngineInfo(FlutterEngineProvider.POPUP_ENGINE),
                new FlutterChannelCriticalQueue(), FlutterPopupActivity.class);
        adsManager = new AdsManager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isMovingToGame = false;
        adsManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from one of the app's own Flutter screens is not a return to the app.
        isMovingToGame = FlutterViewActivity.isMovingToFlutter;
        adsManager.onResume(!isMovingToGame);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookWrapper.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        PSDTIgniteSdkWrapper.onDestroy();
        super.onDestroy();
    }

    /** Seconds. */
    public static void setBackGroundTime() {
        backGroundTime = Util.getCurrentTimestamp();
    }

    public static long getBackGroundTime() {
        return backGroundTime;
    }
}

/*
 * Bridges the native Android app and one long-lived Flutter engine. setActivity must run first: it
 * records the host activity, creates, starts and caches the engine, then binds a method channel
 * for Dart-to-native calls and a string message channel for native-to-Dart messages. Native code
 * sends JSON strings either over the message channel or by launching FlutterViewActivity with
 * them. Messages flagged critical that arrive before the channels exist are queued and drained
 * once binding finishes. Incoming Dart calls are dispatched by method name, and names not handled
 * here are passed to PSPNFlutterBridge.
 */
package in.mellavo.flutter;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import in.crossword.wordplanet.Track;
import in.crossword.wordplanet.Util;
import in.mellavo.common.flutter.FlutterChannelCriticalQueue;
import in.mellavo.common.flutter.PSPNFlutterBridge;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.json.JSONObject;

public class FlutterBridge {
    public static final String TAG = "FlutterBridge";
    private static final String FLUTTER_METHOD_CHANNEL = "in.mellavo.flutter.method";
    private static final String FLUTTER_MESSAGE_CHANNEL = "in.mellavo.flutter.message";
    /**
     * Host activity, replaced on every setActivity call; message-channel sends are posted to its
     * UI thread and FlutterViewActivity is launched from it.
     */
    public static Activity activity;
    static final String FLUTTER_ENGINE_ID = "ps_flutter_engine";
    /**
     * Created once by setActivity and also registered in FlutterEngineCache under
     * FLUTTER_ENGINE_ID; FlutterViewActivity renders with this same instance.
     */
    public static FlutterEngine flutterEngine;
    private static BasicMessageChannel<String> _messageChannel;
    private static MethodChannel _methodChannel;
    /**
     * Set only after both channels and the method handler exist; until then plain sends are
     * dropped and critical ones are queued.
     */
    private static Boolean _channelsInitialized = false;
    private static FlutterChannelCriticalQueue criticalQueue = new FlutterChannelCriticalQueue();
    private static boolean shouldShowBanner = true;

    public static void setShouldShowBanner(boolean show) {
        shouldShowBanner = show;
    }

    public static void setActivity(Activity _activity) {
        Log.i(TAG, "flutter - engine is initialized from Java");

        // Stored before the engine check, so a later host activity still receives the UI-thread
        // posts and activity launches.
        activity = _activity;
        // The engine is built once: the channels are bound only on the first successful
        // initializeChannels, so a later engine would have none.
        if (flutterEngine != null) return;
        flutterEngine = new FlutterEngine(activity);
        // Starts the default Dart entrypoint right away, so Dart is running before any Flutter
        // screen is shown.
        flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        FlutterEngineCache.getInstance().put(FLUTTER_ENGINE_ID, flutterEngine);
        initializeChannels();
    }


    /**
     * Wraps route and value as {"route":...,"action":...} and sends it over the message channel,
     * never by launching the activity.
     */
    public static void sendStateToFlutterModule(String route, String value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", route);
            jsonObject.put("action", value);
        } catch (Exception ignored) {
        }
        sendDataToFlutterModule(jsonObject.toString(), false);
    }

    public static void sendDataToFlutterModule(String params, boolean activity) {
        // Non-critical messages sent before binding are lost rather than queued; only the
        // three-argument overload queues.
        if (!_channelsInitialized) {
            Log.i(TAG, "Channels not yet initialized. Message not sent. Message=" + params);
            return;
        }

        // The parameter shadows the static field, hence the qualified FlutterBridge.activity. With
        // true, the JSON goes to FlutterViewActivity, which forwards it back here with false once
        // its engine is configured; otherwise the send is posted to the UI thread because Flutter
        // channels must be used from the platform's main thread.
        if (activity) FlutterViewActivity.startActivity(FlutterBridge.activity, params);
        else
            FlutterBridge.activity.runOnUiThread(() -> _messageChannel.send(params));
    }

    /**
     * Drains the queue one item per second (see FlutterChannelCriticalQueue). Nothing is added to
     * the queue once _channelsInitialized is true, so the drain is not disturbed while it runs.
     */
    private static void processCriticalQueue() {
        criticalQueue.processQueue(item -> {
            Log.i(TAG, "Processing Critical Queue params=" + item.params);
            sendDataToFlutterModule(item.params, item.isActivity);
        });
    }

    private static Boolean initializeChannels() {
        // Guards calls made before setActivity; setActivity itself does not use the returned
        // value.
        if (flutterEngine == null) {
            Log.e(TAG, "Channels being initialized before FlutterEngine, ensure FlutterBridge.setActivity is called first");
            return false;
        }

        Log.i(TAG, "Attempting to initialize flutter channels");
        // Repeat calls return early, so plugins and the method handler are registered only once.
        if (_channelsInitialized) return true;

        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // Looks the engine up in the cache; it is the same instance setActivity has just put
        // there.
        final DartExecutor dartExecutor = FlutterEngineCache.getInstance().get(FLUTTER_ENGINE_ID).getDartExecutor();
        _methodChannel = new MethodChannel(dartExecutor, FLUTTER_METHOD_CHANNEL);
        _messageChannel = new BasicMessageChannel<>(dartExecutor, FLUTTER_MESSAGE_CHANNEL, StringCodec.INSTANCE);

        // Each named case replies with success or error; unmatched names go to PSPNFlutterBridge,
        // and notImplemented is returned only when it reports false.
        _methodChannel.setMethodCallHandler(
                (methodCall, result) -> {
                    String method = methodCall.method;
                    Log.i(TAG, "On method call triggered:" + method);
                    switch (method) {
                        case "initializeCustomView":
                            // Opens the Flutter screen with empty params, so
                            // configureFlutterEngine sends nothing for this launch.
                            FlutterViewActivity.startActivity(activity, "");
                            result.success(null);
                            break;
                        case "showNativeToast":
                            String msg = methodCall.argument("msg");
                            Util.showMessage(msg);
                            result.success(null);
                            break;
                        case "sendTrackingFlutter":
                            // All nine arguments are read as strings and passed unchanged to
                            // Track.trackCounter; absent ones arrive as null.
                            String k = methodCall.argument("k");
                            String p = methodCall.argument("p");
                            String c = methodCall.argument("c");
                            String o = methodCall.argument("o");
                            String f = methodCall.argument("f");
                            String g = methodCall.argument("g");
                            String s = methodCall.argument("s");
                            String co = methodCall.argument("co");
                            String app = methodCall.argument("app");
                            Integer success;

                            try {
                                Track.trackCounter(k, p, c, o, f, g, s, co, app);
                                success = 1;
                                // Replies 1 on success; a thrown exception becomes an error reply
                                // carrying its message.
                                result.success(success);
                            } catch (Exception e) {
                                result.error("Exception", e.getMessage(), null);
                            }
                            break;
                        case "logFlutterException":
                            Integer status;
                            String exceptionClass = methodCall.argument("e");
                            String exceptionText = methodCall.argument("s");
                            Crashlytics.log(exceptionText);
                            String throwableStack = exceptionText;
                            // Named after the Dart exception class; it keeps its own Java creation
                            // stack unless the Dart frame below is parsed.
                            Exception ex = new Exception(exceptionClass);
                            try {
                                // Rebuild the top Dart frame ("Class.method (file:line:col)") as a Java stack element
                                if (throwableStack.length() > 0) {
                                    String stackTop = throwableStack.split("\n")[0].replace("#0", "").replace(" ", "");

                                    String[] stackTopArray = stackTop.split("[\\(\\)\\:]+");
                                    // Fewer than four parts or no dot in the first part leaves the
                                    // stack unchanged; a non-numeric line number throws into the
                                    // catch below with the same outcome.
                                    if (stackTopArray.length >= 4) {
                                        String fs = stackTopArray[0];
                                        String[] fsArray = fs.split("\\.");
                                        if (fsArray.length >= 2) {
                                            StackTraceElement ste = new StackTraceElement(fsArray[0], fsArray[1], stackTopArray[2], Integer.parseInt(stackTopArray[3]));
                                            ex.setStackTrace(new StackTraceElement[]{ste});
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.i("Morgan", "Exception!");
                            }
                            // The exception is reported and 1 returned whether or not the frame
                            // was parsed.
                            Crashlytics.logException(ex);
                            status = 1;
                            result.success(status);
                            break;
                        default:
                            // The PSPN module's calls (script relay, shared x-game data, installed
                            // apps, quest notifications) are served by PSPNFlutterBridge.
                            if (!PSPNFlutterBridge.handleDartCall(methodCall, result)) {
                                result.notImplemented();
                            }
                    }
                });

        // Set before enqueuing so the drained sends pass the initialized check in
        // sendDataToFlutterModule.
        _channelsInitialized = true;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("route", "config");
            jsonObject.put("g", "15");
            jsonObject.put("c", "0");
        } catch (Exception ignored) {
        }
        // The config message goes to the front so Dart receives it before any critical message
        // queued earlier.
        addToCriticalQueue(jsonObject.toString(), false, true);

        processCriticalQueue();

        return true;
    }

    /**
     * Critical messages before binding are queued; everything else, including critical ones after
     * binding, goes straight to the two-argument overload.
     */
    public static void sendDataToFlutterModule(String params, boolean activity, boolean isCritical) {
        if (isCritical && !_channelsInitialized) {
            addToCriticalQueue(params, activity, false);
        } else {
            sendDataToFlutterModule(params, activity);
        }
    }

    /**
     * addToFront puts the item ahead of all pending ones.
     */
    private static void addToCriticalQueue(String params, boolean activity, boolean addToFront) {
        criticalQueue.addToQueue(params, activity, addToFront);
    }
}

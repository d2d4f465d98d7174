/*
 * Binds one Flutter engine to native code through a method channel for Dart-to-native calls and a
 * string message channel for native-to-Dart pushes. The constructor wires both channels at once,
 * registers one handler that dispatches on the method name to native helpers, then queues a config
 * payload built from the current user. The shared critical queue drains entries back through
 * process, which sends each entry as a channel message on the UI thread or, when flagged as an
 * activity entry, starts the view class's activity by reflection. Most handler branches reply
 * exactly once through result.success or result.error.
 */
package in.mellavo.common.flutter;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StringCodec;

import android.app.Activity;
import android.content.Context;

import in.crossword.wordplanet.Experiment;
import in.crossword.wordplanet.Track;
import in.crossword.wordplanet.User;
import in.crossword.wordplanet.Util;
import in.mellavo.AdsManager;
import in.mellavo.GameSpecific;
import in.mellavo.common.Ads;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSContacts;
import in.mellavo.common.PSMiniGames;
import in.mellavo.common.PSPrivacy;
import in.mellavo.common.PSUtil;
import in.mellavo.common.PSXpromoAds;
import in.mellavo.common.payments.Payments;
import in.mellavo.crux.compliance.ComplianceBridge;
import in.mellavo.flutter.FlutterBridge;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * As the queue's processor, this class receives every drained entry through process.
 */
public class FlutterEngineOperator implements FlutterChannelCriticalQueue.QueueProcessor {
    private static final String FLUTTER_METHOD_CHANNEL = "in.mellavo.flutter.method";
    private static final String FLUTTER_MESSAGE_CHANNEL = "in.mellavo.flutter.message";

    /**
     * Serves both as the thread for channel sends and as the Context handed to the reflected
     * activity launcher.
     */
    final private Activity activity;
    private final FlutterEngineInfo engineInfo;
    private final FlutterChannelCriticalQueue channelQueue;
    /**
     * Must declare a public static startActivity(Context, FlutterEngineOperator, String);
     * invokeActivityStart looks it up by that exact signature.
     */
    private final Class<?> viewClass;

    /**
     * Assigned only in initializeChannels, so both are set before any caller can reach sendData.
     */
    private MethodChannel methodChannel;
    private BasicMessageChannel messageChannel;

    /**
     * Fields are assigned before initializeChannels runs because it reads engineInfo and
     * channelQueue.
     */
    public FlutterEngineOperator(Activity activity, FlutterEngineInfo engineInfo, FlutterChannelCriticalQueue channelQueue, Class<?> viewClass) {
        this.activity = activity;
        this.engineInfo = engineInfo;
        this.channelQueue = channelQueue;
        this.viewClass = viewClass;
        initializeChannels();
    }

    public FlutterEngine getEngine() {
        return engineInfo.getEngine();
    }

    /**
     * Calling this again builds fresh channels on the same executor, replaces the handler and
     * queues another config payload.
     */
    public void initializeChannels() {
        DartExecutor exec = engineInfo.getEngine().getDartExecutor();
        methodChannel = new MethodChannel(exec, FLUTTER_METHOD_CHANNEL);
        messageChannel = new BasicMessageChannel(exec, FLUTTER_MESSAGE_CHANNEL, StringCodec.INSTANCE);

        // Each branch reads its named arguments from the call; an unknown method falls through to
        // the default branch.
        methodChannel.setMethodCallHandler((call, result) -> {
            String method = call.method;
            switch (method) {
                // A battery level of -1 means unavailable and is turned into an UNAVAILABLE error
                // instead of a value.
                case "getBatteryLevel": {
                    int batteryLevel = PSUtil.getBatteryLevel();
                    if (batteryLevel != -1) {
                        result.success(batteryLevel);
                    } else {
                        result.error("UNAVAILABLE", "Battery level not available.", null);
                    }
                    break;
                }
                case "updateAgeRange":
                    String cmin = call.argument("cmin");
                    String cmax = call.argument("cmax");
                    try {
                        User.get().updateAgeRange(cmin, cmax);
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;
                case "updateNameEmail":
                    String name = call.argument("name");
                    String email = call.argument("email");
                    try {
                        User.get().updateNameEmail(name, email);
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;
                case "data_privacy":
                    try {
                        String ccpaPayload = call.arguments.toString();
                        PSPrivacy.sendDataPrivacyStatesToGame(ccpaPayload);
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;
                case "getCurrentMediationConsentStatus":
                    result.success(AdsManager.getCurrentMediationConsentStatus());
                    break;
                case "updateConsentFromDart":
                    // Both arguments are cast unchecked, and whatever the update returns is handed
                    // straight back to Dart.
                    result.success(AdsManager.updateConsentFromDart((Boolean) call.argument("optedOut"), (String) call.argument("optReason")));
                    break;
                case "showSecondLayer":
                    // Failures are only logged, so Dart always receives true here.
                    try {
                        ComplianceBridge.showCMPSecondLayer();
                    } catch (Exception e) {
                        Analytics.logException(e);
                    }
                    result.success(true);
                    break;
                // These branches pass the whole call on and reply with the string the helper
                // returns.
                case "psutil":
                    String retvstr = PSUtil.handleDartCall(call);
                    result.success(retvstr);
                    break;
                case "contacts":
                    String status = PSContacts.handleDartCall(call);
                    result.success(status);
                    break;
                case "MinigamesArcade":
                    String data = GameSpecific.handleDartCall(call);
                    result.success(data);
                    break;
                case "PSXpromoAds":
                    PSXpromoAds.handleDartCall(call);
                    result.success(null);
                    break;
                // All these names share one handler, which gets the full call and so can tell the
                // games apart by call.method.
                case "Trivia":
                case "PSContent":
                case "LetterHunt":
                case "LetterRush":
                case "WordSearch":
                case "WordHunt":
                case "SpellBinder":
                case "Boggle":
                    String miniRetvstr = PSMiniGames.handleDartCall(call);
                    result.success(miniRetvstr);
                    break;
                // The Dart message becomes the exception text; the trace goes out as a raw report
                // and is also parsed to give the exception a single synthetic stack frame.
                case "logFlutterException":
                    String ditem = call.argument("e");
                    String dtrace = call.argument("s");

                    Analytics.sendReport(dtrace);

                    Exception exc = new Exception(ditem);
                    try {
                        if (dtrace.length() > 0) {
                            // exmple:: #0      main (package:yahtzee_flutter/main.dart:35:3)
                            String line = dtrace.split("\n")[0].replace("#0", "").replace(" ", "");
                            // exmple:: main(package:yahtzee_flutter/main.dart:35:3)
                            String[] lineInfo = line.split("[\\(\\)\\:]+");
                            //example: main, package, filepath, lineno
                            if (lineInfo.length >= 4) {
                                String classString = lineInfo[0]; //main
                                String[] classStrings = classString.split("\\.");
                                // A frame with no dot, such as the main example above, yields one
                                // class string and keeps the trace captured where this exception
                                // was created.
                                if (classStrings.length >= 2) {
                                    StackTraceElement[] stac = new StackTraceElement[1];
                                    StackTraceElement trace = new StackTraceElement(classStrings[0], classStrings[1], lineInfo[2], Integer.parseInt(lineInfo[3]));
                                    stac[0] = trace;
                                    exc.setStackTrace(stac);
                                }
                            }
                        }
                    } catch (Exception e) {
                        //nothing to do
                    }
                    // Logged whether or not parsing succeeded, and Dart always gets 1.
                    Analytics.logException(exc);
                    result.success(1);
                    break;
                // Turns off the banner flag, then starts the view activity with empty params
                // through the activity path of sendData.
                case "initializeCustomView":
                    FlutterBridge.setShouldShowBanner(false);
                    sendData("", true);
                    result.success(null);
                    break;
                case "sendTrackingFlutter":
                    String k = call.argument("k");
                    String p = call.argument("p");
                    String c = call.argument("c");
                    String o = call.argument("o");
                    String f = call.argument("f");
                    String g = call.argument("g");
                    String s = call.argument("s");
                    String co = call.argument("co");
                    String ap = call.argument("app");

                    // Only these three get defaults: s and app fall back to an empty string, and
                    // co to "1" when missing or empty, so co "" becomes "1". The other fields may
                    // reach trackCounter as null.
                    s = s == null ? "" : s;
                    co = (co == null || co.equals("")) ? "1" : co;
                    ap = ap == null ? "" : ap;

                    try {
                        Track.trackCounter(k, p, c, o, f, g, s, co, ap);
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;
                case "updateChosenCountry":
                    String cc = call.argument("cc");
                    try {
                        User.get().updateChosenCountry(cc);
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;
                case "acceptPrivacyPolicy":
                    try {
                        User.get().acceptPrivacyPolicy();
                        result.success(1);
                    } catch (Exception e) {
                        result.error("Exception", e.getMessage(), null);
                    }
                    break;
                case "startPurchase":
                    String pid = call.argument("name");
                    String ptype = call.argument("type");
                    String mtyl = call.argument("puzzle");

                    Payments.startPurchase(pid, ptype, mtyl);
                    result.success(null);
                    break;
                case "jailbreak":
                    Boolean isJailBroken = call.argument("jailbroken");
                    Util.sendJailBreakStatus(isJailBroken);
                    result.success(null);
                    break;
                case "experiment":
                    String expname = call.argument("name");
                    String expvariant = Experiment.getChosenVariant(expname);
                    result.success(expvariant);
                    break;
                case "storeInitDone":
                    GameSpecific.storeInitDone();
                    result.success(null);
                    break;
                case "showVideo":
                    GameSpecific.showVideo();
                    result.success(null);
                    break;
                // Tracks a view when the offerwall is ready and not_ready otherwise, tagged with
                // the caller's source and species.
                case "showOfferwall":
                    String src = call.argument("src");
                    String trackSpecies = call.argument("trackSpecies");
                    if (Ads.hasTapjoyOfferWall()) {
                        Ads.showTapjoyOfferWall();
                        Track.trackCounterNative("ad_tracking", "offerwall", "view", src, "", "", trackSpecies, "1", "");
                    } else {
                        PSUtil.showMessage("Offerwall not ready");
                        Track.trackCounterNative("ad_tracking", "offerwall", "not_ready", src, "", "", trackSpecies, "1", "");
                    }
                    result.success(null);
                    break;
                case "showNativeToast":
                    String msg = call.argument("msg");
                    PSUtil.showMessage(msg);
                    result.success(null);
                    break;
                default:
                    // A false return from the secondary bridge means no handler took the call, and
                    // Dart is told it is not implemented.
                    if (!PSPNFlutterBridge.handleDartCall(call, result)) {
                        result.notImplemented();
                    }
            }
        });

        // Each value is concatenated with "" so a null becomes the text "null". If User.get or a
        // put throws, the keys added so far are still sent, down to an empty object.
        JSONObject eData = new JSONObject();
        try {
            User usr = User.get();
            eData.put("route", "config");
            eData.put("g", "15");
            eData.put("c", "0");
            eData.put("pi", usr.getPsId()+"");
            eData.put("email", usr.getEmail()+"");
            eData.put("createdAt", usr.getCreated()+"");
            eData.put("tr", usr.getTrackingRefId()+"");
            eData.put("gi", usr.getGameUserInfoHash()+"");
        } catch (Exception e) {

        }
        // The payload is queued instead of sent directly, so it goes out in queue order once
        // processQueue drains through this operator.
        channelQueue.addToQueue(eData.toString(), false, true);
        channelQueue.processQueue(this);
    }

    @Override
    public void process(final FlutterChannelCriticalQueue.CriticalInfo elem) {
        sendData(elem.params, elem.isActivity);
    }

    /**
     * Activity entries go through reflection; all others are posted to the UI thread, since
     * Flutter platform channel messages must be sent from the platform thread.
     */
    public void sendData(final String params, final boolean isActivity) {
        if (isActivity) {
            invokeActivityStart(params);
        } else {
            activity.runOnUiThread(() -> {
                messageChannel.send(params);
            });
        }
    }

    private void invokeActivityStart(String params) {
        try {
            // The method is invoked with a null receiver, so it must be static; any lookup or
            // invocation failure is dropped silently and nothing is launched.
            Method launcher = viewClass.getMethod("startActivity", Context.class, FlutterEngineOperator.class, String.class);
            launcher.invoke(null, activity, this, params);
        } catch (Exception ignored) { }
    }
}

/*
 * Stand-in for the Flutter engine's Dart executor, the messenger between native code and Dart.
 * No Dart runs here: the Dart side is played by whoever calls invokeMethod (a method call as Dart
 * would send it, answered by the native handler) and reads messagesSent (what native code sent).
 */
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<String> messagesSent = new ArrayList<>();
    private DartEntrypoint entrypoint;

    public void executeDartEntrypoint(DartEntrypoint entrypoint) { this.entrypoint = entrypoint; }

    public DartEntrypoint getEntrypoint() { return entrypoint; }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) { handlers.put(channel, handler); }

    @Override
    public void send(String channel, Object message) { messagesSent.add(channel + " " + message); }

    public List<String> messagesSent() { return messagesSent; }

    /** Dart's side of a method call: returns the reply, "error: ..." or "notImplemented" ("no reply" when none came). */
    public Object invokeMethod(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) return "no handler on " + channel;
        final Object[] reply = {"no reply"};
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override public void success(Object result) { reply[0] = result; }
            @Override public void error(String code, String message, Object details) { reply[0] = "error: " + code + " " + message; }
            @Override public void notImplemented() { reply[0] = "notImplemented"; }
        });
        return reply[0];
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() { return new DartEntrypoint("flutter_assets", "main"); }
    }
}

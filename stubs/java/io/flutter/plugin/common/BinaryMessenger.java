/* Stand-in for Flutter's messenger interface: messages pass as objects, no codec runs. */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, Object message);
}

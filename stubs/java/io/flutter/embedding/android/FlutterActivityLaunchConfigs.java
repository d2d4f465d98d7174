/* Stand-in for Flutter's launch settings: the activity background modes. */
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    public enum BackgroundMode { opaque, transparent }
}

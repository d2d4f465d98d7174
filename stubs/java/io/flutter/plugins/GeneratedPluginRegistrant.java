/* Stand-in for the registrant a Flutter app build generates: this build has no plugins to register. */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) { }
}

/* Stand-in for the Flutter engine: the loader only names where the Dart app bundle lives. */
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String findAppBundlePath() { return "flutter_assets"; }
}

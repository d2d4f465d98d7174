package in.mellavo.common.flutter;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Base of the app's Flutter activities; subclasses supply and configure the engine.
 */
public class FlutterBaseActivity extends FlutterActivity {
}

/*
 * Stand-in for Flutter's FlutterActivity: on create it takes the engine from provideFlutterEngine,
 * lets configureFlutterEngine set it up and shows a plain view in place of the rendered Flutter UI.
 */
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends android.app.Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        if (flutterEngine == null) flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        setContentView(new FrameLayout(this));
    }

    public FlutterEngine provideFlutterEngine(Context context) { return null; }

    public void configureFlutterEngine(FlutterEngine flutterEngine) { }

    public FlutterEngine getFlutterEngine() { return flutterEngine; }
}

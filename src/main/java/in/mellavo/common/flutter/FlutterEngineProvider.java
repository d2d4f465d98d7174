/*
 * Creates at most two Flutter engines, main and popup, each on first request and reused after
 * that. Both come from one engine group, so the second is spawned from the first and shares its
 * resources. Each is also stored in the global engine cache under its id, so Flutter views can
 * attach by that id.
 */
package in.mellavo.common.flutter;

import android.app.Activity;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.FlutterEngineGroup;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngineProvider {

    private final Activity activity;
    /**
     * Shared by both engines; engines created from the same group share resources instead of each
     * loading them alone.
     */
    private final FlutterEngineGroup engineGroup;

    public static final String MAIN_ENGINE = "main";
    public static final String POPUP_ENGINE = "popup";

    private FlutterEngineInfo main;
    private FlutterEngineInfo popup;

    public FlutterEngineProvider(Activity activity) {
        this.activity = activity;
        this.engineGroup = new FlutterEngineGroup(activity);
    }

    private FlutterEngineInfo getMainEngineInfo() {
        if (main == null) {
            FlutterEngine engine = engineGroup.createAndRunEngine(activity, DartExecutor.DartEntrypoint.createDefault());
            // Uses the default Dart entrypoint, stored under the id main.
            FlutterEngineCache.getInstance().put(MAIN_ENGINE, engine);
            main = new FlutterEngineInfo(engine, MAIN_ENGINE, "main");
        }

        return main;
    }

    private FlutterEngineInfo getPopupEngineInfo() {
        if (popup == null) {
            // Runs the Dart function popupMain from the app bundle, not the default entrypoint.
            DartExecutor.DartEntrypoint entrypoint = new DartExecutor.DartEntrypoint(
                    FlutterInjector.instance().flutterLoader().findAppBundlePath(), "popupMain");
            FlutterEngine engine = engineGroup.createAndRunEngine(activity, entrypoint);
            FlutterEngineCache.getInstance().put(POPUP_ENGINE, engine);
            popup = new FlutterEngineInfo(engine, POPUP_ENGINE, "popupMain");
        }
        return popup;
    }

    public FlutterEngineInfo getEngineInfo(String engineId) {
        if (MAIN_ENGINE.equals(engineId)) {
            return getMainEngineInfo();
        } else if (POPUP_ENGINE.equals(engineId)) {
            return getPopupEngineInfo();
        }
        // Any id other than main or popup yields null, and no engine is created.
        return null;
    }

}

package in.mellavo.common.flutter;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * An engine made by FlutterEngineProvider, with the id it is cached under and its Dart entrypoint.
 */
public class FlutterEngineInfo {
    private final FlutterEngine engine;
    private final String id;
    private final String entrypoint;

    public FlutterEngineInfo(FlutterEngine engine, String id, String entrypoint) {
        this.engine = engine;
        this.id = id;
        this.entrypoint = entrypoint;
    }

    public FlutterEngine getEngine() {
        return engine;
    }
}

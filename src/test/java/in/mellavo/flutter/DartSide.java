/*
 * The Flutter example: plays Dart's part for the app's Flutter screens.
 *   mvn -q test -Dtest=DartSide -Dinput=examples/dart.txt
 * Launches AppActivity under Robolectric (which starts the Flutter hosts), then sends each input
 * line as a method call on the channel in.mellavo.flutter.method of one engine:
 *   ENGINE METHOD [JSON-ARGUMENTS]     ENGINE: ps_flutter_engine (FlutterBridge), main or popup
 * and prints the reply, then every message that native code sent to Dart on that engine.
 */
package in.mellavo.flutter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

@RunWith(RobolectricTestRunner.class)
public class DartSide {

    @Test
    public void run() throws Exception {
        String input = System.getProperty("input");
        if (input == null) {
            System.out.println("usage: mvn -q test -Dtest=DartSide -Dinput=examples/<file>.txt");
            return;
        }
        Robolectric.buildActivity(AppActivity.class).setup();
        for (String line : Files.readAllLines(Paths.get(input))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split(" ", 3);
            System.out.println("> " + line);
            System.out.println("-> " + send(w[0], w[1], w.length > 2 ? w[2] : null));
            for (String message : received(w[0])) System.out.println("dart <- " + message);
        }
    }

    /** Sends one method call as Dart would and returns the native reply. */
    public static Object send(String engineId, String method, String jsonArguments) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        if (jsonArguments != null) {
            JSONObject json = new JSONObject(jsonArguments);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                arguments.put(key, json.get(key));
            }
        }
        Object reply = executor(engineId).invokeMethod("in.mellavo.flutter.method", method, arguments);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        return reply;
    }

    /** The messages native code sent to Dart on this engine since the last call. */
    public static List<String> received(String engineId) {
        List<String> sent = executor(engineId).messagesSent();
        List<String> copy = new java.util.ArrayList<>(sent);
        sent.clear();
        return copy;
    }

    static DartExecutor executor(String engineId) {
        return FlutterEngineCache.getInstance().get(engineId).getDartExecutor();
    }
}

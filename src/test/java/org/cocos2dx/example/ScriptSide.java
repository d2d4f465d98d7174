/*
 * The example (start command): plays the engine's part for the game's script side.
 *   mvn -q test -Dtest=ScriptSide -Dinput=examples/<file>.txt
 * Launches AppActivity under Robolectric, then runs the input file line by line:
 *   pkg.Class.method arg1|arg2|...        call a public static method (args converted to its
 *                                          String/int/long/boolean/double params; "null" = null)
 *   pkg.Class.method().other arg1|...     call instance methods on the result, in a chain
 *   _.method arg1|...                      call an instance method on the last result
 *   storage KEY VALUE                     write the script side's local storage
 *   read KEY                              print an item of local storage
 *   server track [HOST...]                start the tracking stand-in on this machine and point the
 *                                          code's tracking host (and each HOST) at it
 *   server game FILE                      start the game server stand-in (FILE: the boards it
 *                                          holds) and point the code's game hosts at it
 * Hosts are pointed by the setting the code reads: system property server.HOST=http://127.0.0.1:PORT.
 *   wait MS                               let background requests finish; the main looper's clock
 *                                          moves with real time, so delayed events (an ad's close) run
 *   pause | resume                        the system's part: AppActivity through onPause / onResume
 *   file NAME CONTENT                     write a file into the app's files, as the game's config
 *                                          download does
 * It prints each return value; calls reaching the script side print as "script <- ...", and
 * requests reaching the stand-in servers as "tracking server <- ..." / "game server <- ...".
 */
package org.cocos2dx.example;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import android.app.ActivityManager;
import android.content.Context;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScriptSide {
    static final String TRACK_HOST = "track-server.example";
    static final String[] GAME_HOSTS = {"staging.game-backend.example", "prod.game-backend.example"};

    @Test
    public void run() throws Exception {
        String input = System.getProperty("input");
        if (input == null) {
            System.out.println("usage: mvn -q test -Dtest=ScriptSide -Dinput=examples/<file>.txt");
            return;
        }
        ActivityController<AppActivity> activity = Robolectric.buildActivity(AppActivity.class).setup();
        // The device has free memory (Robolectric reports none): the ad SDK waits for it between unit starts.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1L << 30;
        for (Context context : new Context[]{activity.get(), activity.get().getApplication()})
            Shadows.shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        try {
            for (String line : Files.readAllLines(Paths.get(input))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                String[] w = line.split(" ", 3);
                switch (w[0]) {
                    case "storage":
                        Cocos2dxLocalStorage.setItem(w[1], w[2]);
                        break;
                    case "read":
                        System.out.println("= " + Cocos2dxLocalStorage.getItem(w[1]));
                        break;
                    case "wait":
                        idle(Long.parseLong(w[1]));
                        report();
                        break;
                    case "pause":
                        activity.pause();
                        break;
                    case "resume":
                        activity.resume();
                        break;
                    case "file":
                        Files.write(activity.get().getFilesDir().toPath().resolve(w[1]), w[2].getBytes(StandardCharsets.UTF_8));
                        break;
                    case "server":
                        if (w[1].equals("track")) {
                            tracking = new TrackingServer(0);
                            System.setProperty("server." + TRACK_HOST, tracking.url());
                            if (w.length > 2) for (String host : w[2].split(" ")) System.setProperty("server." + host, tracking.url());
                        } else {
                            game = new GameServer(0, new JSONObject(new String(Files.readAllBytes(Paths.get(w[2])))));
                            for (String host : GAME_HOSTS) System.setProperty("server." + host, game.url());
                        }
                        break;
                    default:
                        System.out.println("-> " + call(w[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : null));
                }
                ShadowLooper.idleMainLooper();
            }
        } finally {
            report();
            if (tracking != null) tracking.stop();
            if (game != null) game.stop();
        }
    }

    /** Lets ms of real time pass, moving the main looper's clock along with it. */
    public static void idle(long ms) throws InterruptedException {
        long start = System.currentTimeMillis(), idled = 0;
        while (idled < ms) {
            Thread.sleep(20);
            long now = Math.min(ms, System.currentTimeMillis() - start);
            ShadowLooper.idleMainLooper(now - idled, java.util.concurrent.TimeUnit.MILLISECONDS);
            idled = now;
        }
    }

    TrackingServer tracking = null;
    GameServer game = null;
    int trackingShown = 0, gameShown = 0;

    /** Prints the requests the stand-in servers got since the last report. */
    void report() {
        for (; tracking != null && trackingShown < tracking.received.size(); trackingShown++) {
            TrackingServer.Received r = tracking.received.get(trackingShown);
            System.out.println("tracking server <- " + r.path() + " " + URLDecoder.decode(r.body(), StandardCharsets.UTF_8));
        }
        for (; game != null && gameShown < game.requests.size(); gameShown++)
            System.out.println("game server <- " + game.requests.get(gameShown));
    }

    static Object last = null;

    /**
     * Runs "pkg.Class.method" or "pkg.Class.method().m2().m3" ("_" for the last result instead of
     * pkg.Class.method) with the args on the last method. Void calls print as null.
     */
    static Object call(String target, String argText) throws Exception {
        String[] chain = target.split("\\(\\)\\.");
        int dot = chain[0].lastIndexOf('.');
        boolean onLast = chain[0].startsWith("_.");
        Class<?> cls = onLast ? null : Class.forName(chain[0].substring(0, dot));
        Object obj = onLast ? last : null;
        String[] args = argText == null ? new String[0] : argText.split("\\|", -1);
        for (int i = 0; i < chain.length; i++) {
            String name = i == 0 ? chain[0].substring(dot + 1) : chain[i];
            String[] a = i == chain.length - 1 ? args : new String[0];
            Method m = find(obj == null ? cls : obj.getClass(), name, a.length, obj == null);
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[a.length];
            for (int k = 0; k < a.length; k++) values[k] = convert(a[k], types[k]);
            m.setAccessible(true);
            Object receiver = obj;
            obj = m.invoke(obj, values);
            // After a void call, "_" stays on the object it was called on.
            last = m.getReturnType() == void.class ? receiver : obj;
        }
        return obj;
    }

    static Method find(Class<?> cls, String name, int count, boolean isStatic) {
        for (Method m : cls.getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == count
                    && Modifier.isStatic(m.getModifiers()) == isStatic
                    && java.util.Arrays.stream(m.getParameterTypes()).allMatch(t -> t.isPrimitive() || t != Class.class && t.getName().startsWith("java.lang."))) return m;
        throw new IllegalArgumentException("no " + (isStatic ? "static " : "") + name + " with "
                + count + " params in " + cls.getName());
    }

    static Object convert(String s, Class<?> t) {
        if (s.equals("null") && !t.isPrimitive()) return null;
        if (t == int.class || t == Integer.class) return Integer.parseInt(s);
        if (t == long.class || t == Long.class) return Long.parseLong(s);
        if (t == boolean.class || t == Boolean.class) return Boolean.parseBoolean(s);
        if (t == double.class || t == Double.class) return Double.parseDouble(s);
        if (t == float.class || t == Float.class) return Float.parseFloat(s);
        return s;
    }
}

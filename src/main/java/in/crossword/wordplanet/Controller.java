/*
 * Posts form-encoded parameters to one endpoint on a new background thread for each call. It
 * parses the reply as JSON, caches it in the engine's local storage and routes it by controller
 * name to that controller's response handler. The constructor resolves the url once, so every
 * request of an instance goes to the same, possibly overridden, address. Handlers run on the
 * request thread and receive null when sending, reading, parsing or caching fails.
 */
package in.crossword.wordplanet;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONObject;

/**
 * HTTP client of the game's REST servers. Each request is a form POST of the params to the url,
 * sent on a background thread; the JSON answer is kept in local storage under
 * "controller_action.json" and handed to the response handler of the sender.
 *
 * The system property "server.HOST" (e.g. -Dserver.track-server.example=http://127.0.0.1:8080)
 * replaces the scheme, host and port of urls on HOST.
 */
public class Controller {
    /**
     * Resolved once at construction. Each sendHttpRequest opens a new connection to this value.
     */
    private final String url;

    public Controller(String url) {
        this.url = resolve(url);
    }

    static String resolve(String url) {
        try {
            URL u = new URL(url);
            String base = System.getProperty("server." + u.getHost());
            return base == null ? url : base + u.getFile();
        } catch (Exception e) {
            return url;
        }
    }

    public void sendHttpRequest(String controller, String action, HashMap<String, String> params) {
        new Thread(() -> {
            // Stays null unless every step below succeeds, and handle treats null as failure.
            JSONObject response = null;
            try {
                StringBuilder body = new StringBuilder();
                // Entries are joined with '&', with each key and value URL-encoded as UTF-8. An
                // empty map sends an empty body, and a null key or value makes encode throw, so
                // the request fails.
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (body.length() > 0) body.append('&');
                    body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setRequestMethod("POST");
                // Output must be enabled before getOutputStream can be used to write the body.
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // getInputStream throws on an HTTP error status, so error replies land in the
                // catch and are never parsed or cached.
                try (InputStream in = con.getInputStream()) {
                    in.transferTo(buf);
                }
                response = new JSONObject(buf.toString("UTF-8"));
                // The reply is cached only after it parses, so a bad reply leaves the earlier
                // cached value in place.
                Cocos2dxLocalStorage.setItem(controller + "_" + action + ".json", response.toString());
            } catch (Exception e) {
                Log.i("WordPlanet", "Request " + controller + "/" + action + " failed: " + e);
            }
            // Placed outside the try so the sender hears back on failure as well as on success.
            handle(controller, action, response);
        }).start();
    }

    private static void handle(String controller, String action, JSONObject response) {
        // ok is true only when a parsed response exists.
        boolean ok = response != null;
        switch (controller) {
            case "track":
                Track.respHandler(action, response, false);
                break;
            case "events":
                in.mellavo.Event.respHandler(action, response, ok);
                break;
            case "leagues":
                in.mellavo.Event.respHandlerLeagues(action, response, ok);
                break;
            case "friends":
                Friends.respHandler(action, response, ok);
                break;
            // Unknown controller names are only logged; any parsed response stays cached.
            default:
                Log.i("WordPlanet", "No handler for " + controller + "/" + action);
        }
    }
}

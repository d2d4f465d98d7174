/* Stand-in for the Facebook Android SDK (core, login, share): only the members this project calls.
 * Login and the dialogs start an activity for result that the Facebook app answers; the answer
 * comes back through CallbackManager.onActivityResult. Graph requests and token refresh go over
 * HTTP to graph.facebook.com, or to the base URL in the system property "server.graph.facebook.com". */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /** Runs the request on a background thread; the callback runs on the main thread. */
    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        }).start();
    }

    private GraphResponse execute() {
        try {
            Uri.Builder query = new Uri.Builder();
            for (String key : parameters.keySet()) {
                query.appendQueryParameter(key, String.valueOf(parameters.get(key)));
            }
            if (accessToken != null) {
                query.appendQueryParameter("access_token", accessToken.getToken());
            }
            String encoded = query.build().getEncodedQuery();
            String base = System.getProperty("server.graph.facebook.com", "https://graph.facebook.com");
            String path = graphPath.startsWith("/") ? graphPath : "/" + graphPath;
            boolean post = httpMethod == HttpMethod.POST;
            // The URL is the base followed by the path alone, with no Graph API version segment,
            // unlike the public SDK, which puts its API version before the path.
            URL url = new URL(base + path + (post || encoded == null ? "" : "?" + encoded));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(httpMethod.name());
            if (post && encoded != null) {
                connection.setDoOutput(true);
                // A POST sends its parameters form-urlencoded in this stub, while the public SDK
                // sends a POST body as multipart/form-data.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(encoded.getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            String text = body.toString("UTF-8");
            if (code >= 400) {
                return new GraphResponse(null, "HTTP " + code + ": " + text);
            }
            return new GraphResponse(new JSONObject(text), null);
        } catch (Exception e) {
            return new GraphResponse(null, e.toString());
        }
    }
}

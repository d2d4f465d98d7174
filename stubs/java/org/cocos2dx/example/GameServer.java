/*
 * Stand-in for the game server, on this machine: a tiny HTTP server that answers the leaderboard
 * refresh. It holds the leaderboards as JSON, one array per request kind ("events", "leagues"), and
 * answers a POST whose form field data is {"c": kind, ...} with {"lb": "<that array>"}.
 */
package org.cocos2dx.example;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class GameServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** boards: e.g. {"events":[{"Member":"u1","Score":40}], "leagues":[{"uid":"u2","sc":5,"ua":100}]} */
    public GameServer(int port, JSONObject boards) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            String answer;
            try {
                String data = URLDecoder.decode(body.substring(body.indexOf("data=") + 5), StandardCharsets.UTF_8);
                requests.add(data);
                String kind = new JSONObject(data).getString("c");
                answer = new JSONObject().put("lb", boards.getJSONArray(kind).toString()).toString();
            } catch (Exception e) {
                status = 400;
                answer = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}

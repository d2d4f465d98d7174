/*
 * Stand-in for the game server, on this machine: a tiny HTTP server that answers the leaderboard
 * refresh and the friends sync. It holds the leaderboards as JSON, one array per request kind
 * ("events", "leagues"), and answers a POST whose form field data is {"c": kind, "d": {...}} with
 * {"lb": "<that array>"}, after putting the submitted d.uid and d.score into it (highest first).
 * It holds each player's friends under "friends", by fbid, and answers {"c": "friends", "d":
 * {"fbid": ...}} with {"psfriends": "{\"Friends\": <that player's friends>}"}.
 */
package org.cocos2dx.example;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /**
     * boards: e.g. {"events":[{"Member":"u1","Score":40}], "leagues":[{"uid":"u2","sc":5,"ua":100}],
     * "friends":{"1000042":[{"fbid":"2001","name":"Bo"}]}}
     */
    public GameServer(int port, JSONObject boards) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            String answer;
            try {
                String data = URLDecoder.decode(body.substring(body.indexOf("data=") + 5), StandardCharsets.UTF_8);
                requests.add(data);
                JSONObject request = new JSONObject(data);
                String kind = request.getString("c");
                JSONObject d = request.optJSONObject("d");
                if (kind.equals("friends")) {
                    JSONArray friends = boards.getJSONObject("friends").optJSONArray(d.getString("fbid"));
                    answer = new JSONObject().put("psfriends", new JSONObject()
                            .put("Friends", friends == null ? new JSONArray() : friends).toString()).toString();
                } else {
                    if (d != null && d.has("uid") && d.has("score")) record(boards, kind, d);
                    answer = new JSONObject().put("lb", boards.getJSONArray(kind).toString()).toString();
                }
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

    /** Puts the player's submitted score in place of their entry on the board, highest first. */
    private static void record(JSONObject boards, String kind, JSONObject d) throws JSONException {
        boolean events = kind.equals("events");
        String member = events ? "Member" : "uid";
        String score = events ? "Score" : "sc";
        JSONArray board = boards.getJSONArray(kind);
        List<JSONObject> entries = new ArrayList<>();
        for (int i = 0; i < board.length(); i++) {
            if (!board.getJSONObject(i).getString(member).equals(d.getString("uid"))) entries.add(board.getJSONObject(i));
        }
        JSONObject entry = new JSONObject().put(member, d.getString("uid")).put(score, d.getInt("score"));
        if (!events) entry.put("ua", d.optLong("ua", System.currentTimeMillis() / 1000));
        entries.add(entry);
        entries.sort(Comparator.comparingInt((JSONObject e) -> e.optInt(score)).reversed());
        boards.put(kind, new JSONArray(entries));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}

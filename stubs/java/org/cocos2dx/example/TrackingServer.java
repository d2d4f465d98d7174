/*
 * Stand-in for the tracking server, on this machine: a tiny HTTP server that takes a POST on any
 * path, keeps what it got (path and body, oldest first) and answers {"status":"ok"}.
 */
package org.cocos2dx.example;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {
    public record Received(String path, String body) {}

    public final List<Received> received = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Port 0 takes any free port. */
    public TrackingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())) {
                received.add(new Received(exchange.getRequestURI().getPath(), body));
            }
            byte[] answer = "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** Base url (scheme, host, port) to point a setting at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}

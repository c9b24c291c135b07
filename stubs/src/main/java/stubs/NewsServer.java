/*
 * Serves the given JSON file at /news.json on loopback, rereading it per request; stop shuts down
 * immediately.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in news server (not the real one): serves one JSON file as /news.json over HTTP, in the shape
 * app.cache.OfficialNewsService reads.
 */
public class NewsServer {
    private final HttpServer server;

    public NewsServer(int port, File json) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/news.json", exchange -> {
            byte[] body = Files.readAllBytes(json.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}

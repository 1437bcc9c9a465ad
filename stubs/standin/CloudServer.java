/*
 * Stand-in for the cloud config server and the open API behind it (a server, not rebuilt): a
 * small HTTP server on the loopback address. GET /app/cloud/config answers the config JSON file it
 * was started with; every other path answers 401 without a bearer token, and otherwise a JSON
 * object of the request's query parameters and its Client-ID header.
 * Run by itself: java standin.CloudServer PORT CONFIG_FILE
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class CloudServer {
    private final HttpServer server;
    private final Path config;
    /** How often the config was asked for. */
    public final AtomicInteger configRequests = new AtomicInteger();

    /** Starts serving on that loopback port; 0 takes a free one. */
    public CloudServer(int port, Path config) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("/app/cloud/config".equals(exchange.getRequestURI().getPath())) {
                configRequests.incrementAndGet();
                send(exchange, 200, Files.readAllBytes(config));
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).trim().isEmpty()) {
                send(exchange, 401, "{\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> answer = new LinkedHashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    answer.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            answer.put("Client-ID", exchange.getRequestHeaders().getFirst("Client-ID"));
            send(exchange, 200, new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("cloud server at " + server.url());
    }
}

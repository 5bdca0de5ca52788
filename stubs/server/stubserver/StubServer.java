// Stand-in for the app's server, for runs and tests on this machine. Not the real server.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the files under a root folder on 127.0.0.1 and answers POSTs to /token, /upload and /waypoint.
 */
public class StubServer {
    private final HttpServer server;
    private final Path root;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Map<String, List<String>>> headers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

    private StubServer(Path root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1:port that serves the files under root.
     */
    public static StubServer start(Path root, int port) throws IOException {
        return new StubServer(root, port);
    }

    /**
     * Stops the server at once.
     */
    public void stop() {
        server.stop(0);
    }

    /**
     * Returns the headers of the last request to path, or null when there was none.
     */
    public Map<String, List<String>> requestHeaders(String path) {
        return headers.get(path);
    }

    /**
     * Returns the body of the last POST to path, or null when there was none.
     */
    public byte[] requestBody(String path) {
        return bodies.get(path);
    }

    /**
     * Records the request, then serves a file (GET) or answers a POST.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        headers.put(path, exchange.getRequestHeaders());
        if (!"POST".equals(exchange.getRequestMethod())) {
            Path file = root.resolve(path.equals("/") ? "index.html" : path.substring(1));
            if (Files.isRegularFile(file)) {
                exchange.getResponseHeaders().set("Content-Type", contentType(file));
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        bodies.put(path, body);
        if (path.equals("/token")) {
            String token = exchange.getRequestHeaders().getFirst("X-Moapp-Device-Token");
            if (token == null) {
                send(exchange, 400, new byte[0]);
                return;
            }
            int count;
            synchronized (tokens) {
                if ("1".equals(exchange.getRequestHeaders().getFirst("X-Moapp-Reset-Former-Tokens"))) {
                    tokens.clear();
                }
                tokens.add(token);
                count = tokens.size();
            }
            sendJson(exchange, "{\"token\": \"" + token + "\", \"tokens\": " + count + "}");
        } else if (path.equals("/upload")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            sendJson(exchange, "{\"bytes\": " + body.length + ", \"contentType\": \"" + type + "\"}");
        } else if (path.equals("/waypoint")) {
            sendJson(exchange, new String(body, StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /**
     * Returns the content type for the file's extension.
     */
    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        return name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".json") ? "application/json"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
    }

    /**
     * Answers 201 with a JSON body.
     */
    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 201, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends the status and body, then closes the exchange.
     */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs the server until killed: [rootDir] [port], by default the www folder beside the
     * stubserver folder and 8089.
     */
    public static void main(String[] args) throws IOException {
        Path source = Path.of(System.getProperty("jdk.launcher.sourcefile",
                "stubs/server/stubserver/StubServer.java"));
        Path root = args.length > 0 ? Path.of(args[0])
                : source.toAbsolutePath().getParent().resolveSibling("www");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        start(root, port);
        System.out.println("StubServer listening on http://127.0.0.1:" + port + "/ serving " + root);
    }
}

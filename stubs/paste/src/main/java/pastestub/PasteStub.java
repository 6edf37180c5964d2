// Stand-in for the mclo.gs paste service: POST /1/log with the form field content stores the text and
// answers {"success":true,"id":…,"url":…}; GET /<id> serves the text back.
package pastestub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Run: {@code java -jar paste-stub.jar [port]}; the API is then at http://127.0.0.1:port/1/log. */
public class PasteStub {
    private final HttpServer server;
    private final Map<String, String> logs = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    public PasteStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        PasteStub paste = new PasteStub(args.length > 0 ? Integer.parseInt(args[0]) : 8789);
        paste.start();
        System.out.println("[paste] API at " + paste.getApiUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getApiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/1/log";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/1/log")) {
            String content = null;
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals("content") && parts.length == 2) {
                    content = URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
            if (content == null || content.isEmpty()) {
                send(exchange, 400, "application/json", "{\"success\":false,\"error\":\"Required POST argument 'content' is empty.\"}");
                return;
            }
            // Ids count up as log1, log2 and so on, whereas mclo.gs hands out random ids.
            String id = "log" + lastId.incrementAndGet();
            logs.put(id, content);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + id;
            System.out.println("[paste] stored " + content.length() + " characters at " + url);
            send(exchange, 200, "application/json", "{\"success\":true,\"id\":\"" + id + "\",\"url\":\"" + url + "\"}");
        } else if (exchange.getRequestMethod().equals("GET") && logs.containsKey(path.substring(1))) {
            // The text is served plainly under /<id>, where mclo.gs shows a web page and serves
            // the raw text under /1/raw/<id> instead.
            send(exchange, 200, "text/plain; charset=utf-8", logs.get(path.substring(1)));
        } else {
            send(exchange, 404, "application/json", "{\"success\":false,\"error\":\"Not found.\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// STAND-IN: the servers the game talks to (push, token registration, more-apps list); one HTTP server on this machine.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP server on the loopback address, standing in for every host the code names. A handler is
 * added for a host and path; adding one points that host at this server through the system property
 * "stubs.host.&lt;host&gt;", the setting the networking stand-in reads (no request leaves this machine).
 */
public final class LocalServer {
    /** Answers one request: the form or query fields in, the body out. */
    public interface Handler {
        String handle(Map<String, String> fields) throws IOException;
    }

    private static LocalServer instance;
    private final HttpServer http;

    private LocalServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.start();
    }

    public static synchronized LocalServer get() {
        if (instance == null) {
            try {
                instance = new LocalServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Serves path (e.g. "/push.php") for the named host, with the given handler. */
    public synchronized void handle(String host, String path, Handler handler) {
        serve(host, path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body;
                int status = 200;
                try {
                    Map<String, String> fields = parse(exchange.getRequestURI().getRawQuery());
                    fields.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
                    String answer = handler.handle(fields);
                    body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
                } catch (IOException | RuntimeException e) {
                    status = 500;
                    body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
    }

    /** Points host at this server and serves path with handler, in place of what served it before. */
    private void serve(String host, String path, HttpHandler handler) {
        System.setProperty("stubs.host." + host, baseUrl());
        try {
            // Contexts are keyed by path alone, so unlike separate real hosts, serving a path for
            // one host replaces whatever any other host served at that same path, and every served
            // path answers whichever host name a request used.
            http.removeContext(path);
        } catch (IllegalArgumentException none) {
            // nothing served there yet
        }
        http.createContext(path, handler);
    }

    static Map<String, String> parse(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Serves the bytes of a file (an icon, a picture) at path for the named host; 404 while it is absent. */
    public synchronized void file(String host, String path, final java.io.File file) {
        serve(host, path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = file.isFile() ? java.nio.file.Files.readAllBytes(file.toPath()) : new byte[0];
                exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
    }
}

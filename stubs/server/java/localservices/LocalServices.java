// Local stand-in for the app's remote services (configuration, delivery, entitlement, sign-in,
// client-event logging and the preflight permissions), serving one content folder on 127.0.0.1.
package localservices;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Paths: /config/1 (configuration), /edge/... ({@link Delivery}), /es/..., /direct/... and
 * /webauth ({@link Entitlements}), /log/logClientEvent, /amas/permissions; any other path is a
 * file of the content folder. The public methods below change the state for a test.
 */
public class LocalServices {

    private final HttpServer _server;
    private final ExecutorService _executor;
    private final File _folder;
    private final String _baseUrl;
    private final Delivery _delivery;
    private final Entitlements _entitlements;
    private final List<Map<String, String>> _clientEvents = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final Set<String> _preflightTokens = Collections.synchronizedSet(new HashSet<String>());

    private LocalServices(File folder, int port) throws IOException {
        _folder = folder.getCanonicalFile();
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        _baseUrl = "http://127.0.0.1:" + _server.getAddress().getPort();
        _entitlements = new Entitlements(_baseUrl);
        _delivery = new Delivery(_folder, _entitlements);
        _executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "local-services");
            thread.setDaemon(true);
            return thread;
        });
        _server.setExecutor(_executor);
        _server.createContext("/config", guard(this::configuration));
        _server.createContext("/edge", guard(exchange -> _delivery.handle(exchange, pathAfter(exchange, "/edge"))));
        _server.createContext("/es", guard(exchange -> _entitlements.handle(exchange, pathAfter(exchange, "/es"))));
        _server.createContext("/direct", guard(_entitlements::directSignIn));
        _server.createContext("/webauth", guard(_entitlements::webSignIn));
        _server.createContext("/log", guard(this::logClientEvent));
        _server.createContext("/amas", guard(this::permissions));
        _server.createContext("/", guard(exchange -> sendFile(exchange, _folder, exchange.getRequestURI().getPath())));
    }

    /** Serves contentFolder on 127.0.0.1:port (0 picks a free port). */
    public static LocalServices start(File contentFolder, int port) throws IOException {
        if (!new File(contentFolder, "publication").isDirectory()) {
            throw new IOException("Not a content folder (no publication/): " + contentFolder);
        }
        LocalServices services = new LocalServices(contentFolder, port);
        services._server.start();
        return services;
    }

    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    /** "http://127.0.0.1:port", the base of every endpoint. */
    public String getBaseUrl() {
        return _baseUrl;
    }

    /** Every device entitled to productId from now on. */
    public void grantEntitlement(String productId) {
        _entitlements.grantEntitlement(productId);
    }

    public void revokeEntitlement(String productId) {
        _entitlements.revokeEntitlement(productId);
    }

    /** Turns metering on with remaining previews (before any is consumed); a negative value turns it off. */
    public void setMeteringRemaining(int remaining) {
        _entitlements.setMeteringRemaining(remaining);
    }

    /** Credentials the sign-in pages accept; a signed-in device is entitled to productIds. */
    public void addAccount(String username, String password, String... productIds) {
        _entitlements.addAccount(username, password, productIds);
    }

    /** Signs in, as the web sign-in page does, every device registered with userClientId; returns their number. */
    public int associate(String userClientId, String username) {
        return _entitlements.associate(userClientId, username);
    }

    /** The integrator recommends the web sign-in (version 3) instead of the direct one (version 2). */
    public void useWebSignIn(boolean useWebSignIn) {
        _entitlements.useWebSignIn(useWebSignIn);
    }

    /** What the visibility service answers for a restricted entity id (not visible unless set). */
    public void setVisible(String entityId, boolean visible) {
        _entitlements.setVisible(entityId, visible);
    }

    /** An access token that /amas/permissions accepts. */
    public void addPreflightToken(String accessToken) {
        _preflightTokens.add(accessToken);
    }

    /** The parameters of each logged client event, oldest first. */
    public List<Map<String, String>> getClientEvents() {
        synchronized (_clientEvents) {
            return new ArrayList<Map<String, String>>(_clientEvents);
        }
    }

    /** Arguments: content folder, port. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: LocalServices <content folder> <port>");
            System.exit(2);
        }
        LocalServices services = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Local services on " + services.getBaseUrl() + ", configuration at "
                + services.getBaseUrl() + "/config");
    }

    // ---------------------------------------------------------------------------------------------

    private void configuration(HttpExchange exchange) throws IOException {
        if (!"/config/1".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        StringBuilder xml = new StringBuilder("<result><endpoints>");
        String[][] endpoints = {{"edge", "/edge"}, {"preview_edge", "/edge"}, {"entitlement", "/es"},
                {"logging", "/log"}, {"amas", "/amas"}};
        for (String[] endpoint : endpoints) {
            xml.append('<').append(endpoint[0]).append('>').append(_baseUrl).append(endpoint[1])
                    .append("</").append(endpoint[0]).append('>');
        }
        send(exchange, 200, "application/xml", xml.append("</endpoints></result>").toString());
    }

    private void logClientEvent(HttpExchange exchange) throws IOException {
        if (!"/log/logClientEvent".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        Map<String, String> event = new LinkedHashMap<String, String>();
        for (Map.Entry<String, List<String>> entry : parseQuery(exchange.getRequestURI().getRawQuery()).entrySet()) {
            event.put(entry.getKey(), entry.getValue().get(0));
        }
        _clientEvents.add(event);
        send(exchange, 200, "text/plain", "");
    }

    /** One master account holding every publication of the folder, for a token a test added. */
    private void permissions(HttpExchange exchange) throws IOException {
        if (!"/amas/permissions".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !_preflightTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, "application/json", "{\"error\":\"unknown access token\"}");
            return;
        }
        ObjectNode root = Delivery.JSON.createObjectNode();
        ObjectNode account = root.putArray("masterAccounts").addObject();
        account.put("id", "local").put("title", "Local account").putArray("permissions");
        ArrayNode publications = account.putArray("publications");
        for (String projectId : _delivery.names("publication")) {
            publications.addObject().put("id", projectId).put("name", projectId)
                    .put("title", _delivery.read("publication", projectId).path("title").asText(projectId))
                    .putArray("permissions").add("producer_preview");
        }
        send(exchange, 200, "application/json", root.toString());
    }

    // ---------------------------------------------------------------------------------------------
    // Shared helpers

    interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** Answers 500 with the message when the handler fails, and always ends the exchange. */
    private static HttpHandler guard(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    send(exchange, 500, "text/plain", String.valueOf(e));
                } catch (IOException | RuntimeException ignored) {
                    // the response had already started
                }
            } finally {
                exchange.close();
            }
        };
    }

    private static String pathAfter(HttpExchange exchange, String prefix) {
        return exchange.getRequestURI().getPath().substring(prefix.length());
    }

    /** Query or form parameters in order; a name may repeat. */
    static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                parameters.computeIfAbsent(name, key -> new ArrayList<String>()).add(value);
            }
        }
        return parameters;
    }

    static String first(Map<String, List<String>> parameters, String name, String defaultValue) {
        List<String> values = parameters.get(name);
        return values == null ? defaultValue : values.get(0);
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        send(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The file at path under root (never outside it), or 404. */
    static void sendFile(HttpExchange exchange, File root, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
            send(exchange, 404, "text/plain", "Not found: " + path);
            return;
        }
        send(exchange, 200, mimeType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
    static {
        String[] types = {"html", "text/html", "css", "text/css", "js", "application/javascript",
                "json", "application/json", "xml", "application/xml", "png", "image/png", "jpg", "image/jpeg",
                "pdf", "application/pdf", "mp4", "video/mp4", "mp3", "audio/mpeg"};
        for (int i = 0; i < types.length; i += 2) {
            MIME_TYPES.put(types[i], types[i + 1]);
        }
    }

    static String mimeType(String fileName) {
        String type = MIME_TYPES.get(fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }
}

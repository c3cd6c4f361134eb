// Part of the local stand-in for the app's remote services: the entitlement service with its
// integrator, the direct sign-in service and the web sign-in page.
package localservices;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Devices register, then call /devices/{id}/applications/{P}/... with their ticket. Nothing is
 * entitled, metered, visible or signed in unless a test's call says so; receipts are refused.
 * Entitlement responses are signed with a key made at start, which {@link Delivery} checks on
 * the manifests of protected articles.
 */
class Entitlements {

    private static final String INTEGRATOR = "local";
    private static final String SIGNING_KEY_ID = "local-1";
    private static final long DURATION = 3600000L;
    private static final Pattern DEVICE_PATH = Pattern.compile("/devices/([^/]+)/applications/([^/]+)/(.+)");

    private static class Device {
        String id;
        String ticket;
        String userClientId;
        String authToken;
    }

    private static class Account {
        String password;
        List<String> productIds;
    }

    private final String _baseUrl;
    private final byte[] _signingKey = new byte[32];
    private final Map<String, Device> _devices = new HashMap<String, Device>();
    private final Set<String> _granted = new HashSet<String>();
    private final Map<String, Account> _accounts = new HashMap<String, Account>();
    private final Map<String, String> _tokenUsers = new HashMap<String, String>();
    private final Map<String, Boolean> _visible = new HashMap<String, Boolean>();
    private final List<String> _consumedPreviews = new ArrayList<String>();
    private int _remainingPreviews = -1;
    private int _previewThreshold;
    private boolean _useWebSignIn;
    private int _requests;

    Entitlements(String baseUrl) {
        _baseUrl = baseUrl;
        new SecureRandom().nextBytes(_signingKey);
    }

    // ---------------------------------------------------------------------------------------------
    // State a test changes

    synchronized void grantEntitlement(String productId) {
        _granted.add(productId);
    }

    synchronized void revokeEntitlement(String productId) {
        _granted.remove(productId);
    }

    synchronized void setMeteringRemaining(int remaining) {
        _remainingPreviews = remaining;
        _previewThreshold = Math.max(remaining, 0);
        _consumedPreviews.clear();
    }

    synchronized void addAccount(String username, String password, String... productIds) {
        Account account = new Account();
        account.password = password;
        account.productIds = Arrays.asList(productIds);
        _accounts.put(username, account);
    }

    synchronized int associate(String userClientId, String username) {
        if (!_accounts.containsKey(username)) {
            throw new IllegalArgumentException("No account " + username);
        }
        int count = 0;
        for (Device device : _devices.values()) {
            if (device.userClientId != null && device.userClientId.equals(userClientId)) {
                device.authToken = issueToken(username);
                count++;
            }
        }
        return count;
    }

    synchronized void useWebSignIn(boolean useWebSignIn) {
        _useWebSignIn = useWebSignIn;
    }

    synchronized void setVisible(String entityId, boolean visible) {
        _visible.put(entityId, visible);
    }

    // ---------------------------------------------------------------------------------------------
    // Entitlement service

    synchronized void handle(HttpExchange exchange, String path) throws IOException {
        String method = exchange.getRequestMethod();
        if ("/devices".equals(path) && "POST".equals(method)) {
            register(exchange);
            return;
        }
        Matcher matcher = DEVICE_PATH.matcher(path);
        Device device = matcher.matches() ? _devices.get(matcher.group(1)) : null;
        if (device == null) {
            LocalServices.send(exchange, 404, "text/plain", "Not found: " + path);
            return;
        }
        if (!("Bearer " + device.ticket).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            sendJson(exchange, 401, error(401, "UNAUTHORIZED", "Wrong device ticket"));
            return;
        }
        String call = method + " " + matcher.group(3);
        String body = LocalServices.body(exchange);
        Map<String, List<String>> form = LocalServices.parseQuery(body);
        ObjectNode response = response(device);
        if ("POST entitlements".equals(call)) {
            entitlements(exchange, device, form.getOrDefault("productId", new ArrayList<String>()));
            return;
        } else if ("GET previews".equals(call) || "POST previews".equals(call)) {
            for (String contentId : form.getOrDefault("contentId", new ArrayList<String>())) {
                if (_remainingPreviews > 0 && !_consumedPreviews.contains(contentId)) {
                    _consumedPreviews.add(contentId);
                    _remainingPreviews--;
                }
            }
            previews(response);
        } else if ("POST offers/products".equals(call)) {
            ObjectNode metadata = response.putObject("metadata");
            ArrayNode offers = response.putArray("offers");
            for (String productId : form.getOrDefault("productId", new ArrayList<String>())) {
                metadata.putObject(productId).put("isAvailable", true).put("isFree", false);
                offers.addObject().put("type", "product").put("id", productId).put("label", productId)
                        .put("description", "Product " + productId);
            }
        } else if ("POST receipts".equals(call)) {
            sendJson(exchange, 400, error(400, "INVALID_PURCHASE", "The local services accept no receipt"));
            return;
        } else if ("POST visibility".equals(call)) {
            ObjectNode content = response.putObject("content");
            JsonNode requested = Delivery.JSON.readTree(body).path("content");
            for (String entityId : (Iterable<String>) requested::fieldNames) {
                content.putObject(entityId).put("isVisible", _visible.getOrDefault(entityId, false));
            }
            response.put("hash", hex(sha256(content.toString().getBytes(StandardCharsets.UTF_8)))).put("duration", DURATION);
        } else if ("GET integrators".equals(call)) {
            integrators(response);
        } else if (("POST integrators/" + INTEGRATOR + "/authTokens").equals(call)) {
            String token = LocalServices.first(form, "authToken", "");
            if (!_tokenUsers.containsKey(token)) {
                sendJson(exchange, 401, error(401, "UNAUTHORIZED", "Unknown auth token"));
                return;
            }
            device.authToken = token;
            response = response(device);
        } else if (("DELETE integrators/" + INTEGRATOR + "/associations").equals(call)) {
            device.authToken = null;
            response = response(device);
        } else if (!("POST integrators/" + INTEGRATOR + "/errors").equals(call)) {
            LocalServices.send(exchange, 404, "text/plain", "Not found: " + call);
            return;
        }
        sendJson(exchange, 200, response);
    }

    /** Form store, deviceSegment, userClientId; a known ticket keeps its device. */
    private void register(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = LocalServices.parseQuery(LocalServices.body(exchange));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Device device = null;
        for (Device known : _devices.values()) {
            if (("Bearer " + known.ticket).equals(authorization)) {
                device = known;
            }
        }
        if (device == null) {
            device = new Device();
            device.id = "device-" + (_devices.size() + 1);
            device.ticket = UUID.randomUUID().toString();
            _devices.put(device.id, device);
        }
        device.userClientId = LocalServices.first(form, "userClientId", null);
        sendJson(exchange, 200, Delivery.JSON.createObjectNode().put("deviceId", device.id).put("deviceTicket", device.ticket));
    }

    /** The requested products that a test granted or that the signed-in account holds, signed. */
    private void entitlements(HttpExchange exchange, Device device, List<String> productIds) throws IOException {
        ObjectNode response = response(device);
        Account account = device.authToken == null ? null : _accounts.get(_tokenUsers.get(device.authToken));
        ArrayNode entitlements = response.putArray("entitlements");
        for (String productId : productIds) {
            if (_granted.contains(productId)) {
                entitlements.addObject().put("productId", productId).putArray("sources").add("receipt");
            } else if (account != null && account.productIds.contains(productId)) {
                ObjectNode entitlement = entitlements.addObject().put("productId", productId);
                entitlement.putArray("sources").add("integrator");
                entitlement.putObject("subscriberInfo").put("id", _tokenUsers.get(device.authToken)).put("type", INTEGRATOR);
            }
        }
        response.put("duration", DURATION).put("expires", System.currentTimeMillis() + DURATION);
        String body = response.toString();
        exchange.getResponseHeaders().set("x-es-signature", sign(body));
        exchange.getResponseHeaders().set("x-es-signing-key-id", SIGNING_KEY_ID);
        LocalServices.send(exchange, 200, "application/json", body);
    }

    /** True when the ticket is an entitlements response signed here, not expired, naming one of productIds. */
    synchronized boolean acceptsTicket(String ticket, String signature, JsonNode productIds) throws IOException {
        if (ticket == null || signature == null) {
            return false;
        }
        String body;
        try {
            body = new String(Base64.getDecoder().decode(ticket), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (!MessageDigest.isEqual(sign(body).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
            return false;
        }
        JsonNode response = Delivery.JSON.readTree(body);
        if (response.path("expires").asLong() < System.currentTimeMillis()) {
            return false;
        }
        for (JsonNode entitlement : response.path("entitlements")) {
            for (JsonNode productId : productIds) {
                if (productId.asText().equals(entitlement.path("productId").asText())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void previews(ObjectNode response) {
        ObjectNode info = response.putObject("previewInfo").put("enabled", _remainingPreviews >= 0);
        if (_remainingPreviews >= 0) {
            ZonedDateTime nextMonth = ZonedDateTime.now(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate()
                    .plusMonths(1).atStartOfDay(ZoneOffset.UTC);
            info.put("period", "month").put("threshold", _previewThreshold)
                    .put("nextPeriodStart", nextMonth.toInstant().toEpochMilli()).put("remainingPreviews", _remainingPreviews);
            ArrayNode consumed = info.putArray("consumedPreviews");
            _consumedPreviews.forEach(consumed::add);
        }
    }

    private void integrators(ObjectNode response) {
        response.put("recommendedIntegrator", INTEGRATOR);
        ObjectNode integrator = response.putObject("integrators").putObject(INTEGRATOR).put("id", INTEGRATOR)
                .put("recommendedVersion", _useWebSignIn ? "3" : "2");
        ObjectNode versions = integrator.putObject("versions");
        versions.putObject("2").put("serviceAuthURL", _baseUrl + "/direct");
        versions.putObject("3").putObject("authentication").put("baseUrl", _baseUrl
                + "/webauth?uuid={uuid}&bundleId={bundleId}&bundleVersion={bundleVersion}&redirect={redirectUrl}");
    }

    // ---------------------------------------------------------------------------------------------
    // Sign-in

    /** POST /direct/SignInWithCredentials with <credentials><emailAddress/><password/></credentials>. */
    synchronized void directSignIn(HttpExchange exchange) throws IOException {
        if (!"/direct/SignInWithCredentials".equals(exchange.getRequestURI().getPath())
                || !"POST".equals(exchange.getRequestMethod())) {
            LocalServices.send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String username;
        String password;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document credentials = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            username = credentials.getElementsByTagName("emailAddress").item(0).getTextContent();
            password = credentials.getElementsByTagName("password").item(0).getTextContent();
        } catch (Exception e) {
            LocalServices.send(exchange, 400, "application/xml", "<result httpResponseCode=\"400\" errorCode=\"BadRequest\"/>");
            return;
        }
        String xml = isValid(username, password)
                ? "<result httpResponseCode=\"200\" errorCode=\"\"><authToken>" + issueToken(username) + "</authToken></result>"
                : "<result httpResponseCode=\"401\" errorCode=\"InvalidCredentials\"/>";
        LocalServices.send(exchange, 200, "application/xml", xml);
    }

    /**
     * GET shows a sign-in form; its POST signs in the devices of the uuid and redirects to the
     * app's redirect template (aemm://auth{?errorCode,errorMessage,requestId}).
     */
    synchronized void webSignIn(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            Map<String, List<String>> query = LocalServices.parseQuery(exchange.getRequestURI().getRawQuery());
            String page = "<!DOCTYPE html><html><head><title>Sign in</title></head><body>"
                    + "<form method=\"post\" action=\"/webauth\">"
                    + "<input type=\"hidden\" name=\"uuid\" value=\"" + attribute(LocalServices.first(query, "uuid", "")) + "\">"
                    + "<input type=\"hidden\" name=\"redirect\" value=\"" + attribute(LocalServices.first(query, "redirect", "")) + "\">"
                    + "<p><input name=\"username\" placeholder=\"User name\"></p>"
                    + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                    + "<p><button name=\"action\" value=\"signIn\">Sign in</button>"
                    + "<button name=\"action\" value=\"cancel\">Cancel</button></p></form></body></html>";
            LocalServices.send(exchange, 200, "text/html", page);
            return;
        }
        Map<String, List<String>> form = LocalServices.parseQuery(LocalServices.body(exchange));
        String username = LocalServices.first(form, "username", "");
        Map<String, String> result = new LinkedHashMap<String, String>();
        if ("cancel".equals(LocalServices.first(form, "action", ""))) {
            result.put("errorCode", "user_cancelled");
        } else if (!isValid(username, LocalServices.first(form, "password", ""))) {
            result.put("errorCode", "error");
            result.put("errorMessage", "Invalid user name or password");
        } else if (associate(LocalServices.first(form, "uuid", ""), username) == 0) {
            result.put("errorCode", "error");
            result.put("errorMessage", "Unknown device");
        } else {
            result.put("requestId", "request-" + (++_requests));
        }
        exchange.getResponseHeaders().set("Location", expandRedirect(LocalServices.first(form, "redirect", ""), result));
        LocalServices.send(exchange, 302, "text/plain", "");
    }

    private boolean isValid(String username, String password) {
        Account account = _accounts.get(username);
        return account != null && account.password.equals(password);
    }

    private String issueToken(String username) {
        String token = UUID.randomUUID().toString();
        _tokenUsers.put(token, username);
        return token;
    }

    /** "aemm://auth{?a,b}" with the values given for a and b (form-style query expansion). */
    private static String expandRedirect(String template, Map<String, String> values) {
        Matcher matcher = Pattern.compile("\\{\\?([^}]*)\\}").matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            StringBuilder query = new StringBuilder();
            for (String name : matcher.group(1).split(",")) {
                if (values.containsKey(name)) {
                    query.append(query.length() == 0 ? '?' : '&').append(name).append('=')
                            .append(URLEncoder.encode(values.get(name), StandardCharsets.UTF_8).replace("+", "%20"));
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(query.toString()));
        }
        return matcher.appendTail(result).toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    /** deviceTicket and associatedDevices, which every answer carries. */
    private ObjectNode response(Device device) {
        ObjectNode response = Delivery.JSON.createObjectNode().put("deviceTicket", device.ticket);
        ArrayNode associated = response.putArray("associatedDevices");
        if (device.authToken != null) {
            associated.addObject().put("id", INTEGRATOR).put("authToken", device.authToken);
        }
        return response;
    }

    private static ObjectNode error(int status, String code, String message) {
        return Delivery.JSON.createObjectNode().put("httpStatus", status).put("errorCode", code).put("errorMessage", message);
    }

    private static void sendJson(HttpExchange exchange, int code, ObjectNode body) throws IOException {
        LocalServices.send(exchange, code, "application/json", body.toString());
    }

    private String sign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(_signingKey, "HmacSHA256"));
            return hex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    private static String attribute(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}

// Stands in for the app's API server and its object storage (OSS): a loopback server for tests and local runs.
package localserver;

import com.briteto.p4bu.core.ApiUrls;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves on 127.0.0.1 at an ephemeral port:
 * <ul>
 * <li>POST /api/devices/register: gives the device (by SerialNumber, else MacAddress) an id, the same
 * id on every later registration; reply Data {Id}.</li>
 * <li>POST /api/device-users/login: logs a device in with a token known to the server (see {@link #addUser});
 * reply Data is the session's index table {UserId, UserToken, DeviceId}; an unknown token gets Code 401.</li>
 * <li>POST /api/guards/notify-add: records the notification of the user whose token header it carries.</li>
 * <li>POST /api/applications/batch-pre-apply: reply Data maps each PackageName to its application id,
 * from the catalogue given by {@link #putApplication}; an unknown package is added to it.</li>
 * <li>POST /api/applications/batch-apply: records each request whose ApplicationId is the catalogue's id
 * of its package; any other id fails the whole batch.</li>
 * <li>PUT/GET/HEAD/DELETE /{bucket}/{objectKey}: object storage in path style, as the OSS SDK addresses an
 * IP endpoint; a missing object is a 404 with the OSS error XML.</li>
 * </ul>
 * The API replies are the server envelope {Code, Message, Data}; a token unknown to the server (see
 * {@link #addUser}) gets Code 401.
 */
public final class LocalServer {
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> userIdsByToken = new ConcurrentHashMap<>();
    private final Map<String, String> applicationIds = new ConcurrentHashMap<>();
    private final Map<String, String> deviceIds = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> notifications = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> applyRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> logins = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger nextId = new AtomicInteger(1);

    private LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static LocalServer start() throws IOException {
        LocalServer localServer = new LocalServer();
        localServer.server.start();
        return localServer;
    }

    /** Points the app's API at {@code url} through its own settings: switchAPIUrl 2 and localAPIUrl. */
    public static void pointAppAt(String url) {
        ApiUrls.INSTANCE.setSwitchApiUrl(2);
        ApiUrls.INSTANCE.setLocalApiUrl(url);
    }

    /** Points the app's API at this server. */
    public void pointApp() {
        pointAppAt(getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A logged-in user: requests carrying {@code token} act for {@code userId}. */
    public void addUser(String userId, String token) {
        userIdsByToken.put(token, userId);
    }

    /** An application of the catalogue that approval requests are answered from. */
    public void putApplication(String packageName, String applicationId) {
        applicationIds.put(packageName, applicationId);
    }

    public String getApplicationId(String packageName) {
        return applicationIds.get(packageName);
    }

    public void putObject(String bucket, String objectKey, byte[] data) {
        objects.put(bucket + "/" + objectKey, data);
    }

    /** The object's bytes, or null when nothing was put there. */
    public byte[] getObject(String bucket, String objectKey) {
        return objects.get(bucket + "/" + objectKey);
    }

    /** The devices registered so far: serial number (or MAC address) to device id. */
    public Map<String, String> getDeviceIds() {
        return new HashMap<>(deviceIds);
    }

    /** The notifications received, each the request's fields plus the sender's "UserId". */
    public List<Map<String, Object>> getNotifications() {
        synchronized (notifications) {
            return new ArrayList<>(notifications);
        }
    }

    /** The accepted approval requests, each one request item plus the sender's "UserId" and "Channel". */
    public List<Map<String, Object>> getApplyRequests() {
        synchronized (applyRequests) {
            return new ArrayList<>(applyRequests);
        }
    }

    /** The users logged in so far, one entry per accepted login. */
    public List<String> getLogins() {
        synchronized (logins) {
            return new ArrayList<>(logins);
        }
    }

    /** Every request received, as "METHOD path". */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            requests.add(method + " " + path);
            byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith("/api/")) {
                handleApi(exchange, path, body);
            } else {
                handleObject(exchange, method, path, body);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void handleApi(HttpExchange exchange, String path, byte[] body) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, Object> request = gson.fromJson(new String(body, StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() {}.getType());
        if (request == null) {
            request = new HashMap<>();
        }
        JsonObject reply;
        switch (path) {
            case "/api/devices/register":
                reply = register(request);
                break;
            case "/api/device-users/login":
                reply = login(request);
                break;
            case "/api/guards/notify-add":
                reply = notifyAdd(exchange, request);
                break;
            case "/api/applications/batch-pre-apply":
                reply = batchPreApply(exchange, request);
                break;
            case "/api/applications/batch-apply":
                reply = batchApply(exchange, request);
                break;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
                return;
        }
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject register(Map<String, Object> request) {
        String serial = text(request.get("SerialNumber"));
        String key = serial.isEmpty() ? text(request.get("MacAddress")) : serial;
        if (key.isEmpty()) {
            return envelope(400, "缺少设备序列号", null);
        }
        String id = deviceIds.computeIfAbsent(key, k -> "D" + nextId.getAndIncrement());
        JsonObject data = new JsonObject();
        data.addProperty("Id", id);
        return envelope(200, "注册成功", data);
    }

    private JsonObject login(Map<String, Object> request) {
        String token = text(request.get("Token"));
        String userId = token.isEmpty() ? null : userIdsByToken.get(token);
        if (userId == null) {
            return envelope(401, "登录已失效", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("UserId", userId);
        data.addProperty("UserToken", token);
        data.addProperty("DeviceId", text(request.get("DeviceId")));
        logins.add(userId);
        return envelope(200, "登录成功", data);
    }

    private JsonObject notifyAdd(HttpExchange exchange, Map<String, Object> request) {
        String userId = userOf(exchange);
        if (userId == null) {
            return envelope(401, "登录已失效", null);
        }
        Map<String, Object> notification = new LinkedHashMap<>(request);
        notification.put("UserId", userId);
        notifications.add(notification);
        return envelope(200, "成功", null);
    }

    private JsonObject batchPreApply(HttpExchange exchange, Map<String, Object> request) {
        if (userOf(exchange) == null) {
            return envelope(401, "登录已失效", null);
        }
        JsonObject data = new JsonObject();
        for (Map<String, Object> item : items(request)) {
            String packageName = text(item.get("PackageName"));
            String id = applicationIds.computeIfAbsent(packageName, k -> "A" + nextId.getAndIncrement());
            data.addProperty(packageName, id);
        }
        return envelope(200, "成功", data);
    }

    private JsonObject batchApply(HttpExchange exchange, Map<String, Object> request) {
        String userId = userOf(exchange);
        if (userId == null) {
            return envelope(401, "登录已失效", null);
        }
        List<Map<String, Object>> items = items(request);
        for (Map<String, Object> item : items) {
            String packageName = text(item.get("PackageName"));
            String known = applicationIds.get(packageName);
            if (known == null || !known.equals(text(item.get("ApplicationId")))) {
                return envelope(400, "应用不存在：" + packageName, null);
            }
        }
        for (Map<String, Object> item : items) {
            Map<String, Object> applied = new LinkedHashMap<>(item);
            applied.put("UserId", userId);
            applied.put("Channel", request.get("Channel"));
            applyRequests.add(applied);
        }
        return envelope(200, "成功", null);
    }

    private void handleObject(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        String name = URLDecoder.decode(path.substring(1), "UTF-8");
        int slash = name.indexOf('/');
        if (slash <= 0 || slash == name.length() - 1) {
            sendOssError(exchange, 400, "InvalidObjectName", name);
            return;
        }
        switch (method) {
            case "PUT":
                objects.put(name, body);
                exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
                send(exchange, 200, null, new byte[0]);
                break;
            case "GET":
            case "HEAD": {
                byte[] data = objects.get(name);
                if (data == null) {
                    sendOssError(exchange, 404, "NoSuchKey", name);
                    return;
                }
                exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(data) + "\"");
                if ("HEAD".equals(method)) {
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    send(exchange, 200, "application/octet-stream", data);
                }
                break;
            }
            case "DELETE":
                objects.remove(name);
                send(exchange, 204, null, null);
                break;
            default:
                send(exchange, 405, "text/plain", new byte[0]);
        }
    }

    private void sendOssError(HttpExchange exchange, int status, String code, String name) throws IOException {
        String requestId = String.valueOf(nextId.getAndIncrement());
        exchange.getResponseHeaders().set("x-oss-request-id", requestId);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + code + ": " + escapeXml(name) + "</Message><RequestId>" + requestId
                + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        send(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private String userOf(HttpExchange exchange) {
        // Header names are matched without regard to case: ApkManager sends both "token" and "Token".
        String token = exchange.getRequestHeaders().getFirst("Token");
        return token == null ? null : userIdsByToken.get(token);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Map<String, Object> request) {
        Object list = request.get("requestList");
        List<Map<String, Object>> items = new ArrayList<>();
        if (list instanceof List) {
            for (Object item : (List<Object>) list) {
                if (item instanceof Map) {
                    items.add((Map<String, Object>) item);
                }
            }
        }
        return items;
    }

    private static JsonObject envelope(int code, String message, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("Code", code);
        reply.addProperty("Message", message);
        if (data != null) {
            reply.add("Data", data);
        }
        return reply;
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.getResponseHeaders().set("Date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                .format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.ROOT, "%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

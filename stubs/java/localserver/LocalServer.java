// Stands in for the app's API server and its object storage (OSS): a loopback server for tests and local runs.
package localserver;

import com.briteto.p4bu.core.ApiUrls;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
 * reply Data is the session's index table: UserId, UserToken, DeviceId (a device not yet registered is
 * registered by SerialNumber), this server as the storage Endpoint with {@link #BUCKET}, a credential, the
 * modes and the object paths of the user's and the device's data; an unknown token gets Code 401.</li>
 * <li>POST /api/guards/notify-add: records the notification of the user whose token header it carries.</li>
 * <li>POST /api/applications/batch-pre-apply: reply Data maps each PackageName to its application id,
 * from the catalogue given by {@link #putApplication}; an unknown package is added to it.</li>
 * <li>POST /api/applications/batch-apply: records each request whose ApplicationId is the catalogue's id
 * of its package; any other id fails the whole batch.</li>
 * <li>POST /api/apks/update: the update check; the reply names, for each role given by
 * {@link #putRelease}, the release's version, download URL (an object of the "apks" bucket) and MD5,
 * or carries the licence status set by {@link #setLicenseStatus} as its Code.</li>
 * <li>GET /api/device-users/relationships?deviceUserId=: the parents bound to that device user, as given by
 * {@link #addRelationship}; only the user's own token is answered, else Code 401.</li>
 * <li>/hub/...: the push hub, see {@link HubServer}.</li>
 * <li>PUT/GET/HEAD/DELETE /{bucket}/{objectKey}: object storage in path style, as the OSS SDK addresses an
 * IP endpoint; a missing object is a 404 with the OSS error XML.</li>
 * </ul>
 * The API replies are the server envelope {Code, Message, Data}; a token unknown to the server (see
 * {@link #addUser}) gets Code 401.
 */
public final class LocalServer {
    /** The bucket of the object store that logins name. */
    public static final String BUCKET = "p4bu";
    private static final String[] MODES = {"FREE", "CONTROL"};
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
    private final Map<String, String[]> releases = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, Object>>> relationships = new ConcurrentHashMap<>();
    private volatile int licenseStatus = 200;
    private final HubServer hub = new HubServer();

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

    /** A parent bound to the device user {@code userId}; {@code master} marks the main parent. */
    public void addRelationship(String userId, String parentUserId, String parentName, String phone, boolean master) {
        Map<String, Object> relationship = new LinkedHashMap<>();
        relationship.put("ParentUserId", parentUserId);
        relationship.put("ParentName", parentName);
        relationship.put("Phone", phone);
        relationship.put("IsMaster", master);
        relationships.computeIfAbsent(userId, k -> Collections.synchronizedList(new ArrayList<>())).add(relationship);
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

    /**
     * A release the update check names for {@code role} ("Control" for this app, "Login", "Desktop"
     * or "FreeDesktop"): the APK is served as object apks/{packageName}-{versionCode}.apk and its MD5
     * goes into the reply.
     */
    public void putRelease(String role, String packageName, long versionCode, byte[] apk) {
        String key = packageName + "-" + versionCode + ".apk";
        objects.put("apks/" + key, apk);
        releases.put(role, new String[]{packageName, String.valueOf(versionCode), "/apks/" + key, md5Hex(apk)});
    }

    /** Serves other bytes for the release of {@code role} than the MD5 of its reply says. */
    public void tamperRelease(String role, byte[] apk) {
        objects.put(releases.get(role)[2].substring(1), apk);
    }

    /** The licence status the update check answers: 200, 512 (no licence) or 520 (expired). */
    public void setLicenseStatus(int code) {
        licenseStatus = code;
    }

    public HubServer hub() {
        return hub;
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
            if (path.startsWith("/hub/")) {
                hub.handle(exchange, path, body);
            } else if (path.startsWith("/api/")) {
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
        if ("GET".equals(exchange.getRequestMethod()) && "/api/device-users/relationships".equals(path)) {
            send(exchange, 200, "application/json; charset=utf-8",
                    gson.toJson(relationships(exchange)).getBytes(StandardCharsets.UTF_8));
            return;
        }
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
            case "/api/apks/update":
                reply = update();
                break;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
                return;
        }
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject relationships(HttpExchange exchange) {
        String userId = userOf(exchange);
        String asked = queryParameter(exchange, "deviceUserId");
        if (userId == null || !userId.equals(asked)) {
            return envelope(401, "登录已失效", null);
        }
        List<Map<String, Object>> bound = relationships.getOrDefault(userId, Collections.emptyList());
        synchronized (bound) {
            return envelope(200, "成功", gson.toJsonTree(new ArrayList<>(bound)));
        }
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, StandardCharsets.UTF_8).equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private JsonObject register(Map<String, Object> request) {
        String serial = text(request.get("SerialNumber"));
        String key = serial.isEmpty() ? text(request.get("MacAddress")) : serial;
        if (key.isEmpty()) {
            return envelope(400, "缺少设备序列号", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("Id", deviceId(key));
        return envelope(200, "注册成功", data);
    }

    /** The server's id for the device known by {@code key}, the same on every call. */
    private String deviceId(String key) {
        return deviceIds.computeIfAbsent(key, k -> "D" + nextId.getAndIncrement());
    }

    private JsonObject login(Map<String, Object> request) {
        String token = text(request.get("Token"));
        String userId = token.isEmpty() ? null : userIdsByToken.get(token);
        if (userId == null) {
            return envelope(401, "登录已失效", null);
        }
        // A device that logs in before registering is registered by its serial number.
        String deviceId = text(request.get("DeviceId"));
        String serial = text(request.get("SerialNumber"));
        if (deviceId.isEmpty() && !serial.isEmpty()) {
            deviceId = deviceId(serial);
        }
        JsonObject data = new JsonObject();
        data.addProperty("UserId", userId);
        data.addProperty("UserToken", token);
        data.addProperty("DeviceId", deviceId);
        // The session's storage: this server's object store and a credential issued for the login.
        data.addProperty("Endpoint", getUrl());
        data.addProperty("Bucket", BUCKET);
        data.addProperty("Region", "local");
        data.addProperty("AccessKeyId", "local-" + userId);
        data.addProperty("AccessKeySecret", java.util.UUID.randomUUID().toString());
        data.addProperty("SecurityToken", java.util.UUID.randomUUID().toString());
        JsonArray modes = new JsonArray();
        for (String code : MODES) {
            JsonObject mode = new JsonObject();
            mode.addProperty("Code", code);
            modes.add(mode);
        }
        data.add("Modes", modes);
        // Where the server keeps, or receives, this user's and this device's objects.
        String user = "users/" + userId + "/";
        String device = "devices/" + deviceId + "/";
        data.add("PathStrategys", paths(user + "strategys.json"));
        data.add("PathStrategysSetting", paths(user + "strategys-setting.json"));
        data.add("PathAppPools", paths(user + "app-pools.json"));
        data.addProperty("PathApplyApplication", user + "apply-application.json");
        data.addProperty("PathApplyWebsite", user + "apply-website.json");
        data.addProperty("PathUserApp", user + "user-apps.json");
        data.addProperty("PathDeviceUserInfo", user + "info.json");
        data.addProperty("PathDeviceStatus", device + "status.json");
        data.addProperty("PathDeviceInfo", device + "info.json");
        data.addProperty("PathDeviceLog", device + "log.txt");
        logins.add(userId);
        return envelope(200, "登录成功", data);
    }

    private static JsonArray paths(String path) {
        JsonArray paths = new JsonArray();
        paths.add(path);
        return paths;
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

    private JsonObject update() {
        int status = licenseStatus;
        if (status != 200) {
            return envelope(status, status == 512 ? "许可证不存在" : "许可证已过期", null);
        }
        JsonObject reply = envelope(200, "成功", null);
        release(reply, "Control", null, "Version", "DownloadUrl", "ControlFileMD5");
        for (String role : new String[]{"Login", "Desktop", "FreeDesktop"}) {
            release(reply, role, role + "PackageName", role + "Version", role + "DownloadUrl", role + "FileMD5");
        }
        return reply;
    }

    private void release(JsonObject reply, String role, String packageField, String versionField, String urlField, String md5Field) {
        String[] release = releases.get(role);
        if (release == null) {
            return;
        }
        if (packageField != null) {
            reply.addProperty(packageField, release[0]);
        }
        reply.addProperty(versionField, release[1]);
        reply.addProperty(urlField, getUrl() + release[2]);
        reply.addProperty(md5Field, release[3]);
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

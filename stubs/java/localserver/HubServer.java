// Stands in for the cloud push hub that commands the devices: a message queue per device on the local server.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Served by {@link LocalServer} under /hub: GET /hub/poll?device=ID answers the device's next
 * pushed message (waiting up to 10 s, else 204); POST /hub/send?device=ID records a message from
 * the device.
 */
public final class HubServer {
    private final Map<String, BlockingQueue<String>> queues = new ConcurrentHashMap<>();
    private final Set<String> polled = ConcurrentHashMap.newKeySet();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    HubServer() {
    }

    /** Queues a message for the device. */
    public void push(String deviceId, String message) {
        queue(deviceId).add(message);
    }

    /** True once the device has polled the hub. */
    public boolean isConnected(String deviceId) {
        return polled.contains(deviceId);
    }

    /** The messages the devices sent, in order. */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    void handle(HttpExchange exchange, String path, byte[] body) throws IOException {
        String device = device(exchange);
        if ("/hub/poll".equals(path) && "GET".equals(exchange.getRequestMethod())) {
            polled.add(device);
            String message;
            try {
                message = queue(device).poll(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                message = null;
            }
            if (message == null) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else if ("/hub/send".equals(path) && "POST".equals(exchange.getRequestMethod())) {
            received.add(new String(body, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private BlockingQueue<String> queue(String deviceId) {
        return queues.computeIfAbsent(deviceId, k -> new LinkedBlockingQueue<>());
    }

    private static String device(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("device=")) {
                    return URLDecoder.decode(part.substring(7), "UTF-8");
                }
            }
        }
        return "";
    }
}

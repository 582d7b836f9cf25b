// Stands in for the vendor cloud push SDK (not served): long-polls the hub stand-in over HTTP and posts messages to it.
package cloudpush;

import network.HttpHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One device's connection to the hub at {@code baseUrl}: GET /hub/poll waits for the next message
 * (204 when none came in time), POST /hub/send hands one to the hub. Each received message goes to
 * the listener on the client's own thread.
 */
public final class CloudPushClient {

    public interface Listener {
        void onMessage(String message);
    }

    private final String baseUrl;
    private final String deviceId;
    private final Listener listener;
    private volatile boolean running;
    private volatile boolean connected;
    private Thread thread;

    public CloudPushClient(String baseUrl, String deviceId, Listener listener) {
        this.baseUrl = baseUrl;
        this.deviceId = deviceId;
        this.listener = listener;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::loop, "cloud-push");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        connected = false;
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
    }

    /** True while the current poll has reached the hub. */
    public boolean isConnected() {
        return connected;
    }

    /** Posts a message to the hub; false when it could not be delivered. */
    public boolean send(String message) {
        try {
            HttpURLConnection connection = open("/hub/send");
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(message.getBytes(StandardCharsets.UTF_8));
                }
                return connection.getResponseCode() / 100 == 2;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private void loop() {
        while (running) {
            try {
                HttpURLConnection connection = open("/hub/poll");
                try {
                    connection.setReadTimeout(30_000);
                    // Connected once the poll has reached the hub, while it waits for a message.
                    connection.connect();
                    connected = running;
                    int status = connection.getResponseCode();
                    connected = running && status / 100 == 2;
                    if (status == 200) {
                        // A message the hub has handed out is delivered, even after a stop.
                        try (InputStream in = connection.getInputStream()) {
                            listener.onMessage(HttpHelper.readText(in));
                        }
                    } else if (!connected) {
                        pause();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                connected = false;
                pause();
            }
        }
    }

    private HttpURLConnection open(String path) throws IOException {
        String url = baseUrl + path + "?device=" + URLEncoder.encode(deviceId, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        return connection;
    }

    private void pause() {
        try {
            Thread.sleep(2_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

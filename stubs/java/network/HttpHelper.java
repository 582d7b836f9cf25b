// Stands in for the RxHttp-style request builder (not served): sends JSON POSTs over HttpURLConnection, parses replies with Gson.
package network;

import app.ui.util.RequestStatusException;

import com.google.gson.Gson;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpHelper {
    private static final Gson GSON = new Gson();

    private HttpHelper() {
    }

    /** A JSON POST to {@code url}; format arguments fill its %-placeholders, as String.format does. */
    public static JsonParam postJson(String url, Object... formatArgs) {
        String target = formatArgs == null || formatArgs.length == 0 ? url : String.format(url, formatArgs);
        return new JsonParam(target);
    }

    /** The request being built: headers, JSON body fields, then {@link #h} sends it. */
    public static final class JsonParam {
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, Object> fields = new LinkedHashMap<>();

        JsonParam(String url) {
            this.url = url;
        }

        /** Adds a header. */
        public JsonParam m(String key, String value) {
            headers.put(key, value);
            return this;
        }

        /** Adds a field of the JSON body. */
        public JsonParam D(String key, Object value) {
            fields.put(key, value);
            return this;
        }

        /**
         * Sends the request on an IO thread at each subscription and parses the reply body into
         * {@code type}. A status outside 2xx ends in RequestStatusException.
         */
        public <T> Observable<T> h(Class<T> type) {
            return Observable.fromCallable(() -> GSON.fromJson(execute(), type)).subscribeOn(Schedulers.io());
        }

        private String execute() throws IOException {
            return send("POST", url, headers, GSON.toJson(fields));
        }
    }

    /**
     * Sends one request ({@code body} null for none) and returns the reply body. A status outside
     * 2xx ends in RequestStatusException.
     */
    static String send(String method, String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                String message = connection.getResponseMessage();
                throw new RequestStatusException(status, status + " " + (message == null ? "" : message) + " " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return readText(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The whole of {@code in} as UTF-8 text. */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

// Stands in for the RxHttp-generated request entry (not served): sends GETs to the app's API over HttpURLConnection, parses replies with Gson.
package network;

import app.ui.util.RequestStatusException;

import com.google.gson.Gson;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ApiRequests {
    private static final Gson GSON = new Gson();

    private ApiRequests() {
    }

    /** A GET of {@code path} under the API base the app is set to (see ApiConfig). */
    public static GetParam get(String path) {
        return new GetParam(ApiConfig.buildUrl(path));
    }

    /** The request being built: headers, query parameters, then {@link #asClass} sends it. */
    public static final class GetParam {
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, String> query = new LinkedHashMap<>();

        GetParam(String url) {
            this.url = url;
        }

        public GetParam addHeader(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public GetParam addQuery(String key, Object value) {
            query.put(key, String.valueOf(value));
            return this;
        }

        /**
         * Sends the request on an IO thread at each subscription and parses the reply body into
         * {@code type}. A status outside 2xx ends in RequestStatusException.
         */
        public <T> Observable<T> asClass(Class<T> type) {
            return Observable.fromCallable(() -> GSON.fromJson(execute(), type)).subscribeOn(Schedulers.io());
        }

        private String fullUrl() throws UnsupportedEncodingException {
            StringBuilder target = new StringBuilder(url);
            char separator = url.contains("?") ? '&' : '?';
            for (Map.Entry<String, String> entry : query.entrySet()) {
                target.append(separator)
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                separator = '&';
            }
            return target.toString();
        }

        private String execute() throws IOException {
            String target = fullUrl();
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            try {
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(30_000);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    String message = connection.getResponseMessage();
                    throw new RequestStatusException(status, status + " " + (message == null ? "" : message) + " " + target);
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}

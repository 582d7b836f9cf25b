// Stands in for the RxHttp-generated request entry (not served): sends GETs to the app's API over HttpURLConnection, parses replies with Gson.
package network;

import com.google.gson.Gson;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
            return HttpHelper.send("GET", fullUrl(), headers, null);
        }
    }
}

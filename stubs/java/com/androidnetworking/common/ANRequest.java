// Stands in for Fast Android Networking's request (not served): downloads on a worker thread over HttpURLConnection.
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ANRequest {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Object tag;
    /**
     * Only stored and returned here: nothing orders downloads by it, whereas the library's
     * executor runs higher priorities first.
     */
    private final Priority priority;
    private DownloadProgressListener progressListener;

    ANRequest(DownloadBuilder builder) {
        this.url = builder.url;
        this.dirPath = builder.dirPath;
        this.fileName = builder.fileName;
        this.tag = builder.tag;
        this.priority = builder.priority;
    }

    public Object getTag() {
        return tag;
    }

    public Priority getPriority() {
        return priority;
    }

    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    /** Starts the download; the listeners are called on the download's worker thread. */
    public void startDownload(DownloadListener listener) {
        EXECUTOR.execute(() -> {
            try {
                download();
            } catch (ANError error) {
                // Unlike the library, which by default delivers onError, onDownloadComplete and
                // progress on the main thread, this stub calls them on the pool thread.
                listener.onError(error);
                return;
            }
            listener.onDownloadComplete();
        });
    }

    private void download() throws ANError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new ANError(status, "responseFromServerError", null);
            }
            long total = connection.getContentLengthLong();
            File dir = new File(dirPath);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new ANError(0, "connectionError", new IOException("cannot create " + dirPath));
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (progressListener != null) {
                        progressListener.onProgress(done, total);
                    }
                }
            }
        } catch (IOException e) {
            throw new ANError(0, "connectionError", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private Object tag;
        private Priority priority = Priority.MEDIUM;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public DownloadBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}

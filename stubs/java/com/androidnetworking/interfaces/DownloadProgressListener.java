// Stands in for Fast Android Networking's download progress listener (not served).
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {
    /** {@code totalBytes} is -1 when the server does not tell the length. */
    void onProgress(long bytesDownloaded, long totalBytes);
}

/*
 * Downloads a URL into a local file. Nothing runs until the returned Await is awaited, and the
 * work then moves to the IO dispatcher. A non-2xx HTTP status is refused, the body is copied to
 * the file in 8 KB chunks, and the listener hears the percentage only when it changes. On any
 * error the partial file is deleted and the error rethrown, and an HTTP connection is always
 * disconnected.
 */
package network

import rxhttp.Await
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Downloads a file to a path; the download runs on an IO thread when awaited. */
object FileDownloader {

    /** Hears the progress of a download in percent. */
    fun interface ProgressListener {
        fun onProgress(progress: Int)
    }

    /** The file at [path] once fully written; a partial file is removed when the download fails. */
    fun download(url: String, path: String, listener: ProgressListener): Await<File> = Await {
        withContext(Dispatchers.IO) {
            val file = File(path)
            // Creates missing parent folders so that opening the output stream does not fail; a
            // bare file name has no parent and skips this.
            file.parentFile?.mkdirs()
            val connection = URL(url).openConnection()
            try {
                connection.connectTimeout = 10_000
                connection.readTimeout = 60_000
                if (connection is HttpURLConnection) {
                    val status = connection.responseCode
                    // Reading responseCode sends the request, so an error status such as 404
                    // throws before any file is written.
                    if (status !in 200..299) throw IOException("download $url: HTTP $status")
                }
                val total = connection.contentLengthLong
                var done = 0L
                var lastProgress = -1
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            // With total 20000, the chunks bring done to 8192, 16384 and 20000, so
                            // the listener hears 40, 81 and 100. With an unknown length (-1), it
                            // hears 0 once.
                            val progress = if (total > 0) (done * 100 / total).toInt() else 0
                            if (progress != lastProgress) {
                                lastProgress = progress
                                listener.onProgress(progress)
                            }
                        }
                    }
                }
                file
            } catch (t: Throwable) {
                // Removes the partial file, then rethrows the same error, cancellation included.
                file.delete()
                throw t
            } finally {
                (connection as? HttpURLConnection)?.disconnect()
            }
        }
    }
}

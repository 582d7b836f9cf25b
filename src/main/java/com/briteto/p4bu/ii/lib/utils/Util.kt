package com.briteto.p4bu.ii.lib.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.toBitmap
import com.briteto.p4bu.common.oss.OssHelper
import com.briteto.p4bu.common.utils.GsonUtils
import com.briteto.p4bu.core.P4buApplication
import java.io.File
import java.io.IOException
import network.FileDownloader

object Util {

    private const val TAG = "P4buUtil"

    /** The first item that matches, or null. */
    @JvmStatic
    fun <T> findMatch(list: List<T>?, predicate: (T) -> Boolean): T? = list?.firstOrNull(predicate)

    @JvmStatic
    fun dumpException(t: Throwable): String = t.stackTraceToString()

    /**
     * Writes the user apps of every mode as JSON and uploads it to [path] in the device's storage,
     * replacing what was there.
     */
    suspend fun uploadUserAppsDirCover(context: Context, path: String): Boolean {
        val file = File(context.cacheDir, "user_apps.json")
        file.writeText(GsonUtils.jsonCreate(P4buApplication.db.userAppTables))
        return OssHelper.uploadFile(path, file.absolutePath)
    }

    /** Writes the drawable as a PNG named [fileName] in the cache folder; its path, or null. */
    fun drawableToFile(drawable: Drawable, fileName: String): String? {
        val file = File(LogUtils.context.cacheDir, fileName)
        return try {
            file.outputStream().use { drawable.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            file.absolutePath
        } catch (e: Exception) {
            LogUtils.e(TAG, "drawableToFile $fileName", e)
            null
        }
    }

    /**
     * Download into the cache folder, reporting whole percents (0 first). Returns the file's path,
     * or null when the download fails or the file does not match a non-empty [md5].
     */
    suspend fun downloadFile(url: String, md5: String, progress: (Double) -> Unit): String? {
        val file = File(LogUtils.context.cacheDir, url.substringAfterLast('/').substringBefore('?'))
        progress(0.0)
        try {
            FileDownloader.download(url, file.path) { progress(it.toDouble()) }.await()
        } catch (e: IOException) {
            LogUtils.e(TAG, "downloadFile $url", e)
            return null
        }
        if (md5.isNotEmpty() && !md5.equals(FileUtils.getFileMD5ToString(file.path), ignoreCase = true)) {
            LogUtils.e(TAG, "downloadFile md5 mismatch $url")
            file.delete()
            return null
        }
        return file.absolutePath
    }
}

package com.briteto.p4bu.common.oss

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.ii.lib.utils.LogUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The device's cloud storage: objects of the bucket that the index table names, reached with the
 * index table's endpoint and temporary credentials. The client is rebuilt whenever the index hands
 * out other storage settings, so a new login or refreshed credentials take effect at the next call.
 */
object OssHelper {
    private const val TAG = "P4buOssHelper"

    private var client: OSS? = null
    private var clientSettings = ""

    @JvmStatic
    fun getInstance(): OssHelper = this

    /** Builds the client from the current index; before a login gives storage settings there is none. */
    fun init() {
        LogUtils.d(TAG, "init client=${client() != null}")
    }

    /**
     * The public address of the bucket, without a trailing slash, as the storage client addresses
     * objects; empty while the index names no storage.
     */
    val baseUrl: String
        get() {
            val oss = client() ?: return ""
            return oss.presignPublicObjectURL(DeviceUserManager.getInstance().indexTable.Bucket, "").trimEnd('/')
        }

    /** The object's text (UTF-8), or null when it is missing or cannot be read. */
    suspend fun downloadString(path: String): String? = withContext(Dispatchers.IO) {
        try {
            val oss = client() ?: throw IllegalStateException("no storage settings in the index")
            val result = oss.getObject(GetObjectRequest(DeviceUserManager.getInstance().indexTable.Bucket, path))
            result.objectContent.use { String(it.readBytes(), Charsets.UTF_8) }
        } catch (t: Throwable) {
            LogUtils.w(TAG, "downloadString path=$path Throwable=$t")
            null
        }
    }

    /** Puts the local file at the object key; false when the upload fails. */
    suspend fun uploadFile(objectKey: String, localPath: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val oss = client() ?: throw IllegalStateException("no storage settings in the index")
            oss.putObject(PutObjectRequest(DeviceUserManager.getInstance().indexTable.Bucket, objectKey, localPath))
            LogUtils.d(TAG, "uploadFile $localPath -> $objectKey")
            true
        } catch (t: Throwable) {
            LogUtils.w(TAG, "uploadFile objectKey=$objectKey Throwable=$t")
            false
        }
    }

    /** Puts the JSON text at the object key through a cache file; false when the upload fails. */
    suspend fun uploadJson(objectKey: String, json: String?): Boolean {
        val file = withContext(Dispatchers.IO) {
            File.createTempFile("oss", ".json", LogUtils.context.cacheDir).apply { writeText(json ?: "") }
        }
        return try {
            uploadFile(objectKey, file.absolutePath)
        } finally {
            file.delete()
        }
    }

    @Synchronized
    private fun client(): OSS? {
        val index = DeviceUserManager.getInstance().indexTable
        if (index.Endpoint.isEmpty() || index.Bucket.isEmpty()) {
            return null
        }
        val settings = listOf(index.Endpoint, index.AccessKeyId, index.AccessKeySecret, index.SecurityToken).joinToString("\n")
        if (client == null || settings != clientSettings) {
            val credentials = OSSStsTokenCredentialProvider(index.AccessKeyId, index.AccessKeySecret, index.SecurityToken)
            client = OSSClient(LogUtils.context, index.Endpoint, credentials, ClientConfiguration())
            clientSettings = settings
        }
        return client
    }
}

package com.briteto.p4bu.ii.lib.utils

import com.briteto.p4bu.core.ApiUrls
import com.briteto.p4bu.core.lib.data.MemoryDb

/** Server paths: API paths go through ApiConfig.buildUrl, object paths are in cloud storage. */
object UrlUtils {

    /** The user-app object path the server hands out in the index. */
    fun getUploadUserAppDir(): String = MemoryDb.getInstance().getIndex().PathUserApp

    /** The object folder of app icons; it ends in a slash. */
    fun getUploadIconDir(): String = "icons/"

    fun batchpreapply(): String = "/api/applications/batch-pre-apply"

    fun batchapply(): String = "/api/applications/batch-apply"

    fun getUpdateApkUrl(): String = ApiUrls.INSTANCE.apiUrl + "/api/apks/update"

    fun getToClass(): String = ApiUrls.INSTANCE.webBaseUrl + "toclass"
}

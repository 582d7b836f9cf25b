package com.briteto.p4bu.log.uselog

import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.google.gson.Gson
import java.io.File

/**
 * The device-use log: one JSON line per entry (time, type, title, content), appended to
 * [FILE_NAME] in the app's files dir. Every form below writes through [write].
 */
object DeviceUseLogger {
    const val FILE_NAME = "device_use.log"

    private val gson = Gson()

    private class Entry(val time: Long, val type: DeviceUseType, val title: String?, val content: String?)

    @JvmStatic
    @JvmOverloads
    fun log(type: DeviceUseType, content: String? = null) = write(type, null, content)

    @JvmStatic
    fun log(type: DeviceUseType, title: String?, content: String?) = write(type, title, content)

    /** Logs the readable title of a [type] event. */
    @JvmStatic
    fun logTitle(type: DeviceUseType, content: String?) = write(type, content, null)

    @JvmStatic
    fun logResult(type: DeviceUseType, result: String, detail: String?) = write(type, result, detail)

    @JvmStatic
    fun logEvent(type: DeviceUseType, msg: String?) = write(type, null, msg)

    @JvmStatic
    @JvmOverloads
    fun record(type: DeviceUseType, title: String? = null, content: String?) = write(type, title, content)

    /** Records the readable text of a [type] event, like [logTitle]. */
    @JvmStatic
    fun recordDetail(type: DeviceUseType, detail: String?) = write(type, detail, null)

    /** Reports the readable text of a [type] event, like [logTitle]. */
    @JvmStatic
    fun report(type: DeviceUseType, detail: String?) = write(type, detail, null)

    @Synchronized
    private fun write(type: DeviceUseType, title: String?, content: String?) {
        File(LogUtils.context.filesDir, FILE_NAME)
            .appendText(gson.toJson(Entry(System.currentTimeMillis(), type, title, content)) + "\n")
    }
}

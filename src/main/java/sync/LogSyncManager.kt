package sync

import com.briteto.p4bu.common.oss.OssHelper
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.log.uselog.DeviceUseLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * Sends the device-use log (DeviceUseLogger's file) to object storage under the index's
 * PathDeviceLog. Each upload replaces the stored object with the whole file. Nothing is sent
 * without a path (not logged in) or without log entries.
 */
object LogSyncManager {
    private const val TAG = "P4buLogSync"

    fun getInstance() = this

    fun sync() {
        val remote = P4buApplication.db.getIndex().PathDeviceLog
        val local = File(LogUtils.context.filesDir, DeviceUseLogger.FILE_NAME)
        if (remote.isEmpty() || !local.isFile || local.length() == 0L) {
            LogUtils.d(TAG, "sync skipped: path=$remote, log size=${local.length()}")
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                OssHelper.getInstance().uploadFile(remote, local.absolutePath)
                LogUtils.d(TAG, "device use log sent to $remote")
            } catch (e: Throwable) {
                LogUtils.e(TAG, "sync failed", e)
            }
        }
    }
}

package sync

import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.utils.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Brings the device's settings from the server into the memory store: the device status object
 * at the index's PathDeviceStatus (the switch states). Without a path (not logged in) nothing is
 * read. A failed download leaves the stored status as it was.
 */
object ConfigSync {
    private const val TAG = "P4buConfigSync"

    fun getInstance() = this

    fun sync() {
        val db = P4buApplication.db
        if (db.getIndex().PathDeviceStatus.isEmpty()) {
            LogUtils.d(TAG, "sync skipped: no device status path")
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                db.updateDeviceStatus(db.downloadDeviceStatus())
                LogUtils.d(TAG, "device status synced")
            } catch (e: Throwable) {
                LogUtils.e(TAG, "sync failed", e)
            }
        }
    }
}

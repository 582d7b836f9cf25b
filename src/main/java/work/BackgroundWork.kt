package work

import android.os.Handler
import android.os.HandlerThread
import com.briteto.p4bu.ii.lib.utils.LogUtils
import sync.ConfigSync
import sync.LogSyncManager

/**
 * The work the app repeats in the background after start-up: on its own thread, every
 * [INTERVAL_MS] it syncs the settings and sends the device-use log again. Started once per
 * process; later calls to [start] do nothing.
 */
object BackgroundWork {
    private const val TAG = "P4buBackgroundWork"
    const val INTERVAL_MS = 15 * 60 * 1000L

    private var handler: Handler? = null

    val instance get() = this

    private val syncTask = object : Runnable {
        override fun run() {
            try {
                ConfigSync.getInstance().sync()
                LogSyncManager.getInstance().sync()
            } catch (e: Throwable) {
                LogUtils.e(TAG, "background sync failed", e)
            }
            handler?.postDelayed(this, INTERVAL_MS)
        }
    }

    @Synchronized
    fun start() {
        if (handler != null) return
        val thread = HandlerThread("background_work")
        thread.start()
        handler = Handler(thread.looper).apply { postDelayed(syncTask, INTERVAL_MS) }
    }
}

package startup

import android.os.SystemClock
import com.briteto.p4bu.ii.lib.utils.LogUtils

/**
 * Times the application's start-up: [start] marks the beginning (a later call marks it again),
 * [finish] logs the time since the last mark.
 */
object StartupTracker {
    private const val TAG = "P4buStartupTracker"

    private var startedAt = 0L

    fun getInstance() = this

    @Synchronized
    fun start() {
        startedAt = SystemClock.elapsedRealtime()
    }

    @Synchronized
    fun finish() {
        LogUtils.i(TAG, "start-up took " + (SystemClock.elapsedRealtime() - startedAt) + " ms")
    }
}

package util

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.permguide.PermissionGuidanceManager
import com.briteto.p4bu.ii.lib.utils.LogUtils

/** Checks the permission guidance's step again after a delay, when its settings page is done. */
object DelayRunner {

    private const val TAG = "P4buDelayRunner"

    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun schedule(context: Context, delayMs: Int, tag: String) {
        LogUtils.d(TAG, "schedule ${delayMs}ms from $tag")
        handler.postDelayed({ PermissionGuidanceManager.instance.checkResult(context.applicationContext) }, delayMs.toLong())
    }
}

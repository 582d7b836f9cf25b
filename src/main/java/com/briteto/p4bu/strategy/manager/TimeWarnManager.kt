package com.briteto.p4bu.strategy.manager

import android.os.Handler
import android.os.Looper
import com.briteto.p4bu.common.utils.ToastUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils

/**
 * The warnings shown ahead of a time lock. Each one waits on the main looper until its time; a
 * change of mode or a new schedule clears the ones still waiting.
 */
class TimeWarnManager private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private val warns = ArrayList<Runnable>()

    /** Shows [text] [delayMillis] from now; a delay of zero or less shows it at once. */
    fun addTimeWarn(delayMillis: Long, text: String) {
        val warn = object : Runnable {
            override fun run() {
                synchronized(warns) { warns.remove(this) }
                LogUtils.i(TAG, "timeWarn $text")
                ToastUtils.show(text)
            }
        }
        synchronized(warns) { warns.add(warn) }
        handler.postDelayed(warn, delayMillis.coerceAtLeast(0L))
    }

    fun clearTimeWarn() {
        synchronized(warns) {
            warns.forEach { handler.removeCallbacks(it) }
            warns.clear()
        }
    }

    companion object {
        private const val TAG = "P4buTimeWarnMngr"
        private val instance = TimeWarnManager()

        @JvmStatic
        fun getInstance(): TimeWarnManager = instance
    }
}

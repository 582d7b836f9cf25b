package com.briteto.p4bu.app.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.briteto.p4bu.ii.lib.utils.LogUtils

/**
 * The system's minute tick (ACTION_TIME_TICK), handed to every listener added.
 */
class TimeTickMgr private constructor() {

    fun interface TickListener {
        fun onTick()
    }

    private val listeners = java.util.concurrent.CopyOnWriteArrayList<TickListener>()
    private var registeredWith: Context? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_TIME_TICK) tick()
        }
    }

    /** Adds [listener]; the first one starts listening to the tick in the app's context. */
    @Synchronized
    fun addTickListener(listener: TickListener) {
        listeners.add(listener)
        if (registeredWith !== LogUtils.context) {
            LogUtils.context.registerReceiver(receiver, IntentFilter(Intent.ACTION_TIME_TICK))
            registeredWith = LogUtils.context
        }
    }

    fun removeTickListener(listener: TickListener) {
        listeners.remove(listener)
    }

    /** Tells every listener that a minute has passed. */
    fun tick() {
        listeners.forEach { it.onTick() }
    }

    companion object {
        private val instance = TimeTickMgr()

        @JvmStatic
        fun getInstance(): TimeTickMgr = instance
    }
}

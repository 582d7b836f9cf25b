package com.briteto.p4bu.ii.lib.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

/**
 * The lib's logger (android.util.Log under the caller's tag) and its start-up hook: the lib's
 * helpers cannot see the application class, so [init], called first thing in the application's
 * onCreate, hands them the application context.
 */
object LogUtils {

    /** The application context handed in by [init]; the lib's helpers read it. */
    @SuppressLint("StaticFieldLeak")
    @JvmStatic
    lateinit var context: Context
        private set

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun v(tag: String?, msg: String?) {
        Log.v(tag, msg.toString())
    }

    @JvmStatic
    fun d(tag: String?, msg: String?) {
        Log.d(tag, msg.toString())
    }

    @JvmStatic
    fun i(tag: String?, msg: String?) {
        Log.i(tag, msg.toString())
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String?, msg: String?, tr: Throwable? = null) {
        Log.w(tag, msg.toString(), tr)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String?, msg: String?, tr: Throwable? = null) {
        Log.e(tag, msg.toString(), tr)
    }
}

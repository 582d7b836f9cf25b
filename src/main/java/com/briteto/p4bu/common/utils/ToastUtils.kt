package com.briteto.p4bu.common.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.briteto.p4bu.ii.lib.utils.LogUtils

/**
 * The app's one toast: a short toast on the main thread from the application context. A new
 * text replaces the one still showing, so a run of progress texts does not queue up.
 * The other names are the same call.
 */
object ToastUtils {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var current: Toast? = null

    val instance: ToastUtils
        get() = this

    @JvmStatic
    fun show(text: String) {
        mainHandler.post {
            current?.cancel()
            current = Toast.makeText(LogUtils.context, text, Toast.LENGTH_SHORT).apply { show() }
        }
    }

    fun showToast(text: String) = show(text)

    fun showText(text: String) = show(text)

    fun showProgress(text: String) = show(text)

    fun showError(text: String) = show(text)

    fun showResource(resId: Int) = show(LogUtils.context.getString(resId))

    fun showToastRes(resId: Int) = show(LogUtils.context.getString(resId))
}

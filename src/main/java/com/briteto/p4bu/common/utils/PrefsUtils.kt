package com.briteto.p4bu.common.utils

import android.content.Context

/** Reads from the app's default preferences file, the store PrefsHelper uses. */
object PrefsUtils {

    fun getBoolean(context: Context, key: String, defValue: Boolean): Boolean =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            .getBoolean(key, defValue)
}

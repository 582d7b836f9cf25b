package com.briteto.p4bu.common.utils

import android.content.Context
import com.briteto.p4bu.ii.lib.utils.PrefsHelper

/** Reads from the app's default preferences file, the store PrefsHelper uses. */
object PrefsUtils {

    fun getBoolean(context: Context, key: String, defValue: Boolean): Boolean =
        PrefsHelper.store(context).getBoolean(key, defValue)
}

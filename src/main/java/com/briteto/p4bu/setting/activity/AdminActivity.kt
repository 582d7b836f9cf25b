package com.briteto.p4bu.setting.activity

import android.app.Activity
import android.content.Intent
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.utils.LogUtils

/** The hidden admin screen, opened through the admin door of the settings and web screens. */
class AdminActivity : Activity() {

    companion object {
        private const val TAG = "P4buAdminActivity"

        /** Opens the admin screen; [tag] names the door in the log. */
        @JvmStatic
        fun start(tag: String) {
            LogUtils.d(TAG, "start from $tag")
            val context = P4buApplication.context
            context.startActivity(Intent(context, AdminActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        @JvmStatic
        fun startClick(tag: String) = onEntryClick(tag)

        @JvmStatic
        fun onEntryClick(tag: String) {
            LogUtils.d(TAG, "door click from $tag")
        }

        @JvmStatic
        fun onEntryLongClick(tag: String) = start(tag)
    }
}

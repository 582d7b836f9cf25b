package com.briteto.p4bu.notice

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.briteto.p4bu.core.P4buApplication
import resources.R

/**
 * The notice page of the account screen: the notices the guardian sent to this device. No notice
 * reaches the device yet, so the page says that there are none.
 */
class NoticeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)
        requireViewById<TextView>(R.id.tv_notice_empty).setText(R.string.notice_empty)
    }

    companion object {
        const val EXTRA_FROM_PUSH = "fromPush"

        /** Opens the page from the app context; [fromPush] tells whether a pushed notice opened it. */
        @JvmStatic
        fun show(fromPush: Boolean) {
            val context = P4buApplication.context
            context.startActivity(
                Intent(context, NoticeActivity::class.java)
                    .putExtra(EXTRA_FROM_PUSH, fromPush)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}

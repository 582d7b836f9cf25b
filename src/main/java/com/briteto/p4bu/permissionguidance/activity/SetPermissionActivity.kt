/*
 * Builds a scrolling vertical list in code and refills it on each resume from the PermissionBean
 * values that need requesting, so a permission granted on another page shows as open when the user
 * comes back. onCreate creates the list before onResume fills it. With the auto extra set,
 * onCreate also hands the first permission not yet open to autoSetPermission.
 */
package com.briteto.p4bu.permissionguidance.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.permissionguidance.bean.PermissionBean
import resources.R

/**
 * Lists the permissions the app still needs on this device; tapping one opens the page where it
 * is granted. Started with auto set, the first closed one is set through the auto-clicker.
 */
class SetPermissionActivity : Activity() {

    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.set_permission_title)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(list) })
        // Only the first closed permission, in the order of PermissionBean.values(), is auto-set;
        // when all are open, nothing is.
        if (intent.getBooleanExtra(EXTRA_AUTO, false)) {
            PermissionBean.values().firstOrNull { !it.isOpenState(this) }?.autoSetPermission(this, this, null)
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears the rows of the previous resume so they are not stacked twice.
        list.removeAllViews()
        PermissionBean.values().filter { it.needReq() }.forEach { bean ->
            val open = bean.isOpenState(this)
            list.addView(TextView(this).apply {
                val padding = (16 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                text = getString(if (open) R.string.set_permission_open else R.string.set_permission_closed, getString(bean.titleRes))
                // Only closed rows react to a tap; open rows get no listener.
                if (!open) setOnClickListener { bean.requestPermission(this@SetPermissionActivity, this@SetPermissionActivity) }
            })
        }
    }

    companion object {
        const val EXTRA_AUTO = "auto"

        /** [from] names the caller in the log. */
        @JvmStatic
        fun start(context: Context, auto: Boolean, from: String) {
            LogUtils.d("P4buSetPermission", "start from $from auto=$auto")
            val intent = Intent(context, SetPermissionActivity::class.java).putExtra(EXTRA_AUTO, auto)
            // A context that is not an Activity has no task to start into, so a new task is asked
            // for.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}

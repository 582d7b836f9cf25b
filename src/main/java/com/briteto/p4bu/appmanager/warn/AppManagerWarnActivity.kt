/*
 * Shows a full-screen warning about a package and, once dismissed, carries out the follow-up its
 * action names. show, or showDelayed on the main looper, packs the model's package, message and
 * action into intent extras. initView reads them back into warnPackage and action. The confirm
 * button and Back both lead to close, which acts on the action and then finishes the screen.
 */
package com.briteto.p4bu.appmanager.warn

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import app.manager.WarnAction
import app.resources.LayoutIds
import app.systemban.AppBanManager
import base.BaseActivity
import resources.R as AppR
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.utils.LogUtils

/**
 * The warning screen over a blocked or kept app. Its button closes it and does what the
 * warning's [WarnAction] says.
 */
class AppManagerWarnActivity : BaseActivity(LayoutIds.activity_app_manager_warn) {

    private var warnPackage: String = ""
    /**
     * FSetItem is the fallback and only closes the screen.
     */
    private var action: WarnAction = WarnAction.FSetItem

    override fun initView() {
        warnPackage = intent.getStringExtra(EXTRA_PACKAGE).orEmpty()
        // A missing extra falls back to FSetItem, but a string that names no WarnAction makes
        // valueOf throw.
        action = WarnAction.valueOf(intent.getStringExtra(EXTRA_ACTION) ?: WarnAction.FSetItem.name)
        findViewById<TextView>(AppR.id.warn_message)!!.text = intent.getStringExtra(EXTRA_MESSAGE).orEmpty()
        findViewById<Button>(AppR.id.warn_confirm)!!.setOnClickListener { close() }
    }

    /**
     * Back does the same as the confirm button, so the warning's action still runs.
     */
    override fun onBackPressed() {
        close()
    }

    private fun close() {
        LogUtils.d(TAG, "close action=$action package=$warnPackage")
        when (action) {
            WarnAction.FApp -> AppBanManager.returnToDesktop(false)
            WarnAction.FAudio -> {
                // With no package given, only the return to the desktop happens.
                if (warnPackage.isNotEmpty()) {
                    (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).killBackgroundProcesses(warnPackage)
                }
                AppBanManager.returnToDesktop(false)
            }
            // Relaunches the kept app in a new task; if the package has no launch intent, the
            // warning just closes.
            WarnAction.FKeepApp -> packageManager.getLaunchIntentForPackage(warnPackage)?.let {
                startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            WarnAction.FMdmTip, WarnAction.FSetItem -> Unit
        }
        // Runs for every action, after its follow-up has been started.
        finish()
    }

    companion object {
        private const val TAG = "P4buAppManagerWarn"
        const val EXTRA_PACKAGE = "warn_package"
        const val EXTRA_ACTIVITY = "warn_activity"
        const val EXTRA_MESSAGE = "warn_message"
        const val EXTRA_ACTION = "warn_action"

        @JvmStatic
        fun show(model: AppManagerWarnModel) {
            val context = P4buApplication.context
            // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK; the other flags
            // keep the warning out of recents and clear whatever sits above an earlier warning in
            // its task.
            context.startActivity(Intent(context, AppManagerWarnActivity::class.java)
                .putExtra(EXTRA_PACKAGE, model.packageName)
                .putExtra(EXTRA_ACTIVITY, model.activityName)
                .putExtra(EXTRA_MESSAGE, model.message)
                .putExtra(EXTRA_ACTION, model.action.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS))
        }

        /** Shows [model] after [delayMillis] on the main thread. */
        @JvmStatic
        fun showDelayed(model: AppManagerWarnModel, delayMillis: Long) {
            Handler(Looper.getMainLooper()).postDelayed({ show(model) }, delayMillis)
        }
    }
}

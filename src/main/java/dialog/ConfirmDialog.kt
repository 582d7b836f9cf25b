package dialog

import android.app.AlertDialog
import com.briteto.p4bu.ii.lib.utils.LogUtils
import tracker.ActivityTracker

/** A confirm / cancel question, shown over the activity in front. */
object ConfirmDialog {

    private const val TAG = "P4buConfirmDialog"

    /**
     * Shows [title] and [message] with [confirmText] and [cancelText] buttons over the resumed
     * activity; [onConfirm] runs on confirm. Nothing shows when no activity of the app is in front.
     */
    @JvmStatic
    fun show(
        title: String,
        message: String,
        confirmText: String,
        cancelText: String,
        onConfirm: () -> Unit,
        cancelable: Boolean
    ) {
        val activity = ActivityTracker.instance.resumedActivity
        if (activity == null || activity.isFinishing) {
            LogUtils.w(TAG, "show $title: no activity in front")
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(confirmText) { dialog, _ ->
                dialog.dismiss()
                onConfirm()
            }
            .setNegativeButton(cancelText) { dialog, _ -> dialog.dismiss() }
            .setCancelable(cancelable)
            .show()
    }
}

package lock

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.utils.LogUtils

/**
 * A dialog over whatever is in front (an overlay window when the app may draw over other apps),
 * closed by its buttons or after a while.
 */
object LockDialog {

    private const val TAG = "P4buLockDialog"

    /** The dialog now shown, if any. */
    var current: AlertDialog? = null
        private set

    /**
     * Shows [title] and [message] with a [confirm] button and, when [cancel] is not empty, a
     * cancel button. It closes by itself after [autoDismissMillis] (0 keeps it open).
     */
    fun show(
        title: String,
        message: String,
        confirm: String,
        cancel: String,
        autoDismissMillis: Long,
        cancelable: Boolean = true
    ) {
        val context = P4buApplication.context
        current?.dismiss()
        val builder = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(confirm) { dialog, _ -> dialog.dismiss() }
        if (cancel.isNotEmpty()) {
            builder.setNegativeButton(cancel) { dialog, _ -> dialog.dismiss() }
        }
        val dialog = builder.create()
        if (Settings.canDrawOverlays(context)) {
            dialog.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        }
        dialog.setOnDismissListener { if (current === dialog) current = null }
        dialog.show()
        current = dialog
        LogUtils.d(TAG, "show title=$title message=$message")
        if (autoDismissMillis > 0) {
            Handler(Looper.getMainLooper()).postDelayed({ if (dialog.isShowing) dialog.dismiss() }, autoDismissMillis)
        }
    }
}

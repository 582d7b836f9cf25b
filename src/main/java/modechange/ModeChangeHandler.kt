package modechange

import com.briteto.p4bu.common.utils.StatusReporter
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper

/**
 * What a change of the current mode does on the device beyond the strategy itself.
 */
object ModeChangeHandler {
    private const val TAG = "P4buModeChangeHandler"

    /** Brings up the desktop of the mode now saved under "current_mode". */
    @JvmStatic
    fun onModeChanged() {
        val mode = PrefsHelper.getInstance().getString("current_mode")
        LogUtils.d(TAG, "onModeChanged mode=$mode")
        StatusReporter.getInstance().session().applyMode(false, P4buApplication.context, "onModeChanged $mode")
    }
}

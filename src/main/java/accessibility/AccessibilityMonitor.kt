package accessibility

import com.briteto.p4bu.ii.lib.utils.LogUtils

/**
 * The step of the accessibility auto-clicker: 0 idle, 1 armed for the permission page about to
 * open. The accessibility service reads it when a settings page shows.
 */
object AccessibilityMonitor {

    private const val TAG = "P4buAccessibilityMonitor"

    @Volatile
    var state: Int = 0
        private set

    fun reset() {
        state = 0
    }

    fun setState(state: Int) {
        LogUtils.d(TAG, "state ${this.state} -> $state")
        this.state = state
    }
}

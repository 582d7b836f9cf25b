package lock

import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.strategy.manager.TimeLockManager

/** The lock over the screen while a time lock of the strategy holds. */
object LockWindow {

    @Volatile
    private var locked = false

    /** Takes the lock state again from the time-lock schedule. */
    fun refresh() {
        locked = TimeLockManager.getInstance().isDuringTimeLock
        LogUtils.d("P4buLockWindow", "refresh locked=$locked")
    }

    fun isLocked(): Boolean = locked
}

package tracker

import android.app.Activity
import com.briteto.p4bu.ii.lib.utils.LogUtils
import java.lang.ref.WeakReference

/** Which of the app's own screens is in front and whether it has the window focus. */
object ActivityTracker {

    private const val TAG = "P4buActivityTracker"

    @JvmField
    val instance = this

    private var resumed: WeakReference<Activity>? = null

    /** The screen in front, or null when none of the app's screens is. */
    val resumedActivity: Activity?
        get() = resumed?.get()

    var hasFocus: Boolean = false
        private set

    fun onResumed(activity: Activity) {
        LogUtils.d(TAG, "resumed ${activity.javaClass.simpleName}")
        resumed = WeakReference(activity)
    }

    fun onPaused(activity: Activity) {
        LogUtils.d(TAG, "paused ${activity.javaClass.simpleName}")
        if (resumed?.get() === activity) {
            resumed = null
            hasFocus = false
        }
    }

    fun onFocusChanged(hasFocus: Boolean, activity: Activity) {
        if (resumed?.get() === activity) {
            this.hasFocus = hasFocus
        }
    }
}

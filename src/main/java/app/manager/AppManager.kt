package app.manager

import com.briteto.p4bu.appmanager.warn.AppManagerWarnActivity
import com.briteto.p4bu.appmanager.warn.AppManagerWarnModel
import com.briteto.p4bu.ii.lib.utils.LogUtils

/**
 * Shows the app manager's warnings: the blocked app, the kept app, the device-rights tip.
 */
object AppManager {

    private const val TAG = "P4buAppManager"

    /** The warnings shown so far, the last one at the end. */
    val shownWarnings: MutableList<AppManagerWarnModel> = ArrayList()

    @JvmStatic
    fun showWarn(model: AppManagerWarnModel) {
        LogUtils.i(TAG, "showWarn package=${model.packageName} action=${model.action} message=${model.message}")
        synchronized(shownWarnings) {
            shownWarnings.add(model)
        }
        AppManagerWarnActivity.show(model)
    }
}

package app.systemban

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import app.resources.LayoutIds
import com.briteto.p4bu.common.utils.StatusReporter
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.entities.UserAppTable
import com.briteto.p4bu.ii.lib.utils.DeviceOwnerUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils

/**
 * Which apps and activities may run: the allowed packages (the user's apps), the banned ones, the
 * activities allowed for a package, the app kept in front, and the activity now in front.
 */
object AppBanManager {

    @JvmField
    val instance = this

    fun getInstance(): AppBanManager = this

    val allowPackages: MutableSet<String> = LinkedHashSet()

    val banPackages: MutableSet<String> = LinkedHashSet()

    /** Activity class name to the package it may run under. */
    val allowActivities: MutableMap<String, String> = HashMap()

    /** The activity in front, as the accessibility events report it. */
    @JvmField
    var currentActivity = ActivityInfo()

    /** The app that is kept in front while the navigation bar is hidden; empty when none. */
    var keepPackage: String = ""

    var navigationBarHidden: Boolean = false

    val isDeviceAdminEnabled: Boolean
        get() = DeviceOwnerUtils.isAdminActive()

    /** The packages of every installed home (launcher) app. */
    val homePackages: List<String>
        get() = LogUtils.context.packageManager
            .queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName }

    private var startPhoneLoadingView: View? = null

    /**
     * The loading view over the screen while the phone starts and this app is not yet its home
     * app. It lets touches through; [show] false takes it away.
     */
    fun showStartPhoneLoadingView(show: Boolean) {
        val context = LogUtils.context
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (!show) {
            startPhoneLoadingView?.let { windowManager.removeView(it) }
            startPhoneLoadingView = null
        } else if (startPhoneLoadingView == null && Settings.canDrawOverlays(context)) {
            val view = LayoutInflater.from(context).inflate(LayoutIds.dialog_loading, null)
            windowManager.addView(view, WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT))
            startPhoneLoadingView = view
        }
    }

    /** Lets the system settings' main screen run (or bans it again). */
    fun setAllowMainSetting(allow: Boolean) {
        if (allow) allowActivities[MAIN_SETTINGS] = "com.android.settings" else allowActivities.remove(MAIN_SETTINGS)
    }

    /** Takes the allowed apps again from the user's apps of the current mode. */
    fun refresh(force: Boolean) {
        LogUtils.d("P4buAppBan", "refresh force=$force")
        setMyAppList(P4buApplication.db.currentUserAppTables)
    }

    private const val MAIN_SETTINGS = "com.android.settings.Settings"

    /** The user's apps of the current mode are the allowed packages. */
    fun setMyAppList(userApps: List<UserAppTable>) {
        synchronized(allowPackages) {
            allowPackages.clear()
            userApps.mapNotNullTo(allowPackages) { it.PackageName }
        }
    }

    fun updateUserApps(userApps: List<UserAppTable>) = setMyAppList(userApps)

    fun getBannedPackages(): Collection<String> = banPackages

    /** Another home app than this one is in front. */
    fun isOtherHomeAppActive(): Boolean {
        val front = currentActivity.packageName ?: return false
        return front != LogUtils.context.packageName && homePackages.contains(front)
    }

    /**
     * Takes the user back to this desktop, dropping the app in front. [fromLauncher] is true
     * when the launcher itself asks.
     */
    fun returnToDesktop(fromLauncher: Boolean) {
        StatusReporter.getInstance().goMyHome(fromLauncher, LogUtils.context, "AppBanManager returnToDesktop")
    }
}

package com.briteto.permissionguidance.bean

import accessibility.AccessibilityMonitor
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import app.permguide.PermissionGuidanceManager
import com.briteto.p4bu.common.utils.SystemUtils
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.DeviceOwnerUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.permissionguidance.model.PermissionGuidanceUtil
import com.briteto.permissionguidance.model.SystemAlertWindow
import com.hjq.permissions.OnPermissionCallback
import device.DeviceFlags
import resources.R

/**
 * The permissions the guidance walks the user through: whether one is needed on this device
 * ([needReq]), what the system reports ([isRealPerm]), whether it counts as open ([isOpenState]),
 * and the page where it is granted ([requestPermission]).
 */
enum class PermissionBean(
    /** The permission's name as the user reads it. */
    val titleRes: Int
) {

    /** The manager app's device admin. */
    manager_activate(R.string.permission_manager_activate) {
        override fun needReq(): Boolean = ApplicationUtils.isPackageInstalled(MANAGER_PACKAGE)
        override fun isRealPerm(context: Context): Boolean = DeviceOwnerUtils.isManagerAdminActive()
        override fun settingsIntent(context: Context): Intent =
            context.packageManager.getLaunchIntentForPackage(MANAGER_PACKAGE) ?: appDetails(MANAGER_PACKAGE)
    },

    /** This app as the home app. */
    set_default_launcher(R.string.permission_set_default_launcher) {
        override fun isRealPerm(context: Context): Boolean = SystemUtils.isHomeLauncher(context)
        override fun settingsIntent(context: Context): Intent = Intent(Settings.ACTION_HOME_SETTINGS)
    },

    /** The vendor's "show pop-up windows from the background" permission. */
    background_popup(R.string.permission_background_popup) {
        override fun needReq(): Boolean = DeviceFlags.isXiaomi() || DeviceFlags.isVivo() || DeviceFlags.isOppo()
        override fun isRealPerm(context: Context): Boolean =
            PermissionGuidanceUtil.instance.isBackgroundPopupEnable(context) ||
                PermissionGuidanceUtil.instance.isBackgroundPopupAutoClickGrant()
        override fun settingsIntent(context: Context): Intent = PermissionGuidanceUtil.appDetailsApi(context)
        override fun requestPermission(context: Context, activity: Activity) = SystemAlertWindow.instance.start(activity)
    },

    /** The vendor's auto-start permission. */
    auto_start(R.string.permission_auto_start) {
        override fun needReq(): Boolean = vendorRom()
        override fun isRealPerm(context: Context): Boolean = PermissionGuidanceUtil.instance.isAutoStartFlag(context)
        override fun settingsIntent(context: Context): Intent = PermissionGuidanceUtil.appDetailsApi(context)
    },

    /** The app locked in the recent apps, so cleaning them leaves it running. */
    recentapps_manager_lock(R.string.permission_recentapps_manager_lock) {
        override fun needReq(): Boolean = vendorRom()
        override fun isRealPerm(context: Context): Boolean = PermissionGuidanceUtil.instance.isRecentAppsManagerLock(context)
        override fun settingsIntent(context: Context): Intent = PermissionGuidanceUtil.appDetailsApi(context)
    },

    /** The one-key screenshot service. */
    one_key_sceenshot(R.string.permission_one_key_sceenshot) {
        override fun isRealPerm(context: Context): Boolean =
            PermissionGuidanceUtil.instance.isOneKeyScreenshotEnable(context) ||
                PermissionGuidanceUtil.instance.isOneKeyScreenshotServiceOpen()
        override fun settingsIntent(context: Context): Intent = PermissionGuidanceUtil.appDetailsApi(context)
    },

    /** The app left out of battery optimisation. */
    ignore_battery_optimization(R.string.permission_ignore_battery_optimization) {
        override fun isRealPerm(context: Context): Boolean {
            val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return power.isIgnoringBatteryOptimizations(context.packageName) ||
                PermissionGuidanceUtil.instance.isIgnoreBatteryClickGrant()
        }
        override fun settingsIntent(context: Context): Intent =
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.fromParts("package", context.packageName, null))
    },

    /** The app's accessibility service. */
    common_permission_isAccessibility(R.string.permission_common_permission_isAccessibility) {
        override fun isRealPerm(context: Context): Boolean {
            val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
            return enabled.split(':').any { it.startsWith(context.packageName + "/") }
        }
        override fun settingsIntent(context: Context): Intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
    };

    /** Whether this device needs the permission at all. */
    open fun needReq(): Boolean = true

    abstract fun isRealPerm(context: Context): Boolean

    /** Open when this device does not need it or it is granted. */
    fun isOpenState(context: Context): Boolean = !needReq() || isRealPerm(context)

    protected abstract fun settingsIntent(context: Context): Intent

    /** Opens the page where the user grants it; the app's App Info page when that fails. */
    open fun requestPermission(context: Context, activity: Activity) {
        try {
            activity.startActivity(settingsIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            LogUtils.e(TAG, "$name: settings page not opened", e)
            activity.startActivity(PermissionGuidanceUtil.appDetailsApi(context))
        }
    }

    /**
     * Sets it through the auto-clicker: arms it, opens the page, and leaves [onCallBack] to hear
     * the result from the guidance's next check.
     */
    fun autoSetPermission(context: Context, activity: Activity, onCallBack: OnPermissionCallback?) {
        PermissionGuidanceManager.instance.setCallback(onCallBack)
        AccessibilityMonitor.reset()
        AccessibilityMonitor.setState(1)
        requestPermission(context, activity)
    }

    companion object {
        private const val TAG = "P4buPermissionBean"
        private const val MANAGER_PACKAGE = "com.briteto.manager"

        private fun appDetails(packageName: String): Intent =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))

        /** ROMs that keep their own auto-start and recent-apps lock settings. */
        private fun vendorRom(): Boolean =
            DeviceFlags.isXiaomi() || DeviceFlags.isHuawei() || DeviceFlags.isHonor() || DeviceFlags.isOppo() || DeviceFlags.isVivo()
    }
}

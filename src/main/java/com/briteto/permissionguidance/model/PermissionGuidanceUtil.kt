package com.briteto.permissionguidance.model

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.provider.Settings
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper

class PermissionGuidanceUtil private constructor() {

    /** The auto-clicker has locked this app in the recent apps in this run. */
    @Volatile
    var recentAppsManagerLockClickGrant: Boolean = false

    /**
     * The package of the system's own home app: the default home app when one is set and it is
     * not this app, else the first system app that handles HOME other than this app. Empty when
     * there is none.
     */
    fun getSystemHomeLauncher(context: Context): String {
        val own = context.packageName
        val default = ApplicationUtils.getDefaultLauncherPackage(context)
        // "android" is the chooser, answered when no default home app is set.
        if (default != null && default != own && default != "android") {
            return default
        }
        for (info in ApplicationUtils.getLauncher(context)) {
            val app = info.activityInfo.applicationInfo
            if (app.packageName != own && (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
                return app.packageName
            }
        }
        return ""
    }

    /*
     * The grants the system cannot be asked about, stored once the user (or the auto-clicker) has
     * set them on the vendor's pages.
     */
    fun setAutoStartFlag(context: Context, open: Boolean) = put(context, KEY_AUTO_START, open)

    fun isAutoStartFlag(context: Context): Boolean = get(context, KEY_AUTO_START)

    fun setRecentAppsManagerLock(context: Context, open: Boolean) = put(context, KEY_RECENT_APPS_LOCK, open)

    fun isRecentAppsManagerLock(context: Context): Boolean = get(context, KEY_RECENT_APPS_LOCK)

    fun setBackgroundPopupEnable(context: Context, open: Boolean) = put(context, KEY_BACKGROUND_POPUP, open)

    fun isBackgroundPopupEnable(context: Context): Boolean = get(context, KEY_BACKGROUND_POPUP)

    fun setOneKeyScreenshotEnable(context: Context, open: Boolean) = put(context, KEY_ONE_KEY_SCREENSHOT, open)

    fun isOneKeyScreenshotEnable(context: Context): Boolean = get(context, KEY_ONE_KEY_SCREENSHOT)

    /* What the auto-clicker granted in this run. */
    @Volatile
    private var oneKeyScreenshotServiceOpen = false

    @Volatile
    private var ignoreBatteryClickGrant = false

    @Volatile
    private var backgroundPopupAutoClickGrant = false

    fun setOneKeyScreenshotServiceOpen(open: Boolean) {
        oneKeyScreenshotServiceOpen = open
    }

    fun isOneKeyScreenshotServiceOpen(): Boolean = oneKeyScreenshotServiceOpen

    fun setIgnoreBatteryClickGrant(granted: Boolean) {
        ignoreBatteryClickGrant = granted
    }

    fun isIgnoreBatteryClickGrant(): Boolean = ignoreBatteryClickGrant

    fun setBackgroundPopupAutoClickGrant(granted: Boolean) {
        backgroundPopupAutoClickGrant = granted
    }

    fun isBackgroundPopupAutoClickGrant(): Boolean = backgroundPopupAutoClickGrant

    private fun put(context: Context, key: String, value: Boolean) {
        PrefsHelper.store(context).edit().putBoolean(key, value).apply()
    }

    private fun get(context: Context, key: String): Boolean = PrefsHelper.store(context).getBoolean(key, false)

    /** An accessibility service of this app is enabled in the system settings. */
    fun isAccessibilityPermissionEnable(context: Context): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        return enabled.split(':').any { it.substringBefore('/') == context.packageName }
    }

    /** An admin of this app is active in the device policy (the force activation). */
    fun isDeviceAdminPermissionEnable(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return dpm.activeAdmins.orEmpty().any { it.packageName == context.packageName }
    }

    companion object {
        private const val KEY_AUTO_START = "perm_guidance_auto_start"
        private const val KEY_RECENT_APPS_LOCK = "perm_guidance_recent_apps_lock"
        private const val KEY_BACKGROUND_POPUP = "perm_guidance_background_popup"
        private const val KEY_ONE_KEY_SCREENSHOT = "perm_guidance_one_key_screenshot"

        @JvmStatic
        val instance = PermissionGuidanceUtil()

        /** The app's App Info page, startable from any context. */
        @JvmStatic
        fun appDetailsApi(context: Context): Intent =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}

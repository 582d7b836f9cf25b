package com.briteto.permissionguidance.model

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

class PermissionGuidanceUtil private constructor() {

    /** The auto-clicker has locked this app in the recent apps in this run. */
    @Volatile
    var recentapps_manager_lock_click_grant: Boolean = false

    /**
     * The package of the system's own home app: the default home app when one is set and it is
     * not this app, else the first system app that handles HOME other than this app. Empty when
     * there is none.
     */
    fun getSystemHomeLauncher(context: Context): String {
        val pm = context.packageManager
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val own = context.packageName
        val default = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
        // "android" is the chooser, answered when no default home app is set.
        if (default != null && default.packageName != own && default.packageName != "android") {
            return default.packageName
        }
        for (info in pm.queryIntentActivities(home, 0)) {
            val app = info.activityInfo.applicationInfo
            if (app.packageName != own && (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
                return app.packageName
            }
        }
        return ""
    }

    companion object {
        @JvmStatic
        val instance = PermissionGuidanceUtil()
    }
}

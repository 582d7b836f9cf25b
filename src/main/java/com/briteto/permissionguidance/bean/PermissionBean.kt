package com.briteto.permissionguidance.bean

import android.content.Context
import android.provider.Settings

/**
 * The permissions the guidance checks, each read from what the system reports.
 */
enum class PermissionBean {

    /** The app's accessibility service. */
    common_permission_isAccessibility {
        override fun isRealPerm(context: Context): Boolean {
            val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
            return enabled.split(':').any { it.startsWith(context.packageName + "/") }
        }
    };

    abstract fun isRealPerm(context: Context): Boolean
}

package com.briteto.permissionguidance.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.hjq.permissions.IPermissionInterceptor
import com.hjq.permissions.OnPermissionCallback

/**
 * The permission guidance's step in a permission request: a permission refused for good can
 * only be granted on the app's settings page, so that page is opened for the user before the
 * caller hears of the refusal.
 */
class PermissionGuidanceInterceptor : IPermissionInterceptor {

    override fun deniedPermissionRequest(
        activity: Activity?,
        allPermissions: MutableList<String>,
        deniedPermissions: MutableList<String>,
        never: Boolean,
        callback: OnPermissionCallback?
    ) {
        if (never && activity != null) {
            LogUtils.d(TAG, "denied for good: $deniedPermissions, opening the app's settings")
            try {
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: Throwable) {
                LogUtils.e(TAG, "app settings not opened", e)
            }
        }
        super.deniedPermissionRequest(activity, allPermissions, deniedPermissions, never, callback)
    }

    companion object {
        private const val TAG = "P4buPermGuidance"
    }
}

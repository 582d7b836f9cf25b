package com.briteto.p4bu.common.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.permissionguidance.activity.SetPermissionActivity
import com.briteto.permissionguidance.bean.PermissionBean

/**
 * What the client still needs before it runs: the manager app's admin grant, the accessibility
 * service grant, the guided permissions and a login. The check* and start* calls send the user
 * where the missing piece is granted.
 */
class ClientStatusHelper {

    private val context: Context
        get() = LogUtils.context

    /** The manager app's device admin is needed and not active. */
    fun isAdminGrantPending(): Boolean = !PermissionBean.manager_activate.isOpenState(context)

    /** The app's accessibility service is not enabled. */
    fun isServiceGrantPending(): Boolean =
        !PermissionBean.common_permission_isAccessibility.isOpenState(context)

    /** A guided permission other than the admin and service grants is still closed. */
    fun isPermissionPending(activity: Activity): Boolean = PermissionBean.values().any {
        it != PermissionBean.manager_activate && it != PermissionBean.common_permission_isAccessibility &&
            !it.isOpenState(activity)
    }

    /** Any guided permission is still closed. */
    fun needsPermissionSetting(context: Context): Boolean = PermissionBean.values().any { !it.isOpenState(context) }

    fun isLoginRequired(): Boolean = SystemUtils.isNotLoggedIn()

    fun hasLocationPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** The grant may wait while the parent has not forced control. */
    fun canSkipGrant(): Boolean = !AppSetting.ForceControlSetting.value

    /**
     * Sends the user to the permission screen when a grant is pending; true when it did.
     * [from] names the caller in the log.
     */
    fun checkGrant(activity: Activity, from: String): Boolean {
        if (!isAdminGrantPending() && !isServiceGrantPending() && !isPermissionPending(activity)) {
            return false
        }
        LogUtils.d(TAG, "checkGrant from $from: grant pending")
        SetPermissionActivity.start(activity, false, from)
        return true
    }

    /**
     * The settings screen is not shown while the accessibility service grant is pending: the user
     * is sent to grant it instead, and true tells the screen to close.
     */
    fun interceptSettings(activity: Activity, from: String): Boolean {
        if (!isServiceGrantPending()) return false
        LogUtils.d(TAG, "interceptSettings from $from")
        SetPermissionActivity.start(activity, false, from)
        return true
    }

    /**
     * Opens the permission screen when a guided permission is closed; true when it did. [auto]
     * lets the screen set the permissions through the auto-clicker.
     */
    fun checkPermissionGuide(context: Context, auto: Boolean, from: String): Boolean {
        if (!needsPermissionSetting(context)) return false
        SetPermissionActivity.start(context, auto, from)
        return true
    }

    fun startLogin(from: String) {
        SystemUtils.checkLogin(from)
    }

    /** Tells the user that system classes the app needs are missing on this device. */
    fun showOsClassNotFound(activity: Activity) {
        SystemUtils.showNotice(activity, activity.getString(resources.R.string.os_class_not_found))
    }

    companion object {
        private const val TAG = "P4buClientStatus"
    }
}

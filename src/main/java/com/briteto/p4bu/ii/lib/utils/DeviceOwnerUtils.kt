/*
 * Wraps DevicePolicyManager queries and owner-only calls for this app. Every call fetches the
 * service and builds the admin component from LogUtils.context, so LogUtils.init must run first or
 * reading that lateinit property throws. The checks ask whether this package is device owner,
 * profile owner or has its admin receiver active. The setters pass that admin component, and the
 * platform rejects them unless this app holds the owner role they need.
 */
package com.briteto.p4bu.ii.lib.utils

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build

/**
 * This app's device-policy state and the owner-only calls, made as its admin receiver. The
 * "manager" is the companion app com.briteto.manager; its admin counts whatever its class.
 */
object DeviceOwnerUtils {

    private const val MANAGER_PACKAGE = "com.briteto.manager"

    val devicePolicyManager: DevicePolicyManager
        get() = LogUtils.context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /**
     * The receiver class is named only by this string, so renaming that class without changing the
     * string makes isAdminActive report false.
     */
    private val admin: ComponentName
        get() = ComponentName(LogUtils.context, "com.briteto.p4bu.ii.receivers.AdminReceiver")

    @JvmStatic
    fun isDeviceOwner(): Boolean = devicePolicyManager.isDeviceOwnerApp(LogUtils.context.packageName)

    @JvmStatic
    fun isProfileOwner(): Boolean = devicePolicyManager.isProfileOwnerApp(LogUtils.context.packageName)

    @JvmStatic
    fun isDeviceOrProfileOwner(): Boolean = isDeviceOwner() || isProfileOwner()

    fun isDeviceOrProfileOwnerOrAdminActive(): Boolean = isDeviceOrProfileOwner() || isAdminActive()

    @JvmStatic
    fun isAdminActive(): Boolean = devicePolicyManager.isAdminActive(admin)

    /**
     * activeAdmins is null when no admin is active, hence orEmpty; only the package is compared,
     * so any receiver class of the manager package counts.
     */
    @JvmStatic
    fun isManagerAdminActive(): Boolean =
        devicePolicyManager.activeAdmins.orEmpty().any { it.packageName == MANAGER_PACKAGE }

    /**
     * The platform throws SecurityException unless an active admin of this app holds the
     * force-lock policy.
     */
    fun lockNow() {
        devicePolicyManager.lockNow()
    }

    /** Device owner only: private DNS back to automatic (Android 10+) or off (Android 9). */
    fun disablePrivateDns() {
        // Android 10 and later have a dedicated opportunistic-mode call; on Android 9 the global
        // setting is written directly; below 9 nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            devicePolicyManager.setGlobalPrivateDnsModeOpportunistic(admin)
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            devicePolicyManager.setGlobalSetting(admin, "private_dns_mode", "off")
        }
    }

    fun setPermissionGrantState(packageName: String, permission: String, grantState: Int): Boolean =
        devicePolicyManager.setPermissionGrantState(admin, packageName, permission, grantState)

    fun isApplicationHidden(packageName: String): Boolean =
        devicePolicyManager.isApplicationHidden(admin, packageName)

    fun setApplicationHidden(packageName: String, hidden: Boolean): Boolean =
        devicePolicyManager.setApplicationHidden(admin, packageName, hidden)
}

package com.briteto.p4bu.common.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.ii.lib.utils.DeviceOwnerUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper

/**
 * The mode and state questions the app asks, answered from its prefs and the package manager.
 */
object SystemUtils {

    @JvmField
    val instance = this

    /** Kiosk mode is the control mode. */
    fun isKioskMode(): Boolean = ChannelConfig.isControlMode()

    fun isFreeModeEnabled(): Boolean = AppSetting.isAllowFreeMode()

    fun isLocalMode(): Boolean = ChannelConfig.isLocalTestMode

    fun isExitMdm(): Boolean = PrefsHelper.getInstance().getBoolean("exit_mdm", false)

    fun isNoActiveModel(): Boolean = PrefsHelper.getInstance().getString("current_mode").isEmpty()

    /** This app is the default home app. */
    fun isHomeLauncher(context: Context): Boolean {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolved = context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
        return resolved?.activityInfo?.packageName == context.packageName
    }

    @JvmStatic
    fun isNotLoggedIn(): Boolean = !DeviceUserManager.getInstance().isActivated()

    @JvmStatic
    val isNoLogin: Boolean
        get() = isNotLoggedIn()

    /** Control is released once the app has exited device management. */
    @JvmStatic
    fun isControlReleased(): Boolean = isExitMdm()

    /** From Android 10 only a device or profile owner may read hardware identifiers. */
    @JvmStatic
    fun isIdentifierRestricted(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !DeviceOwnerUtils.isDeviceOrProfileOwner()
}

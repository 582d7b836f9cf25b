package com.briteto.p4bu.common.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.UserManager
import android.widget.Toast
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.deviceanduser.activitys.LoginActivity
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.DeviceOwnerUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper

/**
 * The mode and state questions the app asks, answered from its prefs and the package manager.
 */
object SystemUtils {

    private const val TAG = "P4buSystemUtils"

    @JvmField
    val instance = this

    /** What the client still needs (grants, permissions, login) before it can run. */
    @JvmField
    val clientStatusHelper = ClientStatusHelper()

    /** Kiosk mode is the control mode. */
    fun isKioskMode(): Boolean = ChannelConfig.isControlMode()

    fun isFreeModeEnabled(): Boolean = AppSetting.isAllowFreeMode()

    fun isLocalMode(): Boolean = ChannelConfig.isLocalTestMode

    fun isExitMdm(): Boolean = PrefsHelper.getInstance().getBoolean("exit_mdm", false)

    fun isNoActiveModel(): Boolean = PrefsHelper.getInstance().getString("current_mode").isEmpty()

    /** This app is the default home app. */
    fun isHomeLauncher(context: Context): Boolean = ApplicationUtils.getDefaultLauncherPackage(context) == context.packageName

    @JvmStatic
    fun isNotLoggedIn(): Boolean = !DeviceUserManager.getInstance().isActivated()

    @JvmStatic
    val isNoLogin: Boolean
        get() = isNotLoggedIn()

    /**
     * Opens the login screen of the login package while nobody is logged in on this device.
     * [from] names the caller in the log.
     */
    @JvmStatic
    fun checkLogin(from: String) {
        if (!isNotLoggedIn()) return
        LogUtils.d(TAG, "checkLogin from $from: not logged in")
        val context = LogUtils.context
        context.startActivity(Intent(context, LoginActivity::class.java)
            .putExtra(LoginActivity.EXTRA_PACKAGE_NAME, StatusReporter.instance.loginPackage())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Continues the device's setup from [activity]: to the login screen while nobody is logged
     * in, else to this app's home screen. [from] names the caller in the log.
     */
    @JvmStatic
    fun proceed(activity: Activity, from: String) {
        LogUtils.d(TAG, "proceed from $from")
        if (isNotLoggedIn()) {
            checkLogin(from)
            return
        }
        activity.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .setPackage(activity.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Opens the login screen of the login package from [context], whether or not somebody is
     * logged in: the account page's way in when the OS classes the login prompt needs are missing.
     */
    @JvmStatic
    fun openLoginPage(context: Context) {
        context.startActivity(Intent(context, LoginActivity::class.java)
            .putExtra(LoginActivity.EXTRA_PACKAGE_NAME, StatusReporter.instance.loginPackage())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The launcher holds back its own work while the parent has suspended control. */
    fun isBlocked(context: Context, from: String): Boolean {
        val blocked = AppSetting.isControlSuspended()
        if (blocked) LogUtils.d(TAG, "control suspended, blocked from $from")
        return blocked
    }

    /**
     * The parent lets the manager go: no parent is bound to this device any more, because nobody
     * is logged in on it or the logged-in user is no longer bound to a guardian.
     */
    @JvmStatic
    fun isManagerPermissionGranted(): Boolean {
        val manager = DeviceUserManager.getInstance()
        return !manager.isActivated() || !manager.getDeviceUser().IsGuardBind
    }

    /** Control is released once the app has exited device management. */
    @JvmStatic
    fun isControlReleased(): Boolean = isExitMdm()

    /** From Android 10 only a device or profile owner may read hardware identifiers. */
    @JvmStatic
    fun isIdentifierRestricted(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !DeviceOwnerUtils.isDeviceOrProfileOwner()

    /** The device is in free (home) mode. */
    @JvmStatic
    fun isMmdStatus(): Boolean = ChannelConfig.isFreeMode()

    @JvmStatic
    fun isKioskOrMmdStatus(): Boolean = isKioskMode() || isMmdStatus()

    /** Only one user is on this device. */
    @JvmStatic
    fun isUserOne(): Boolean =
        (LogUtils.context.getSystemService(Context.USER_SERVICE) as UserManager).userProfiles.size == 1

    /**
     * The server found no valid licence for the device: it goes on under a temporary licence,
     * which the app keeps as its trial mode.
     */
    @JvmStatic
    fun updateToTmpLicense() {
        LogUtils.w(TAG, "updateToTmpLicense")
        PrefsHelper.getInstance().putBoolean("tmp_license", true)
        ChannelConfig.isTrialMode = true
    }

    /** Shows a notice to the user; false when it could not be shown. */
    @JvmStatic
    fun showNotice(context: Context, text: String): Boolean = try {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        true
    } catch (e: RuntimeException) {
        LogUtils.e(TAG, "showNotice $text", e)
        false
    }

    /** The watchdog checks stop once control is released. */
    fun isCheckDisabled(): Boolean = isControlReleased()

    /** The home key leaves the user where they are while control is released or suspended. */
    @JvmStatic
    fun shouldSkipHome(): Boolean = isControlReleased() || AppSetting.isControlSuspended()
}

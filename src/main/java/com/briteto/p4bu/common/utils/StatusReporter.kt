package com.briteto.p4bu.common.utils

import android.content.Context
import android.provider.Settings
import android.content.Intent
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * The device's session state: whether it is registered, the current mode's session and the
 * desktop (launcher) package of each mode, kept in the prefs the update check writes.
 */
class StatusReporter private constructor() {

    companion object {
        private const val TAG = "P4buStatusReporter"

        @JvmField
        val instance = StatusReporter()

        @JvmStatic
        fun getInstance(): StatusReporter = instance

        @JvmStatic
        fun get(): StatusReporter = instance

        /** The system's setup guide is still running: the user has not finished the device setup. */
        @JvmStatic
        fun isSystemGuideApp(): Boolean =
            Settings.Secure.getInt(LogUtils.context.contentResolver, "user_setup_complete", 1) == 0

        /**
         * The recent apps are held back while the device is in a control session: a user is
         * logged in and the control mode is set.
         */
        @JvmStatic
        fun shouldBlock(context: Context): Boolean {
            val block = instance.session().isActive() && ChannelConfig.isControlMode()
            LogUtils.d(TAG, "shouldBlock ${context.packageName} block=$block")
            return block
        }
    }

    /** The mode session: active while a mode is set and a user is logged in. */
    inner class Session {
        fun isActive(): Boolean =
            PrefsHelper.getInstance().getString("current_mode").isNotEmpty() && DeviceUserManager.getInstance().isActivated()

        /**
         * Brings up the current mode's desktop when it is another installed package than this
         * app.
         */
        fun applyMode(fromLauncher: Boolean, context: Context, reason: String) {
            val desktop = if (ChannelConfig.isFreeMode()) freeLauncherPackage() else controlLauncherPackage()
            LogUtils.d(TAG, "applyMode desktop=$desktop fromLauncher=$fromLauncher reason=$reason")
            if (desktop.isEmpty() || desktop == context.packageName) {
                return
            }
            val intent = context.packageManager.getLaunchIntentForPackage(desktop) ?: return
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private val session = Session()

    fun session(): Session = session

    /** The device is ready once the server has given it a device id. */
    fun isReady(): Boolean = DeviceUserManager.getInstance().indexTable.DeviceId.isNotEmpty()

    fun log(message: String) {
        LogUtils.i(TAG, message)
    }

    /** Starts the activity [className] of [packageName]; false when it is not there. */
    fun startComponent(context: Context, packageName: String, className: String): Boolean = try {
        context.startActivity(android.content.Intent().setClassName(packageName, className)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: android.content.ActivityNotFoundException) {
        LogUtils.w(TAG, "startComponent $packageName/$className not found")
        false
    }

    /**
     * Reports that the app in front is no longer allowed ([allowed] false) and brings this
     * desktop to the front in its place. [reason] names the caller in the log.
     */
    fun report(allowed: Boolean, context: Context, reason: String) {
        LogUtils.i(TAG, "report allowed=$allowed reason=$reason")
        if (!allowed) {
            goMyHome(false, context, reason)
        }
    }

    /**
     * Brings this app's own home screen to the front. [fromLauncher] is true when the launcher
     * itself asks.
     */
    fun goMyHome(fromLauncher: Boolean, context: Context, reason: String) {
        LogUtils.d(TAG, "goMyHome fromLauncher=$fromLauncher reason=$reason")
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(context.packageName)
        if (context.packageManager.resolveActivity(home, 0) == null) {
            LogUtils.w(TAG, "goMyHome: no home activity in ${context.packageName}")
            return
        }
        context.startActivity(home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
    }

    /** The desktop shown for login, in either mode. */
    fun loginPackage(): String = PrefsHelper.getInstance().getString("login_desktop_package")

    fun controlLauncherPackage(): String = PrefsHelper.getInstance().getString("control_desktop_package")

    fun freeLauncherPackage(): String = PrefsHelper.getInstance().getString("home_desktop_package")

    /**
     * The preset plugin, reserved and third-party plugin packages, kept in prefs like the
     * desktops; empty when none is set. The strategy counts them with the preinstalled apps.
     */
    val constNeedDisabledPluginApp: String
        get() = PrefsHelper.getInstance().getString("plugin_app_package")

    val constNeedDisabledReservedApp: String
        get() = PrefsHelper.getInstance().getString("reserved_app_package")

    val thirdPartyPlugin: String
        get() = PrefsHelper.getInstance().getString("third_party_plugin_package")

    fun compress(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        return out.toByteArray()
    }

    /** Empty bytes read as the empty string. */
    fun decompress(bytes: ByteArray): String {
        if (bytes.isEmpty()) {
            return ""
        }
        return GZIPInputStream(ByteArrayInputStream(bytes)).use { String(it.readBytes(), Charsets.UTF_8) }
    }
}

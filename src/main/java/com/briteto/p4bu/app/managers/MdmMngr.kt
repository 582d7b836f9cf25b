/*
 * The app's MdmManager: BaseMdmManager plus the remaining device-policy calls on Android's own
 * APIs. Owner policies go through DevicePolicyManager as the app's admin receiver and are only
 * logged when the app is neither device nor profile owner. Vendor MDM features that Android does
 * not offer, and outside services (Shizuku, crash reports, accounts, remote capture),
 * are logged stand-ins.
 */
package com.briteto.p4bu.app.managers

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.UserManager
import android.provider.Settings
import androidx.core.location.LocationManagerCompat
import com.briteto.p4bu.command.mainhub.MainHubConnManager
import com.briteto.p4bu.ii.lib.interfaces.FdocationCallback
import com.briteto.p4bu.ii.lib.interfaces.LocationModel
import com.briteto.p4bu.ii.lib.interfaces.MediaRecorderCallback
import com.briteto.p4bu.ii.lib.interfaces.ScreenCaptureCallback
import com.briteto.p4bu.ii.lib.interfaces.ScreenShotModel
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.DeviceOwnerUtils
import com.briteto.p4bu.ii.lib.logger.CrashHandler
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.ii.receivers.PackageInstallerStatusReceiver
import java.io.File
import java.util.Date

class MdmMngr : BaseMdmManager() {
    companion object {
        private const val TAG = "P4buMdmMngr"
        private const val ADMIN_RECEIVER = "com.briteto.p4bu.ii.receivers.AdminReceiver"
    }

    private val dpm: DevicePolicyManager get() = DeviceOwnerUtils.devicePolicyManager
    private val admin: ComponentName get() = ComponentName(mContext, ADMIN_RECEIVER)
    private val userManager: UserManager get() = mContext.getSystemService(Context.USER_SERVICE) as UserManager

    /** Runs a policy call when [allowed]; otherwise, or when the platform refuses it, only logs. */
    private fun policy(what: String, allowed: Boolean = DeviceOwnerUtils.isDeviceOrProfileOwner(), call: () -> Unit) {
        if (!allowed) {
            LogUtils.w(TAG, "$what skipped: no device-owner rights")
            return
        }
        try {
            call()
        } catch (e: Exception) {
            LogUtils.e(TAG, "$what failed", e)
        }
    }

    private fun restrict(key: String, on: Boolean) = policy("restriction $key=$on") {
        if (on) dpm.addUserRestriction(admin, key) else dpm.clearUserRestriction(admin, key)
    }

    private fun standIn(what: String) = LogUtils.i(TAG, "$what: not available on this device")

    override fun initShizuku(application: Application) {
        baseInit(application)
        standIn("initShizuku")
    }

    override fun initSetting() = standIn("initSetting")

    /** Connects the cloud push channel to the main hub; its messages go to the hub handlers. */
    override fun initCloudChannel(appContext: Context) = MainHubConnManager.getInstance().reInitHub(0L)

    override fun initCrashReport() = CrashHandler.getInstance().init(LogUtils.context)

    override fun addAndSyncAccount() = standIn("addAndSyncAccount")

    override fun mdmInit(activity: Activity) = requestAdmin(activity)

    override fun reSetMDMInit(appContext: Context) = requestAdmin(appContext)

    /** Opens the system screen that activates the app's device admin, unless it is active. */
    private fun requestAdmin(context: Context) {
        if (DeviceOwnerUtils.isAdminActive()) return
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
            .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun setProfileOwner() = LogUtils.i(TAG, "setProfileOwner: app is profile owner")

    override fun restartMDM() = standIn("restartMDM")

    override fun getBinder(): IBinder? {
        standIn("getBinder")
        return null
    }

    override fun killApplicationProcess(pkgName: String): Boolean = try {
        (mContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).killBackgroundProcesses(pkgName)
        true
    } catch (e: SecurityException) {
        LogUtils.e(TAG, "killApplicationProcess $pkgName", e)
        false
    }

    /** "" means this app, the launcher host. The current default home's preference is cleared first. */
    override fun setDefaultLauncher(pkgName: String) {
        val target = pkgName.ifEmpty { mContext.packageName }
        val home = ApplicationUtils.getLauncherComponentName(mContext, target)
            ?: return LogUtils.w(TAG, "setDefaultLauncher: $target has no home activity")
        policy("setDefaultLauncher $target") {
            ApplicationUtils.getDefaultLauncherPackage(mContext)?.let { dpm.clearPackagePersistentPreferredActivities(admin, it) }
            val filter = IntentFilter(Intent.ACTION_MAIN)
            filter.addCategory(Intent.CATEGORY_HOME)
            filter.addCategory(Intent.CATEGORY_DEFAULT)
            dpm.addPersistentPreferredActivity(admin, filter, home)
        }
    }

    override fun installApk(packageName: String, path: String, url: String) {
        LogUtils.i(TAG, "installApk $packageName from $url")
        installPackage(path, packageName, isInstalled(packageName))
    }

    /** As device owner the file is installed through a session without a prompt; otherwise the system installer opens. */
    override fun installPackage(path: String, packageName: String, isUpdate: Boolean) {
        LogUtils.i(TAG, "installPackage $packageName isUpdate=$isUpdate path=$path")
        if (!DeviceOwnerUtils.isDeviceOwner()) {
            ApplicationUtils.requestInstallApk(File(path), mContext)
            return
        }
        policy("installPackage $packageName", true) { commitInstall(path, packageName) }
    }

    /** The result reaches PackageInstallerStatusReceiver under the action it handles installs by. */
    private fun commitInstall(path: String, packageName: String) {
        val installer = mContext.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(packageName)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite(packageName, 0, -1).use { out ->
                File(path).inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val status = Intent(mContext, PackageInstallerStatusReceiver::class.java).setAction("com.briteto.p4bu.installed")
            val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val sender = PendingIntent.getBroadcast(mContext, sessionId, status, PendingIntent.FLAG_UPDATE_CURRENT or mutable)
            session.commit(sender.intentSender)
        }
    }

    private fun isInstalled(packageName: String): Boolean = try {
        mContext.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    override fun uninstallApk(packageName: String) {
        if (DeviceOwnerUtils.isDeviceOwner()) {
            ApplicationUtils.silenceUninstall(mContext, packageName)
        } else {
            ApplicationUtils.requestUninstallAPK(packageName)
        }
    }

    /** An app the owner has hidden counts as disabled, like one the package manager disabled. */
    override fun isApplicationEnable(packageName: String): Boolean {
        if (DeviceOwnerUtils.isDeviceOrProfileOwner() && DeviceOwnerUtils.isApplicationHidden(packageName)) return false
        return try {
            mContext.packageManager.getApplicationInfo(packageName, 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** As owner the app is hidden or shown; otherwise the package manager is asked, which only a system app may do. */
    override fun setApplicationEnable(packageName: String, enable: Boolean) {
        if (DeviceOwnerUtils.isDeviceOrProfileOwner()) {
            policy("setApplicationHidden $packageName=${!enable}") { DeviceOwnerUtils.setApplicationHidden(packageName, !enable) }
            return
        }
        val state = if (enable) PackageManager.COMPONENT_ENABLED_STATE_DEFAULT else PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
        policy("setApplicationEnabledSetting $packageName=$enable", true) {
            mContext.packageManager.setApplicationEnabledSetting(packageName, state, 0)
        }
    }

    override fun setApplicationsEnable(packageNames: List<String>, enable: Boolean) =
        packageNames.forEach { setApplicationEnable(it, enable) }

    override fun setApplicationUninstallBlocked(packageName: String, blocked: Boolean) =
        policy("setUninstallBlocked $packageName=$blocked") { dpm.setUninstallBlocked(admin, packageName, blocked) }

    override fun setAllowInstallList(packageNames: List<String>) = standIn("setAllowInstallList $packageNames")

    override fun clearAllowInstallList() = standIn("clearAllowInstallList")

    /** On Android 9+ as owner the platform clears the data; otherwise the base's hidden call is tried. */
    override fun clearAppUserData(packageName: String) {
        if (!DeviceOwnerUtils.isDeviceOrProfileOwner() || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return super.clearAppUserData(packageName)
        }
        policy("clearApplicationUserData $packageName") {
            dpm.clearApplicationUserData(admin, packageName, mContext.mainExecutor) { pkg, ok ->
                LogUtils.i(TAG, "clearApplicationUserData $pkg=$ok")
            }
        }
    }

    /** As owner each package's requested runtime permissions are granted. */
    override fun addRuntimePermissionWhiteList(packageNames: List<String>) = policy("grant runtime permissions $packageNames") {
        val pm = mContext.packageManager
        for (pkg in packageNames) {
            val requested = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions ?: continue
            requested.filter { isRuntime(pm, it) }.forEach {
                DeviceOwnerUtils.setPermissionGrantState(pkg, it, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun isRuntime(pm: PackageManager, permission: String): Boolean = try {
        (pm.getPermissionInfo(permission, 0).protectionLevel and PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Records the version code (base), then restarts the device when the app is device owner. */
    override fun reboot() {
        super.reboot()
        policy("reboot", DeviceOwnerUtils.isDeviceOwner()) { dpm.reboot(admin) }
    }

    override fun shutdown() = standIn("shutdown")

    override fun factoryReset() = policy("factoryReset", DeviceOwnerUtils.isDeviceOrProfileOwnerOrAdminActive()) {
        dpm.wipeData(0)
    }

    override fun setUsbTransferEnable(flag: Boolean) = restrict(UserManager.DISALLOW_USB_FILE_TRANSFER, !flag)

    override fun setBluetoothEnable(enable: Boolean) = restrict(UserManager.DISALLOW_BLUETOOTH, !enable)

    override fun setUsbDebugEnable(isUsbDebugEnable: Boolean) = restrict(UserManager.DISALLOW_DEBUGGING_FEATURES, !isUsbDebugEnable)

    override fun setSdCardEnable(isSDCard: Boolean) = restrict(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, !isSDCard)

    override fun setSMSDisabled(flag: Boolean) = restrict(UserManager.DISALLOW_SMS, flag)

    override fun setAddUserDisabled(flag: Boolean) = restrict(UserManager.DISALLOW_ADD_USER, flag)

    override fun isAddUserDisabled(): Boolean = userManager.hasUserRestriction(UserManager.DISALLOW_ADD_USER)

    override fun setScreenCaptureDisabled(flag: Boolean) =
        policy("setScreenCaptureDisabled $flag") { dpm.setScreenCaptureDisabled(admin, flag) }

    override fun isScreenCaptureDisabled(): Boolean = dpm.getScreenCaptureDisabled(null)

    override fun setCameraDisabled(disabled: Boolean) =
        policy("setCameraDisabled $disabled") { dpm.setCameraDisabled(admin, disabled) }

    override fun isCameraDisabled(): Boolean = dpm.getCameraDisabled(null)

    override fun setHideStatusBar(isHide: Boolean) =
        policy("setStatusBarDisabled $isHide", DeviceOwnerUtils.isDeviceOwner()) { dpm.setStatusBarDisabled(admin, isHide) }

    override fun setLocationServiceDisabled(disabled: Boolean) =
        policy("setLocationEnabled ${!disabled}", DeviceOwnerUtils.isDeviceOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dpm.setLocationEnabled(admin, !disabled)
        }

    override fun isLocationServiceDisabled(): Boolean =
        !LocationManagerCompat.isLocationEnabled(mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    override fun setSystemTime(sysTimeDate: Date) =
        policy("setTime $sysTimeDate", DeviceOwnerUtils.isDeviceOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LogUtils.i(TAG, "setTime applied=${dpm.setTime(admin, sysTimeDate.time)}")
        }

    /** Night Display; writing it takes WRITE_SECURE_SETTINGS, which only a privileged app holds. */
    override fun setEyeProtectModeEnable(value: Boolean) = policy("setEyeProtectModeEnable $value", true) {
        Settings.Secure.putInt(mContext.contentResolver, "night_display_activated", if (value) 1 else 0)
    }

    override fun checkAccessibilityServices(): Boolean =
        Settings.Secure.getString(mContext.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().split(':').any { it.startsWith(mContext.packageName + "/") }

    /** Navigation mode 0 is the three-button bar. */
    override fun isNavigationTypeThreeButton(): Boolean =
        Settings.Secure.getInt(mContext.contentResolver, "navigation_mode", 0) == 0

    override fun setNavigationTypeThreeButton(isNavigationType: Boolean) = standIn("setNavigationTypeThreeButton $isNavigationType")

    /** The remote side of the companion app is not here; the value is kept in the settings store. */
    override fun putRemoteString(key: String, value: String) {
        LogUtils.d(TAG, "putRemoteString $key")
        PrefsHelper.getInstance().putString(key, value)
    }

    override fun strategyModelChange() =
        LogUtils.i(TAG, "strategyModelChange mode=${PrefsHelper.getInstance().getString("current_mode")}")

    override fun setFileShareDisabled(flag: Boolean) = standIn("setFileShareDisabled $flag")

    override fun isFileShareDisabled(): Boolean = false

    override fun setDisabledSetLockPassword(disable: Boolean) = standIn("setDisabledSetLockPassword $disable")

    override fun setBackKeyVisible(visible: Boolean) = standIn("setBackKeyVisible $visible")

    override fun setRecentKeyVisible(visible: Boolean) = standIn("setRecentKeyVisible $visible")

    override fun setHomeKeyVisible(visible: Boolean) = standIn("setHomeKeyVisible $visible")

    override fun setNavigationBarVisible(visible: Boolean) = standIn("setNavigationBarVisible $visible")

    override fun isNavigationBarVisible(): Boolean = true

    override fun setMultiWindowDisabled(disabled: Boolean): Boolean {
        standIn("setMultiWindowDisabled $disabled")
        return false
    }

    override fun setDefaultDisallowedRunningApp(disabled: Boolean) = standIn("setDefaultDisallowedRunningApp $disabled")

    override fun addMdmNumberList(phoneNumberList: ArrayList<String>, callType: Int, isClear: Boolean, isOut: Boolean) =
        standIn("addMdmNumberList $phoneNumberList")

    override fun removeMdmNumberList(callNumberList: ArrayList<String>, callType: Int, isClear: Boolean, isOut: Boolean) =
        standIn("removeMdmNumberList $callNumberList")

    override fun setRandomMacDisabled(status: Boolean) = standIn("setRandomMacDisabled $status")

    override fun isRandomMacDisabled(): Boolean = false

    override fun setModifyDeviceNameDisabled(status: Boolean) = standIn("setModifyDeviceNameDisabled $status")

    override fun setCustomSettingsMenu(menus: List<String>) = standIn("setCustomSettingsMenu $menus")

    override fun injectTouchEvent(name: String) = standIn("injectTouchEvent $name")

    override fun addSsidToTrustList(ssidList: ArrayList<String>) = standIn("addSsidToTrustList $ssidList")

    override fun viewSuperControlWifiCodeShow(isShow: Boolean) = standIn("viewSuperControlWifiCodeShow $isShow")

    override fun hiddenControlIcon(isHiddenIcon: Boolean) = standIn("hiddenControlIcon $isHiddenIcon")

    override fun captureScreen(model: ScreenShotModel, callback: ScreenCaptureCallback) = standIn("captureScreen")

    override fun recordAudio(path: String, callback: MediaRecorderCallback) = standIn("recordAudio $path")

    override fun cameraImage(path: String, callback: MediaRecorderCallback) = standIn("cameraImage $path")

    override fun locationInfo(model: LocationModel, callback: FdocationCallback) = standIn("locationInfo")

    override fun getCurrentRecordAudioPath(): String = ""

    override fun isMediaProjectionServiceStart(): Boolean = false

    override fun stopScreenShort() = standIn("stopScreenShort")

    override fun reStartScreenShot() = standIn("reStartScreenShot")

    override fun stopScreenShortState() = standIn("stopScreenShortState")
}

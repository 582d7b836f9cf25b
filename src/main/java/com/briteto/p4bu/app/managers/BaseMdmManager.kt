/*
 * Base implementation of MdmManager that concrete device-management classes extend, with most
 * hooks left as empty defaults to override. baseInit stores the context and looks up the power and
 * keyguard services; it must run before setScreenOn or setScreenOffDo, which read the lateinit
 * context and force-unwrap those services. The wake lock and keyguard lock are created on first
 * use and kept in fields for reuse. Serial number and MAC address are cached in PrefsHelper under
 * keys that depend on ChannelConfig.enabled, so each channel mode keeps its own cached value.
 */
package com.briteto.p4bu.app.managers

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import android.text.TextUtils
import com.briteto.p4bu.common.utils.SystemUtils
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.interfaces.AliyunPushCallBack
import com.briteto.p4bu.ii.lib.interfaces.IDeviceCallBack
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.DeviceOwnerUtils
import com.briteto.p4bu.ii.lib.utils.DeviceUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.NetworkUtils
import com.briteto.p4bu.ii.lib.utils.PermissionUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper

abstract class BaseMdmManager : MdmManager {
    companion object {
        private const val TAG = "P4buBaseMdmManager"
    }

    /**
     * Plain holders with no synchronization, set and read through the setter and getter pairs
     * further down.
     */
    private var deviceCallBack: IDeviceCallBack? = null
    private var aliyunPushCallBack: AliyunPushCallBack? = null
    protected lateinit var mContext: Context
    protected var mPowerManager: PowerManager? = null
    protected var mKeyguardManager: KeyguardManager? = null
    protected var mWakeLock: PowerManager.WakeLock? = null
    protected var mUnLock: KeyguardManager.KeyguardLock? = null

    /**
     * Subclasses overriding this should call it, because the screen methods depend on the fields
     * it fills.
     */
    open fun baseInit(context: Context) {
        mContext = context
        mPowerManager = mContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        mKeyguardManager = mContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    }

    override fun adminReceiverOnEnabled(context: Context) {

    }

    override fun initCloudChannel(context: Context) {

    }

    /**
     * Blanks the stored login name and password and shows the status bar again;
     * removeForceActivate does exactly the same steps.
     */
    override fun exitMdm() {
        PrefsHelper.getInstance().putString("login_name", "")
        PrefsHelper.getInstance().putString("login_pwd", "")
        setHideStatusBar(false)
    }

    /**
     * Uses the device policy manager directly without first checking owner status, unlike
     * setScreenOff.
     */
    override fun lockScreenOff() {
        DeviceOwnerUtils.devicePolicyManager.lockNow()
    }

    override fun clearAppUserData(packageName: String) {
        try {
            val am =
                P4buApplication.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // 通过反射调用隐藏的 clearApplicationUserData
            val activityManagerClass = Class.forName("android.app.ActivityManager")
            val clearApplicationUserDataMethod = activityManagerClass.getMethod(
                "clearApplicationUserData",
                String::class.java,
                Class.forName("android.content.pm.IPackageDataObserver")
            )
            // A null observer means no completion callback is received; the returned value is only
            // logged, and any lookup or invocation failure lands in the catch below and is logged,
            // never rethrown.
            val success = clearApplicationUserDataMethod.invoke(am, packageName, null)
            LogUtils.i(TAG, "clearApplicationUserData packageName = $packageName，success = $success")
        } catch (e: Exception) {
            LogUtils.e(TAG, "clearApplicationUserData e = $e")
        }
    }

    /**
     * Reports true whatever happened, since clearAppUserData swallows its own errors.
     */
    override fun clearAppUserDataForUpgrade(packageName: String): Boolean {
        clearAppUserData(packageName)
        return true
    }

    open fun getDevicePosition(): String = ""

    open fun isAdbDisabled(): Boolean {
        return false
    }

    override fun hemActive() {

    }

    override fun reSetMDMInit(context: Context) {

    }

    override fun resetPackageHookCache(packageName: String) {
        LogUtils.i(TAG, "resetPackageHookCache packageName = $packageName")
    }

    override fun reloadCustomSettingsMenu() {

    }

    /**
     * Wakes the screen with a full wake lock, then disables the keyguard so the device is not left
     * on the lock screen.
     */
    override fun setScreenOn() {
        try {
            if (null == mWakeLock) {
                mWakeLock = mPowerManager!!.newWakeLock(
                    (PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP
                            or PowerManager.ON_AFTER_RELEASE), mContext.javaClass.name
                )
            }
            // The 5000 ms timeout caps the hold, and the release on the next line ends it right
            // away; ON_AFTER_RELEASE was among the flags set when the lock was created.
            mWakeLock!!.acquire(5 * 1000L)
            mWakeLock!!.release()

            if (null == mUnLock) {
                mUnLock = mKeyguardManager!!.newKeyguardLock(mContext.javaClass.name)
            }
            // Keyguard state stays disabled until setScreenOffDo calls reenableKeyguard on this
            // same lock object.
            mUnLock?.disableKeyguard()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing unless the app is device or profile owner.
     */
    override fun setScreenOff() {
        if (DeviceOwnerUtils.isDeviceOrProfileOwner()) {
            DeviceOwnerUtils.lockNow()
        }
    }

    /**
     * Restores the keyguard after setScreenOn; it creates the lock if needed, so it also works
     * when setScreenOn was never called.
     */
    override fun setScreenOffDo() {
        if (null == mUnLock) {
            mUnLock = mKeyguardManager!!.newKeyguardLock(mContext.javaClass.name)
        }
        mUnLock?.reenableKeyguard()
    }


    override fun setDeviceOwner() {
        DeviceOwnerUtils.disablePrivateDns()
    }

    override fun setDefaultInputMethod(packageName: String) {

    }

    override fun addRuntimePermissionWhiteList(packageNames: List<String>) {

    }

    override fun addAppOpsPermissionWhiteList(packageNames: List<String>) {

    }

    open fun setDeviceAdmin() {
    }

    override fun removeForceActivate() {
        PrefsHelper.getInstance().putString("login_name", "")
        PrefsHelper.getInstance().putString("login_pwd", "")
        setHideStatusBar(false)
    }

    override fun devicePushBind(bind: Boolean) {

    }

    /**
     * In this base version nothing restarts the device; it only records the app's current version
     * code under "version_code", and runCatching drops any failure silently.
     */
    override fun reboot() {
        runCatching {
            val versionCode = ApplicationUtils.instance
                .getVersionCodePackageName(P4buApplication.context.packageName)
            PrefsHelper.getInstance().putLong("version_code", versionCode)
        }
    }

    /**
     * 刷新课堂应用的投屏及悬浮窗授权
     */
    override fun refreshClassroomPermissions() {
        // Grants the screen-projection and overlay app-ops to the classroom package, one call
        // each.
        PermissionUtils.grantPermission(
            "com.datedu.classroom",
            "android:project_media"
        )
        PermissionUtils.grantPermission(
            "com.datedu.classroom",
            "android:system_alert_window"
        )
    }

    override fun getIMEI(): String = ""

    override fun getSerialNumber(): String {
        // With ChannelConfig.enabled true the value is read from and written to
        // "serial_number_app", otherwise "serial_number".
        val saveKey = if (ChannelConfig.enabled) "serial_number_app" else "serial_number"
        var serialNumber: String? = PrefsHelper.getInstance().getString(saveKey)
        if (TextUtils.isEmpty(serialNumber) || serialNumber.equals("unknown")) {
            // Double-checked read: a second thread waiting here sees the value the first one saved
            // and skips recomputing it.
            synchronized(this) {
                serialNumber = PrefsHelper.getInstance().getString(saveKey)
                if (TextUtils.isEmpty(serialNumber) || serialNumber.equals("unknown")) {
                    // The restricted and not-privileged exits return "" without caching, so a
                    // later call tries again.
                    if (SystemUtils.isIdentifierRestricted()) {
                        return ""
                    }
                    if (DeviceOwnerUtils.isDeviceOrProfileOwnerOrAdminActive() || ChannelConfig.isGeneralChannel) {
                        serialNumber = DeviceUtils.getSerialNumberOrAndroidID()
                        // A fresh "unknown" becomes "" and is not stored; for example a cached
                        // "unknown" is re-derived, and if the device still answers "unknown" the
                        // method returns "".
                        serialNumber = if (serialNumber.equals("unknown")) "" else serialNumber
                        if (!TextUtils.isEmpty(serialNumber)) {
                            PrefsHelper.getInstance().putString(saveKey, serialNumber)
                        }
                    } else {
                        return ""
                    }
                }
            }
        }
        return serialNumber!!
    }

    override fun setDeviceCallBack(deviceCallBack: IDeviceCallBack?) {
        this.deviceCallBack = deviceCallBack
    }

    open fun getDeviceCallBack(): IDeviceCallBack? {
        return deviceCallBack
    }

    override fun setAliyunPushCallBack(aliyunPushCallBack: AliyunPushCallBack?) {
        this.aliyunPushCallBack = aliyunPushCallBack
    }

    override fun getAliyunPushCallBack(): AliyunPushCallBack? {
        return aliyunPushCallBack
    }

    override fun isGestureNavigation(): Boolean {
        return false
    }

    override fun setGestureNavigation(use: Boolean) {

    }

    open fun getDisallowedRunningApp(): List<String>? {
        return null
    }

    /**
     * No lock here, unlike getSerialNumber; when identifiers are restricted it returns "" without
     * touching the cache.
     */
    override fun getMacAddress(): String {
        val macAddressKey = if (ChannelConfig.enabled) "mac_address_app" else "mac_address"
        var macAddress = ""
        if (SystemUtils.isIdentifierRestricted()) return macAddress
        macAddress = PrefsHelper.getInstance().getString(macAddressKey)
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = NetworkUtils.getWifiMacAddress()
            // That fixed address is stored and returned as "", and because an empty cached value
            // fails the isEmpty check, the next call asks NetworkUtils again.
            macAddress = if (macAddress == "02:00:00:00:00:00") "" else macAddress
            PrefsHelper.getInstance().putString(macAddressKey, macAddress)
        }
        return macAddress
    }
}

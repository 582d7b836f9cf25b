/*
 * Periodically asks the update server for this device's configuration, applies what comes back,
 * and downloads and installs newer builds of this app and of the login, control-desktop and
 * free-desktop packages the server names. It also serves remote commands that install a described
 * APK or route an update through an installed app store. Checks run as MSG_CHECK_UPDATE messages
 * on a background HandlerThread. UpdateHandler calls checkUpdate, which launches runCheckUpdate on
 * an IO coroutine, and both the success and failure paths queue the next check. The companion
 * holds the resolved package names, the app's own version code and the user-check throttle.
 * Instance flags such as checkByUser, needReboot and exitMmd carry one check's state from the
 * request through to its toasts and installs.
 */
package com.briteto.p4bu.deviceanduser

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import androidx.annotation.Keep
import apk.ApkPaths
import app.systemban.AppBanManager
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.command.mainhub.MainHubConnManager
import com.briteto.p4bu.command.mainhub.MainHubSender
import com.briteto.p4bu.common.utils.GsonUtil
import com.briteto.p4bu.common.utils.GsonUtils
import com.briteto.p4bu.common.utils.PreferenceDelegate
import com.briteto.p4bu.common.utils.PrefsUtils
import com.briteto.p4bu.common.utils.StatusReporter
import com.briteto.p4bu.common.utils.SystemUtils
import com.briteto.p4bu.common.utils.ToastUtils
import com.briteto.p4bu.deviceanduser.activitys.LoginActivity
import com.briteto.p4bu.deviceanduser.model.AppCloudModel
import com.briteto.p4bu.helper.install.AppInstallStateModel
import com.briteto.p4bu.core.BuildFlags
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.StrategyLoader
import com.briteto.p4bu.core.lib.data.UpdateEvent
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.FileUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.NetworkUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.ii.lib.utils.SystemHelper
import com.briteto.p4bu.ii.lib.utils.UrlUtils
import com.briteto.p4bu.ii.services.DataService
import com.briteto.p4bu.log.devicestate.DeviceStateModel
import com.briteto.p4bu.log.uselog.DeviceUseLogger
import com.briteto.p4bu.log.uselog.DeviceUseType
import com.briteto.p4bu.strategy.manager.FixesMngr
import com.briteto.permissionguidance.model.PermissionGuidanceUtil
import com.google.gson.Gson
import installstate.AppInstallState
import report.InstallReporter
import java.io.File
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lock.LockWindow
import network.FileDownloader
import network.NetworkManager
import network.SslState
import org.greenrobot.eventbus.EventBus
import app.resources.StringIds
import rxhttp.toAwait
import rxhttp.tryAwait
import state.UpgradeState
import store.StoreVersionState
import app.ui.util.RequestStatusException
import app.ui.util.ResourceUtils
import app.ui.util.ThrowableUtils
import upgrade.UpgradeCleanup
import com.briteto.p4bu.core.ChannelConfig
import report.ReportHelper
import device.DeviceFlags
import network.FileDownloader.ProgressListener

/**
 * A single instance reached through getInstance. Constructing it registers the package and
 * connectivity receiver, so the first getInstance call is enough to start reacting to those
 * broadcasts.
 */
class UpdateMngr {

    /**
     * Never read directly: obtainUpdateHandler creates it lazily and replaces it when its looper
     * thread has died, so every post goes through that method.
     */
    private var updateHandler: UpdateHandler? = null

    /**
     * State kept here is process-wide and shared by the one instance, the broadcast receiver and
     * the nested command classes.
     */
    companion object {
        private val TAG = "P4buUpdateMngr"

        /**
         * The resolved control-desktop package. Each successful check writes it in
         * handleUpdateResponse, and it stays empty until the first one.
         * handleDesktopDownloadFailed reads it at failure time.
         */
        @JvmField
        var desktopPackageName = ""

        /**
         * The resolved free-desktop package, written on each successful check. It may end up as
         * the system home launcher instead of the server's value; see the version-100 special case
         * in handleUpdateResponse.
         */
        @JvmField
        var freeDesktopPackageName = ""

        /**
         * The server's login package, trimmed, or empty when the response has none. Both the
         * desktop and free-desktop install sections skip a package equal to it.
         */
        @JvmField
        var loginPackageName = ""

        /**
         * Stored through PreferenceDelegate under "isGuardExpire" with a default of false, so the
         * last server verdict survives a restart until the next successful check overwrites it.
         */
        var isGuardExpire: Boolean by PreferenceDelegate("isGuardExpire", false)

        /**
         * The what-code for mainHandler. It shares the value 1 with MSG_CHECK_UPDATE, but the two
         * go to different handlers, so they never meet.
         */
        private val MSG_MAIN_THREAD_LAUNCHER = 1

        /**
         * INSTANCE below reads this holder when the companion initializes, so the singleton and
         * its receiver registration come into being together.
         */
        private object InstanceHolder {
            val INSTANCE = UpdateMngr()
        }

        private val INSTANCE = InstanceHolder.INSTANCE

        /**
         * This app's own version code, -1 until the first runCheckUpdate. handleUpdateResponse
         * refreshes it from app info, and it feeds the upgrade decision, the toasts in
         * handleAppUpgrade and the "version_code" preference.
         */
        private var versionCode = -1L

        /**
         * The wall-clock time of the last accepted user check. Starting at 0 lets the first
         * checkUpdateByUser call pass the 10 s throttle.
         */
        private var lastUserCheckTime = 0L

        fun getInstance() = INSTANCE

        /**
         * A static accessor for callers that need a plain JVM static method instead of the
         * delegated property.
         */
        @JvmStatic
        fun isGuardExpire2() = isGuardExpire
        /**
         * A sentinel storeUrl meaning "install the APK directly, skip the store".
         * openAppStoreUpdate tests for it first, and AppstoreUpdateWithInfo passes it when no
         * known store is installed.
         */
        const val InstallInApp = "InstallInApp"
        /**
         * The entry AppstoreUpdateWithInfo uses to reach the store-update decision on a given
         * manager instance. It only forwards its arguments to checkStoreUpdate.
         */
        fun handleStoreUpdate(
            manager: UpdateMngr,
            pkg: String,
            deeplink: String,
            versionCode: Long,
            appCloudModel: AppCloudModel,
            currentVersionCode: Long
        ) {
            manager.checkStoreUpdate(pkg, deeplink, versionCode, appCloudModel, currentVersionCode)
        }
    }

    /**
     * A snapshot of SystemUtils.isMmdStatus taken at the start of each non-guide checkUpdate. When
     * true, handleUpdateResponse stops after the self-version bookkeeping and does no launcher,
     * login or desktop work.
     */
    private var exitMmd = false
    /**
     * Set when this app was just upgraded and a reboot is queued. While it is true the login,
     * desktop and free-desktop installs in the same pass are suppressed, and a later pass with an
     * unchanged version clears it.
     */
    private var needReboot = false
    /**
     * Marks a check started by checkUpdateByUser. It decides whether outcomes are toasted, and it
     * is cleared on failure, on "already latest" and at the end of handleAppUpgrade, so later
     * periodic checks stay quiet.
     */
    private var checkByUser = false
    /**
     * Rebuilt from scratch on every successful response from the non-empty login, desktop and
     * free-desktop names. Only the launcher-package rules that follow read it.
     */
    private val responsePackages = mutableListOf<String>()
    private val context: Context = P4buApplication.context
    private val packageManager: PackageManager = context.packageManager
    private val packageInstaller: PackageInstaller = packageManager.packageInstaller

    /**
     * Runs on the main looper so the toast and the MDM call happen off the receiver. The receiver
     * posts here only when a package on the ban list has just been installed.
     */
    private var mainHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_MAIN_THREAD_LAUNCHER) {
                val packageName = msg.obj as String
                LogUtils.d(TAG, "MSG_MAIN_THREAD_LAUNCHER packageName=$packageName")
                // The toast fires only when the new package is the control or free launcher
                // StatusReporter currently reports.
                if (packageName == StatusReporter.get().controlLauncherPackage() || packageName == StatusReporter.get()
                        .freeLauncherPackage()
                ) {
                    ToastUtils.showToast(context.resources.getText(StringIds.desktopInstalled).toString())
                }
                // All three conditions must hold: the named launcher package was just installed,
                // it is not the current control launcher, and its installed code equals exactly
                // 2010000294. Only then is it disabled and a check queued.
                if ("com.datedu.study.launcher" == packageName
                    && StatusReporter.get()
                        .controlLauncherPackage() != "com.datedu.study.launcher" && SystemHelper.getPackageVersionCode(
                        "com.datedu.study.launcher"
                    ) == 2010000294L
                ) {
                    // A failure to disable is only printed; the delayed check below is still
                    // queued.
                    try {
                        P4buApplication.iMdmManager
                            .setApplicationEnable(packageName, false)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Queued with the default 5000 ms delay, replacing any pending check.
                    checkUpdateDelayed()
                }
            }
        }
    }
    /**
     * The what-codes understood by UpdateHandler on the update thread.
     */
    private val MSG_CHECK_UPDATE = 1
    private val MSG_REBOOT = 2
    /**
     * One receiver object serves both filters registered in registerNetworkReceiver, so it tells
     * them apart by action alone.
     */
    private var receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Connectivity intents carry no data.
            val data = intent.data ?: Uri.EMPTY
            data.let {
                // For a package broadcast the data is "package:<name>", so
                // "package:com.example.app" yields "com.example.app".
                val packageName = it.schemeSpecificPart
                LogUtils.d(
                    TAG,
                    "onReceive action=$action,packageName=$packageName"
                )
                // Only installs of packages on the AppBanManager list go to the main-thread
                // handler; all other package-added broadcasts are only logged.
                if (Intent.ACTION_PACKAGE_ADDED == action) {
                    if (AppBanManager.getBannedPackages().contains(packageName)) {
                        val msg = Message.obtain(mainHandler, MSG_MAIN_THREAD_LAUNCHER)
                        msg.what = MSG_MAIN_THREAD_LAUNCHER
                        msg.obj = packageName
                        mainHandler.sendMessage(msg)
                        return
                    }
                } else if (ConnectivityManager.CONNECTIVITY_ACTION == action) {
                    // Repeated connectivity broadcasts collapse into one check, because
                    // checkUpdateDelayed first removes any pending MSG_CHECK_UPDATE and then
                    // re-queues it 5 s out.
                    if (NetworkUtils.isNetworkAvailable(P4buApplication.context)) {
                        this@UpdateMngr.checkUpdateDelayed(5000L)
                    }
                }
            }
        }
    }

    init {
        // Registration happens at construction, before any check is scheduled.
        this.registerNetworkReceiver()
    }

    /**
     * Turns a cloud model into the AutoInstall JSON form and sends it through startAutoInstall.
     * installFromInfo parses it back, so the store path and remote commands share one
     * download-and-install route.
     */
    private fun autoInstall(version: AppCloudModel) {
        val autoInstall = FixesMngr.FixesResponse.AutoInstall().apply {
            packageName = version.PackageName
            downloadUrl = version.DownloadUrl
            code = version.VersionCode
            codeName = version.Version
        }
        startAutoInstall(GsonUtil.toJson(autoInstall))
    }

    /**
     * Runs on the update thread. The pending check is removed first, so this run and the one it
     * schedules are the only queued checks from this path.
     */
    private fun checkUpdate() {
        obtainUpdateHandler()?.removeMessages(MSG_CHECK_UPDATE)
        // In system-guide mode the server is not contacted at all. The next periodic check is
        // queued and FixesMngr runs, and that is all.
        if (StatusReporter.isSystemGuideApp()) {
            LogUtils.d(TAG, "checkUpdate isSystemGuideApp=true ,checkByUser = $checkByUser")
            obtainUpdateHandler()?.sendEmptyMessageDelayed(MSG_CHECK_UPDATE, getCheckIntervalMillis())
            FixesMngr.getInstance().executeFixesNow()
            return
        } else {
            exitMmd = SystemUtils.isMmdStatus()
            LogUtils.d(TAG, "checkUpdate exitMmd=$exitMmd ,checkByUser = $checkByUser")
        }

        // The network work runs on an IO coroutine in a fresh MainScope, so the update thread
        // returns at once and stays free to take reboot and check messages.
        MainScope().launch(Dispatchers.IO) {
            runCheckUpdate()
        }
    }

    /**
     * Refreshes the own version code, fetches the response and applies it. Any Throwable,
     * including a non-200 response that handleUpdateResponse rethrows as RequestStatusException,
     * lands in the catch, which logs, runs FixesMngr, backfills strategies, re-queues the check
     * and reports the failure.
     */
    private suspend fun runCheckUpdate() {
        // Set before the request so the failure path and later logs see the installed code even if
        // the response never arrives.
        versionCode =
            ApplicationUtils.instance
                .getVersionCodePackageName(P4buApplication.context.packageName)
        try {
            val response = fetchUpdateResponse()
            handleUpdateResponse(response)
        } catch (t: Throwable) {
            DeviceUseLogger.logResult(
                DeviceUseType.Update,
                "fail",
                ThrowableUtils.getType(t) + "," + ThrowableUtils.getUserMessage(t)
            )
            LogUtils.e(TAG, "checkUpdate  更新接口失败 throwable = ${ThrowableUtils.describeThrowable(t)}")
            // FixesMngr still runs when the server is unreachable, so local corrections keep
            // applying offline.
            FixesMngr.getInstance().executeFixesNow()
            // The strategy table is requested only when there is no database or it holds no
            // strategies, so a populated table is not fetched again on every failure.
            if (BuildFlags.USE_CLOUD_STRATEGY) {
                val db = P4buApplication.db
                if (db == null) {
                    StrategyLoader.requestStrategyTable()
                } else {
                    val strategies = db.strategies
                    if (strategies.isNullOrEmpty()) {
                        StrategyLoader.requestStrategyTable()
                    }
                }
            }
            // The retry uses the normal interval, 5 or 60 minutes per getCheckIntervalMillis, and
            // there is no shorter back-off after an error.
            obtainUpdateHandler()?.apply {
                sendEmptyMessageDelayed(MSG_CHECK_UPDATE, getCheckIntervalMillis())
            }
            // Status 512 and status 520 both switch to the temporary license and show a notice on
            // the main thread. Any other status only toasts, and only on a user check. Example:
            // status 520 runs updateToTmpLicense and then LicenseExpiredToast on Main.
            if (t is RequestStatusException) {
                when (t.statusCode) {
                    512 -> {
                        LogUtils.e(TAG, "许可证不存在。")
                        SystemUtils.updateToTmpLicense()
                        // The first () constructs the object and the second calls its invoke
                        // operator. The switch to Main is there because showNotice is called from
                        // this IO coroutine.
                        withContext(Dispatchers.Main) { LicenseNotFoundToast()() }
                    }

                    520 -> {
                        LogUtils.e(TAG, "许可证已过期。")
                        SystemUtils.updateToTmpLicense()
                        withContext(Dispatchers.Main) { LicenseExpiredToast()() }
                    }

                    else -> {
                        // Example text for status 503 with message "busy": the failure string,
                        // then "：503,busy".
                        if (this.checkByUser) {
                            ToastUtils.showToast(
                                "${ResourceUtils.getAppString(StringIds.checkUpdateFailed)}：${t.statusCode},${
                                    ThrowableUtils.getUserMessage(t)
                                }"
                            )
                        }
                    }
                }
            } else {
                if (this.checkByUser) {
                    ToastUtils.showToast(
                        "${ResourceUtils.getAppString(StringIds.checkUpdateFailed)}：${
                            ThrowableUtils.getType(
                                t
                            )
                        },${ThrowableUtils.getUserMessage(t)}"
                    )
                }
            }
            // Cleared on every failure, so only the check the user started reports an error.
            this.checkByUser = false
        }
    }

    /**
     * A non-200 response throws and leaves all handling to runCheckUpdate's catch. A 200 response
     * applies server settings, resolves the three packages and resets the launcher when they
     * change. It then either does post-upgrade bookkeeping plus the login, desktop and
     * free-desktop installs, or hands off to handleAppUpgrade, never both in one pass.
     */
    private suspend fun handleUpdateResponse(response: UpdateResponse) {
        if (response.Code == 200) {
            val jsonCreate = GsonUtils.jsonCreate(response)
            DeviceUseLogger.logResult(DeviceUseType.Update, "success", jsonCreate)
            LogUtils.i(TAG, "checkUpdate  更新接口成功 $jsonCreate")
            // The next check is queued before any slow step below, so the period counts from the
            // response's arrival and not from the end of the downloads.
            obtainUpdateHandler()?.apply { sendEmptyMessageDelayed(MSG_CHECK_UPDATE, getCheckIntervalMillis()) }
            // This reads isGuardExpire before the assignments below, so it sees the previous
            // check's value, not this response's.
            if (SystemUtils.isKioskOrMmdStatus() && !isGuardExpire) {
                DeviceActivationMngr.get()
                    .requestActivation("checkUpdate noDeviceAuth 发现未激活", "", "", "") { }
            }
            // With USER_ONLY_ONE the primary user is never treated as expired. Otherwise the
            // server flag is taken, and in the non-USER_ONLY_ONE case a true flag also switches to
            // the temporary license and shows the notice on every check while it stays true.
            if (BuildFlags.USER_ONLY_ONE) {
                if (SystemUtils.isUserOne()) {
                    isGuardExpire = false
                } else {
                    isGuardExpire = response.IsGuardExpire
                }
            } else {
                isGuardExpire = response.IsGuardExpire
                if (isGuardExpire) {
                    LogUtils.e(TAG, "B端设备，许可证已过期。")
                    SystemUtils.updateToTmpLicense()
                    withContext(Dispatchers.Main) { LicenseExpiredNotice()() }
                }
            }
            // Runs after isGuardExpire has been updated for this response.
            LockWindow.refresh()
            // A null or empty interval leaves the saved "hub_interval" as it was.
            response.HubInterval?.let {
                if (it.isNotEmpty()) {
                    PrefsHelper.getInstance()
                        .putString("hub_interval", it)
                }
            }
            // The data service is started only when no instance exists, and the hub is
            // reinitialised after 1500 ms only when it is disconnected.
            if (DataService.instance == null) {
                DataService.start()
            }
            if (!MainHubConnManager.isHubConnected()) {
                MainHubConnManager.getInstance().reInitHub(1500L)
            }
            loginPackageName = response.LoginPackageName?.trim() ?: ""
            PrefsHelper.getInstance().putString("login_desktop_package", loginPackageName)
            // A local SYSTEM_DESKTOP_PACKAGE setting beats the server only when it is non-empty
            // and installed. Example: setting "a.b" installed and server "c.d" gives "a.b";
            // setting "a.b" not installed gives "c.d".
            desktopPackageName =
                if (AppSetting.SYSTEM_DESKTOP_PACKAGE.value.isNotEmpty() && ApplicationUtils.isPackageInstalled(
                        AppSetting.SYSTEM_DESKTOP_PACKAGE.value
                    )
                ) {
                    AppSetting.SYSTEM_DESKTOP_PACKAGE.value
                } else {
                    response.DesktopPackageName?.trim() ?: ""
                }
            // Compared before the free desktop is resolved, against the control launcher
            // StatusReporter reports now.
            val isSameKioskDesktop = StatusReporter.get().controlLauncherPackage() == desktopPackageName
            PrefsHelper.getInstance()
                .putString("control_desktop_package", desktopPackageName)

            // The same local-override rule as the control desktop, using FREE_DESKTOP_PACKAGE.
            freeDesktopPackageName =
                if (AppSetting.FREE_DESKTOP_PACKAGE.value.isNotEmpty() && ApplicationUtils.isPackageInstalled(
                        AppSetting.FREE_DESKTOP_PACKAGE.value
                    )
                ) {
                    AppSetting.FREE_DESKTOP_PACKAGE.value
                } else {
                    response.FreeDesktopPackageName?.trim() ?: ""
                }
            // For these two package names with FreeDesktopVersion parsing to exactly 100 ("100" or
            // "0100"), the system home launcher is used instead. The download URL is blanked,
            // which makes the free-desktop install section below return early.
            if ((freeDesktopPackageName == "com.yqjc.child" || freeDesktopPackageName == "com.briteto.p4bu") && response.FreeDesktopVersion?.toLongOrNull() == 100L) {
                freeDesktopPackageName = PermissionGuidanceUtil.instance.getSystemHomeLauncher(context)
                response.FreeDesktopDownloadUrl = ""
            }

            // The default launcher is reset whenever either desktop differs from the current one
            val launcherChanged =
                !(isSameKioskDesktop && StatusReporter.get().freeLauncherPackage() == freeDesktopPackageName)
            // Saved even when it came from the version-100 substitution above.
            PrefsHelper.getInstance()
                .putString("home_desktop_package", freeDesktopPackageName)
            // Example: control and free launchers both unchanged means launcherChanged is false
            // and nothing is reset. A different free launcher alone is enough to set this app as
            // default launcher.
            if (launcherChanged) {
                P4buApplication.iMdmManager.setDefaultLauncher(context.packageName)
            }
            // A name serving two roles is added twice, which only matters for contains() checks
            // and so changes nothing.
            responsePackages.clear()
            if (loginPackageName.isNotEmpty()) responsePackages.add(loginPackageName)
            if (desktopPackageName.isNotEmpty()) responsePackages.add(desktopPackageName)
            if (freeDesktopPackageName.isNotEmpty()) responsePackages.add(freeDesktopPackageName)

            // Both run after the three package fields are assigned, so anything reading them in
            // response to the event gets this response's values.
            AppBanManager.refresh(true)
            EventBus.getDefault().post(UpdateEvent())

            // The same FixesMngr run and strategy backfill as the failure path, so both outcomes
            // leave the same local state.
            FixesMngr.getInstance().executeFixesNow()
            if (BuildFlags.USE_CLOUD_STRATEGY) {
                val db = P4buApplication.db
                if (db == null) {
                    StrategyLoader.requestStrategyTable()
                } else {
                    val strategies = db.strategies
                    if (strategies.isNullOrEmpty()) {
                        StrategyLoader.requestStrategyTable()
                    }
                }
            }
            // Re-read from app info. A missing info gives version code 0 and an empty name, and 0
            // can never exceed any stored code.
            val appInfo = ApplicationUtils.instance
                .getAppInfoPackageName(P4buApplication.context.packageName)
            val localVersionName = appInfo?.versionName ?: ""
            versionCode = appInfo?.versionCode ?: 0L
            val remoteVersionCodeStr = response.Version ?: ""
            LogUtils.d(
                TAG,
                "checkUpdate local versionCode=$versionCode,versionName=$localVersionName ,remoteVersionCodeStr = $remoteVersionCodeStr"
            )
            val localVersionCodeStr = versionCode.toString()
            val downLoadUrl = response.DownloadUrl ?: ""
            val controlFileMD5 = response.ControlFileMD5 ?: ""
            // An unparsable or missing remote Version becomes 0, so versionCode >=
            // remoteVersionCode holds and no self-upgrade starts.
            val remoteVersionCode = remoteVersionCodeStr.toLongOrNull() ?: 0L
            // Local and remote version codes must have the same length and leading digits
            val versionConfigError = if (localVersionCodeStr.length == remoteVersionCodeStr.length) {
                when (remoteVersionCodeStr.length) {
                    9 -> localVersionCodeStr.substring(0, 1) != remoteVersionCodeStr.substring(0, 1)
                    10 -> localVersionCodeStr.substring(0, 2) != remoteVersionCodeStr.substring(0, 2)
                    else -> false
                }
            } else {
                true
            }
            // The toast appears on every periodic check while the mismatch persists, not only on
            // user checks.
            if (versionConfigError) {
                ToastUtils.showToast(ResourceUtils.getAppString(StringIds.versionConfigError))
                LogUtils.e(TAG, "配置版本错误，不更新")
            }
            // No self-upgrade when the local code is not lower, there is no URL or the
            // configuration is inconsistent. Only this branch runs the post-upgrade detection and
            // the login and desktop installs, so a pending self-upgrade defers them to a later
            // pass.
            if (versionCode >= remoteVersionCode || downLoadUrl.isEmpty() || versionConfigError) {
                val info = ResourceUtils.getAppString(StringIds.alreadyLatestVersion) + localVersionName + "(" + versionCode + ")"
                LogUtils.d(TAG, info)
                if (checkByUser) {
                    ToastUtils.showToast(info)
                    checkByUser = false
                }
                // On first run the current code is recorded, so a fresh install is not mistaken
                // for a just-completed upgrade.
                if (!PrefsHelper.getInstance().contains("version_code")) {
                    PrefsHelper.getInstance().putLong("version_code", versionCode)
                }
                // The stored "version_code" is the last code known before the running one.
                // handleAppUpgrade and installTask write the pre-install code just before
                // installing, so the new build finds a lower stored value.
                val oldVersionCode = PrefsHelper.getInstance().getLong("version_code", 0L)
                LogUtils.d(TAG, "oldVersionCode=$oldVersionCode")
                // Example: stored 100 and running 101 means the cleanup state is committed and 101
                // is stored. Then either a reboot in 5 s or the just-upgraded path follows,
                // depending on NEED_PERMISSION_SETUP.
                if (versionCode > oldVersionCode) {
                    LogUtils.d(TAG, "update version code=$versionCode")
                    if (!UpgradeCleanup.commit(oldVersionCode, versionCode)) {
                        LogUtils.e(
                            TAG,
                            "upgrade cleanup state commit failed, oldVersionCode=$oldVersionCode, versionCode=$versionCode"
                        )
                    }
                    // Stored even when the cleanup commit failed, so the upgrade steps run once
                    // per version change and not on every check.
                    PrefsHelper.getInstance().putLong("version_code", versionCode)
                    app.lawnchair.a_2.Companion.b().k(true)
                    P4buApplication.iMdmManager.setDefaultLauncher("")
                    if (!BuildFlags.NEED_PERMISSION_SETUP) {
                        ToastUtils.showToast(
                            P4buApplication.context.resources.getText(StringIds.updatedNeedReboot).toString()
                        )
                        // needReboot set here also blocks the login and desktop installs later in
                        // this same pass.
                        needReboot = true
                        scheduleReboot()
                    } else {
                        UpgradeState.setJustUpgraded(true)
                        ToastUtils.showToast(
                            P4buApplication.context.resources.getText(StringIds.updateCompleted).toString()
                        )
                        // Builds whose stored code was below 521052801 also get a hub reinit after
                        // 1 s and another check 5 s out.
                        if (oldVersionCode < 521052801L) {
                            LogUtils.d(TAG, "this version update,need upload app again.")
                            MainHubConnManager.getInstance().reInitHub(1000L)
                            checkUpdateDelayed(5000L)
                        }
                        FixesMngr.getInstance().executeFixesNow()
                    }
                } else {
                    // An unchanged version releases the install suppression left by an earlier
                    // pass.
                    needReboot = false
                    FixesMngr.getInstance().executeFixesNow()
                }
                LogUtils.d(
                    TAG,
                    "getToClass = ${UrlUtils.getToClass()},mDesktopPackageName=$desktopPackageName"
                )
                // In MMD status everything below, covering launcher handling, the login and both
                // desktops, is skipped for this pass.
                if (exitMmd) {
                    return
                }

                // Applies when the response names either of the two learning packages but not the
                // launcher package. The launcher is uninstalled unless its code is exactly
                // 2010000294, and if it remains as a system app below that code its APK is fetched
                // from a fixed address and installed.
                val containsDateduLauncher = responsePackages.contains("com.datedu.study.launcher")
                if (!containsDateduLauncher && (responsePackages.contains("com.wyt.wangkexueximvvm")
                            || responsePackages.contains("com.android.zkyx.learningassistant"))
                ) {
                    if (SystemHelper.getPackageVersionCode("com.datedu.study.launcher") != 2010000294L) {
                        FixesMngr.getInstance().uninstallPackage("com.datedu.study.launcher")
                    }
                    if (ApplicationUtils.isPackageInstalled("com.datedu.study.launcher")
                        && ApplicationUtils.isSystemApp("com.datedu.study.launcher")
                        && SystemHelper.getPackageVersionCode("com.datedu.study.launcher") < 2010000294L
                    ) {
                        val launcherApkPath = ApkPaths.getApkPath("com.datedu.study.launcher")
                        val launcherApk = File(launcherApkPath)
                        // The old file is deleted first so a stale APK at that path is never
                        // installed. This download has no tryAwait failure handler, unlike the
                        // ones below.
                        launcherApk.delete()
                        val launcherUrl = "https://downloads.example/apks/study-launcher.apk"
                        FileDownloader.download(launcherUrl, launcherApkPath) { }.await()
                        ToastUtils.showToast(
                            P4buApplication.context.resources.getText(StringIds.installingLauncher).toString()
                        )
                        P4buApplication.iMdmManager
                            .installApk("com.datedu.study.launcher", launcherApk.absolutePath, launcherUrl)
                    }
                } else if (containsDateduLauncher
                    && !responsePackages.contains("com.wyt.wangkexueximvvm")
                    && ApplicationUtils.isPackageInstalled("com.wyt.wangkexueximvvm")
                    && BuildFlags.getChannel() == "XSJ"
                ) {
                    FixesMngr.getInstance().uninstallPackage("com.wyt.wangkexueximvvm")
                }

                // Read once here and shared by the three install sections below, which all consult
                // setPermissionComplete.
                val accessibilityEnabled =
                    PermissionGuidanceUtil.instance.isAccessibilityPermissionEnable(context)
                val setPermissionComplete = PrefsUtils.getBoolean(context, "set_permission_complete", false)
                LogUtils.d(
                    TAG,
                    " needReboot=$needReboot,setPermissionComplete=$setPermissionComplete,isAccessibilityPermissionEnable = $accessibilityEnabled"
                )

                val loginDownloadUrl = response.LoginDownloadUrl
                val loginFileMD5 = response.LoginFileMD5
                // This section runs only when the server gives both a login package and a URL. The
                // package is re-enabled whenever it is disabled, even when no update follows.
                if (loginPackageName.isNotEmpty() && !loginDownloadUrl.isNullOrEmpty()) {
                    if (!P4buApplication.iMdmManager.isApplicationEnable(loginPackageName)) {
                        P4buApplication.iMdmManager.setApplicationEnable(loginPackageName, true)
                    }
                    val remoteLoginVersion = response.LoginVersion?.toLongOrNull() ?: 0L
                    val loginVersionCode = ApplicationUtils.instance
                        .getAppInfoPackageName(loginPackageName)?.versionCode ?: 0L
                    // A package that is not installed reads as 0, so any positive remote code
                    // triggers an install. Example: not installed with LoginVersion "12" gives 0 <
                    // 12, so it is installed. An unparsable remote parses to 0, so no install.
                    var needUpdate = loginVersionCode < remoteLoginVersion
                    LogUtils.d(
                        TAG,
                        "loginPackageName = $loginPackageName,remoteLoginVersion=$remoteLoginVersion,loginVersionCode = $loginVersionCode"
                    )
                    // Skipped while a reboot is pending, while the login screen for this package
                    // is showing, or, in permission-setup builds, before setup completes. && binds
                    // tighter than ||, so the last pair is a single condition.
                    if (needReboot || LoginActivity.isLoginShowing(loginPackageName)
                        || BuildFlags.NEED_PERMISSION_SETUP && !setPermissionComplete
                    ) {
                        needUpdate = false
                    }
                    if (needUpdate) {
                        InstallReporter.report(
                            AppInstallStateModel("登录", loginPackageName, AppInstallState.DownLoading, "")
                        )
                        if (!TextUtils.isEmpty(loginPackageName)) {
                            val loginApkPath = ApkPaths.getApkPath(loginPackageName)
                            val loginApk = File(loginApkPath)
                            // A cached APK is reused only when its MD5 equals the server's. When
                            // LoginFileMD5 is null, any cached file compares unequal, so it is
                            // deleted and downloaded again.
                            if (loginApk.exists()) {
                                val fileMD5ToString = FileUtils.getFileMD5ToString(loginApkPath)
                                if (fileMD5ToString == loginFileMD5) {
                                    LogUtils.d(
                                        TAG,
                                        "getFileMD5ToString =$fileMD5ToString,loginFileMD5 = $loginFileMD5 ,return filePath 直接安装"
                                    )
                                } else {
                                    LogUtils.d(
                                        TAG,
                                        "getFileMD5ToString =$fileMD5ToString,loginFileMD5 = $loginFileMD5,删除已存在的包，重新下载"
                                    )
                                    loginApk.delete()
                                }
                            } else {
                                LogUtils.d(TAG, "getFileMD5ToString =null,,loginFileMD5 = $loginFileMD5，包不存在 下载安装")
                            }
                            if (!loginApk.exists()) {
                                // On failure the handler reports DownLoadFail and deletes the
                                // partial file, and execution continues. The check right after
                                // then deletes a completed file whose hash differs, unless no hash
                                // was given.
                                FileDownloader.download(loginDownloadUrl, loginApkPath) { }
                                    .tryAwait { handleLoginDownloadFailed(loginApk, it) }
                                discardIfMD5Mismatch(loginApk, loginFileMD5)
                            }
                            // Only a file that survived download and verification is installed.
                            // The package is first taken off the FixesMngr force-uninstall list
                            // and that list is written back.
                            if (loginApk.exists()) {
                                InstallReporter.reportState("登录", loginPackageName, AppInstallState.Installing)
                                val forbiddenPackages = FixesMngr.getInstance().getForceUninstallPackages().toMutableList()
                                forbiddenPackages.remove(loginPackageName)
                                FixesMngr.getInstance().setForceUninstallPackages(forbiddenPackages)
                                P4buApplication.iMdmManager
                                    .installApk(loginPackageName, loginApk.absolutePath, loginDownloadUrl)
                                LogUtils.d(TAG, "install new version login apk.")
                            }
                        }
                    }
                }

                // Mirrors the login section, but with no login-screen guard. A desktop equal to
                // the login package is skipped because the login section already covered it.
                val desktopDownloadUrl = response.DesktopDownloadUrl
                val desktopFileMD5 = response.DesktopFileMD5
                if (desktopPackageName.isNotEmpty() && !desktopDownloadUrl.isNullOrEmpty()
                    && desktopPackageName != loginPackageName
                ) {
                    if (!P4buApplication.iMdmManager.isApplicationEnable(desktopPackageName)) {
                        P4buApplication.iMdmManager.setApplicationEnable(desktopPackageName, true)
                    }
                    val remoteDesktopVersion = response.DesktopVersion?.toLongOrNull() ?: 0L
                    val desktopVersionCode = ApplicationUtils.instance
                        .getAppInfoPackageName(desktopPackageName)?.versionCode ?: 0L
                    var needUpdate = desktopVersionCode < remoteDesktopVersion
                    LogUtils.d(
                        TAG,
                        "mDesktopPackageName = $desktopPackageName,remoteDesktopVersion=$remoteDesktopVersion,desktopVersionCode = $desktopVersionCode"
                    )
                    // Suppressed under the same reboot and permission-setup conditions as the
                    // login install.
                    if (needReboot || BuildFlags.NEED_PERMISSION_SETUP && !setPermissionComplete) {
                        needUpdate = false
                    }
                    if (needUpdate) {
                        InstallReporter.report(
                            AppInstallStateModel("桌面", desktopPackageName, AppInstallState.DownLoading, "")
                        )
                        if (!TextUtils.isEmpty(desktopPackageName)) {
                            val desktopApkPath = ApkPaths.getApkPath(desktopPackageName)
                            val desktopApk = File(desktopApkPath)
                            if (desktopApk.exists()) {
                                val fileMD5ToString = FileUtils.getFileMD5ToString(desktopApkPath)
                                if (fileMD5ToString == desktopFileMD5) {
                                    LogUtils.d(
                                        TAG,
                                        "getFileMD5ToString =$fileMD5ToString,desktopFileMD5 = $desktopFileMD5 ,return filePath 直接安装"
                                    )
                                } else {
                                    LogUtils.d(
                                        TAG,
                                        "getFileMD5ToString =$fileMD5ToString,desktopFileMD5 = $desktopFileMD5,删除已存在的包，重新下载"
                                    )
                                    desktopApk.delete()
                                }
                            } else {
                                LogUtils.d(TAG, "getFileMD5ToString =null,,desktopFileMD5 = $desktopFileMD5，包不存在 下载安装")
                            }
                            // Failure reporting goes through handleDesktopDownloadFailed, which
                            // reads the companion desktopPackageName.
                            if (!desktopApk.exists()) {
                                FileDownloader.download(desktopDownloadUrl, desktopApkPath) { }
                                    .tryAwait { handleDesktopDownloadFailed(desktopApk, it) }
                                discardIfMD5Mismatch(desktopApk, desktopFileMD5)
                            }
                            if (desktopApk.exists()) {
                                InstallReporter.reportState("桌面", desktopPackageName, AppInstallState.Installing)
                                val forbiddenPackages = FixesMngr.getInstance().getForceUninstallPackages().toMutableList()
                                forbiddenPackages.remove(desktopPackageName)
                                FixesMngr.getInstance().setForceUninstallPackages(forbiddenPackages)
                                P4buApplication.iMdmManager
                                    .installApk(desktopPackageName, desktopApk.absolutePath, desktopDownloadUrl)
                                LogUtils.d(TAG, "install new version desktop apk.")
                            }
                        }
                    }
                }

                // The last section, so it uses early returns. The URL blanked by the version-100
                // substitution ends the method here.
                val freeDesktopDownloadUrl = response.FreeDesktopDownloadUrl
                val freeDesktopFileMD5 = response.FreeDesktopFileMD5
                // The free desktop is compared against the login package only, not against the
                // control desktop.
                if (freeDesktopPackageName.isEmpty() || freeDesktopDownloadUrl.isNullOrEmpty()
                    || freeDesktopPackageName == loginPackageName
                ) {
                    return
                }
                if (!P4buApplication.iMdmManager.isApplicationEnable(freeDesktopPackageName)) {
                    P4buApplication.iMdmManager.setApplicationEnable(freeDesktopPackageName, true)
                }
                val remoteFreeDesktopVersion = response.FreeDesktopVersion?.toLongOrNull() ?: 0L
                val freeDesktopVersionCode = ApplicationUtils.instance
                    .getAppInfoPackageName(freeDesktopPackageName)?.versionCode ?: 0L
                // The same version rule as the login install: a package that is not installed
                // counts as 0.
                var needUpdate = freeDesktopVersionCode < remoteFreeDesktopVersion
                LogUtils.d(
                    TAG,
                    "mFreeDesktopPackageName = $freeDesktopPackageName,remoteFreeDesktopVersion=$remoteFreeDesktopVersion,freeDesktopVersionCode = $freeDesktopVersionCode"
                )
                if (needReboot || BuildFlags.NEED_PERMISSION_SETUP && !setPermissionComplete) {
                    needUpdate = false
                }
                if (!needUpdate) {
                    return
                }
                InstallReporter.report(
                    AppInstallStateModel("在家模式桌面", freeDesktopPackageName, AppInstallState.DownLoading, "")
                )
                // Only unreachable code would follow an empty name here, because the first return
                // above already requires a non-empty one; it is kept as written.
                if (TextUtils.isEmpty(freeDesktopPackageName)) {
                    return
                }
                val freeDesktopApkPath = ApkPaths.getApkPath(freeDesktopPackageName)
                val freeDesktopApk = File(freeDesktopApkPath)
                // The same MD5 reuse-or-delete rule as the login APK.
                if (freeDesktopApk.exists()) {
                    val fileMD5ToString = FileUtils.getFileMD5ToString(freeDesktopApkPath)
                    if (fileMD5ToString == freeDesktopFileMD5) {
                        LogUtils.d(
                            TAG,
                            "getFileMD5ToString =$fileMD5ToString,freeDesktopFileMD5 = $freeDesktopFileMD5 ,return filePath 直接安装"
                        )
                    } else {
                        LogUtils.d(
                            TAG,
                            "getFileMD5ToString =$fileMD5ToString,freeDesktopFileMD5 = $freeDesktopFileMD5,删除已存在的包，重新下载"
                        )
                        freeDesktopApk.delete()
                    }
                } else {
                    LogUtils.d(TAG, "getFileMD5ToString =null,,freeDesktopFileMD5 = $freeDesktopFileMD5，包不存在 下载安装")
                }
                if (!freeDesktopApk.exists()) {
                    FileDownloader.download(freeDesktopDownloadUrl, freeDesktopApkPath) { }
                        .tryAwait { handleFreeDesktopDownloadFailed(freeDesktopApk, it) }
                    discardIfMD5Mismatch(freeDesktopApk, freeDesktopFileMD5)
                }
                // Install follows the same force-uninstall list edit as the other two sections.
                if (freeDesktopApk.exists()) {
                    InstallReporter.reportState("在家模式桌面", freeDesktopPackageName, AppInstallState.Installing)
                    val forbiddenPackages = FixesMngr.getInstance().getForceUninstallPackages().toMutableList()
                    forbiddenPackages.remove(freeDesktopPackageName)
                    FixesMngr.getInstance().setForceUninstallPackages(forbiddenPackages)
                    P4buApplication.iMdmManager
                        .installApk(freeDesktopPackageName, freeDesktopApk.absolutePath, freeDesktopDownloadUrl)
                    LogUtils.d(TAG, "install new version free desktop apk.")
                }
            } else {
                // Self-upgrade only: the login and desktop installs are left to a later pass after
                // this app has been updated.
                handleAppUpgrade(
                    downLoadUrl,
                    controlFileMD5,
                    remoteVersionCode
                )
            }
        } else {
            // The server's Message is used when present, otherwise a generic "request failed"
            // string. runCheckUpdate's catch switches on the status code.
            throw RequestStatusException(
                response.Code,
                response.Message ?: ResourceUtils.getAppString(StringIds.requestFailed)
            )
        }
    }

    /**
     * Retries exactly once, and only after an SSL failure. SSLPeerUnverifiedException and
     * SSLHandshakeException both extend SSLException, so the last test alone decides. A failure of
     * the retry, of any kind, propagates to runCheckUpdate.
     */
    private suspend fun fetchUpdateResponse(): UpdateResponse {
        return try {
            NetworkManager.getP4buUpdate(UrlUtils.getUpdateApkUrl()).toAwait<UpdateResponse>().await()
        } catch (e: Throwable) {
            if (e !is SSLPeerUnverifiedException && e !is SSLHandshakeException && e !is SSLException) {
                throw e
            }
            // Retry once after an SSL failure
            ToastUtils.showToastRes(StringIds.sslError)
            // The SSL failure is recorded and the activation manager is told before the second
            // attempt.
            SslState.setFailed(true)
            DeviceActivationMngr.get().handleSslError()
            NetworkManager.getP4buUpdate(UrlUtils.getUpdateApkUrl()).toAwait<UpdateResponse>().await()
        }
    }


    /**
     * Announces the new version and may skip when the screen is off, locked or under LockWindow.
     * Otherwise it reuses a cached APK with a matching MD5 or downloads and verifies a new one,
     * stores the pre-install version and installs.
     */
    private suspend fun handleAppUpgrade(
        downLoadUrl: String,
        controlFileMD5: String,
        remoteVersionCode: Long
    ) {
        val info = P4buApplication.context
            .getString(StringIds.newVersionFound, versionCode.toString(), remoteVersionCode.toString())
        LogUtils.d(TAG, info)
        ToastUtils.showToast(info)
        // This skip applies only to periodic checks. A user check downloads regardless of screen
        // state, and since checkByUser is already false here, returning early leaves nothing to
        // reset.
        if (BuildFlags.isScreenOffUpdateSkipped() && !checkByUser) {
            if (DeviceStateModel.instance().isSystemScreenLockNow()
                || !DeviceStateModel.instance().isScreenOnNow() || LockWindow.isLocked()
            ) {
                LogUtils.e(
                    TAG,
                    "息屏不检查更新 checkByUser = $checkByUser,isSystemScreenLock = ${
                        DeviceStateModel.instance().isSystemScreenLockNow()
                    }, isScreenOn=${DeviceStateModel.instance().isScreenOnNow()},LockWindow.isLock =${LockWindow.isLocked()}"
                )
                return
            }
        }
        ToastUtils.showToast(P4buApplication.context.resources.getText(StringIds.downloadStarted).toString())
        // Despite its name, toDelete is also the file that gets installed.
        val apkPath = ApkPaths.getApkPath(P4buApplication.context.packageName)
        val toDelete = File(apkPath)

        // Example: a cached APK whose MD5 equals ControlFileMD5 is installed without downloading.
        // Any other hash deletes it and a fresh download follows.
        if (toDelete.exists()) {
            val fileMD5ToString = FileUtils.getFileMD5ToString(apkPath)
            if (fileMD5ToString == controlFileMD5) {
                LogUtils.d(
                    TAG,
                    "getFileMD5ToString =$fileMD5ToString,controlFileMD5 = $controlFileMD5 ,return filePath 直接安装"
                )
            } else {
                LogUtils.d(
                    TAG,
                    "getFileMD5ToString =$fileMD5ToString,controlFileMD5 = $controlFileMD5,删除已存在的包，重新下载"
                )
                toDelete.delete()
            }
        } else {
            LogUtils.d(TAG, "getFileMD5ToString =null,,controlFileMD5 = $controlFileMD5，包不存在 下载安装")
        }
        if (!toDelete.exists()) {
            LogUtils.e(
                TAG,
                "管控开始下载 checkByUser = $checkByUser, remoteVersionCode=$remoteVersionCode,versionCode = $versionCode,toDelete.exists() = false"
            )
            FileDownloader.download(
                downLoadUrl,
                apkPath
            ) { }.tryAwait { handleP4buDownloadFailed(toDelete, it) }
            // A download whose hash differs from a non-empty ControlFileMD5 is removed, so the
            // install step below finds no file and is skipped.
            discardIfMD5Mismatch(toDelete, controlFileMD5)
            LogUtils.e(TAG, "管控下载结束..")
        } else {
            DeviceUseLogger.logEvent(
                DeviceUseType.UpdateNoReDownLoad,
                "remoteVersionCode=$remoteVersionCode,versionCode = $versionCode ,toDelete.exists() = true"
            )
            LogUtils.e(
                TAG,
                "检查更新 不重新下载 checkByUser = $checkByUser,remoteVersionCode=$remoteVersionCode,versionCode = $versionCode,toDelete.exists() = true"
            )
        }
        if (toDelete.exists()) {
            ToastUtils.showToast(P4buApplication.context.resources.getText(StringIds.startInstalling).toString())
            // The running code, not the new one, is stored, so the upgraded build sees versionCode
            // > stored and runs the post-upgrade steps in handleUpdateResponse.
            PrefsHelper.getInstance().putLong("version_code", versionCode)
            LogUtils.d(TAG, "install new version p4bu apk.")
            P4buApplication.iMdmManager
                .installApk(P4buApplication.context.packageName, toDelete.absolutePath, downLoadUrl)
        }
        // Reset after both the install and the no-file outcome, ending the user-started check.
        checkByUser = false
    }

    /**
     * Removes the partial file so the exists() check in handleAppUpgrade skips installing. The
     * error is toasted only for user checks.
     */
    private fun handleP4buDownloadFailed(toDelete: File, th: Throwable) { // p4bu 下载失败
        toDelete.delete()
        LogUtils.e(TAG, "管控下载失败..  Throwable = $th")
        if (checkByUser) ToastUtils.showToast(
            "${ResourceUtils.getAppString(StringIds.downloadFailed)}:${
                th.localizedMessage
            }"
        )
    }

    /**
     * Reports failure code -1 with the exception text, and deletes the file so the install step is
     * skipped.
     */
    private fun handleLoginDownloadFailed(toDelete: File, th: Throwable) { // 登录下载失败
        InstallReporter.reportFailure("登录", loginPackageName, AppInstallState.DownLoadFail, -1, th.localizedMessage)
        toDelete.delete()
    }

    /**
     * The same as the login handler, but reporting the desktop package name.
     */
    private fun handleDesktopDownloadFailed(toDelete: File, th: Throwable) { // 桌面下载失败
        InstallReporter.reportFailure("桌面", desktopPackageName, AppInstallState.DownLoadFail, -1, th.localizedMessage)
        toDelete.delete()
    }

    /**
     * Does nothing when the file is missing or no hash was given. Otherwise it deletes the file on
     * a mismatch. The comparison is case-sensitive string equality, so the server's hash must use
     * the same letter case as FileUtils.getFileMD5ToString.
     */
    private fun discardIfMD5Mismatch(apk: File, expectedMD5: String?) {
        if (!apk.exists() || expectedMD5.isNullOrEmpty()) return
        val fileMD5 = FileUtils.getFileMD5ToString(apk.absolutePath)
        if (fileMD5 != expectedMD5) {
            LogUtils.e(TAG, "downloaded apk md5 mismatch, file=${apk.absolutePath}, md5=$fileMD5, expected=$expectedMD5")
            apk.delete()
        }
    }

    /**
     * The same as the other download-failure handlers, for the free desktop.
     */
    private fun handleFreeDesktopDownloadFailed(toDelete: File, th: Throwable) { // 在家模式桌面下载失败
        InstallReporter.reportFailure(
            "在家模式桌面",
            freeDesktopPackageName,
            AppInstallState.DownLoadFail,
            -1,
            th.localizedMessage
        )
        toDelete.delete()
    }

    /**
     * Chooses between the store and a direct install. Example: installed 10, store 10, cloud 12
     * and an ordinary store link give the "under review" hub message; the same with
     * "InstallInAppIfAppStoreNoNewVersion" installs directly instead.
     */
    private fun openAppStoreUpdate(
        storePackage: String?,
        storeUrl: String,
        storeVersionCode: Long,
        versionResponse: AppCloudModel,
        installedVersionCode: Long
    ) {
        // InstallInApp: install directly without the app store
        if (InstallInApp == storeUrl) {
            autoInstall(versionResponse)
            return
        }
        // The app store has a newer version than the installed one: open the app store
        if (storeVersionCode > installedVersionCode) {
            try {
                // Records that a store version check is in progress before the store opens. Every
                // other branch sets this to false.
                StoreVersionState.setCheckStoreVersion(true)
                val intent = Intent(Intent.ACTION_VIEW)
                // A market details link for the cloud model's package. setPackage then restricts
                // the intent to the chosen store app.
                intent.data = Uri.parse("market://details?id=${versionResponse.PackageName}")
                intent.setPackage(storePackage)
                // Needed because the activity is started from the application context, not from an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                P4buApplication.context.startActivity(intent)
            } catch (e: Exception) {
                // Failures to open the store go to the hub as a message and are not rethrown.
                MainHubSender.getInstance().sendMessage("孩子端打开应用商店更新失败：${e.localizedMessage}")
            }
        } else if ("InstallInAppIfAppStoreNoNewVersion" == storeUrl) {
            StoreVersionState.setCheckStoreVersion(false)
            autoInstall(versionResponse)
        } else if ("NotUpdateIfAppStoreNoNewVersion" == storeUrl) {
            StoreVersionState.setCheckStoreVersion(false)
            MainHubSender.getInstance().sendMessage(ResourceUtils.getAppString(StringIds.alreadyLatestVersion))
        } else {
            StoreVersionState.setCheckStoreVersion(false)
            if (versionResponse.VersionCode > installedVersionCode) {
                MainHubSender.getInstance().sendMessage("孩子端应用商店版本正在审核中，请稍后查看，或者直接下载安装更新。")
            } else {
                MainHubSender.getInstance().sendMessage(ResourceUtils.getAppString(StringIds.alreadyLatestVersion))
            }
        }
    }

    /**
     * Example: installed 10, cloud 12, store 11 opens the store path. Installed 10, cloud 12,
     * store 10 with "NotUpdateIfAppStoreNoNewVersion" only sends "already latest". Cloud 10 sends
     * "already latest" whatever the store says.
     */
    private fun checkStoreUpdate(
        storePackage: String,
        storeUrl: String,
        storeVersionCode: Long,
        versionResponse: AppCloudModel,
        installedVersionCode: Long
    ) {
        if (versionResponse.VersionCode > installedVersionCode && (storeVersionCode > installedVersionCode || "NotUpdateIfAppStoreNoNewVersion" != storeUrl)) {
            openAppStoreUpdate(
                storePackage,
                storeUrl,
                storeVersionCode,
                versionResponse,
                installedVersionCode
            )
            return
        }

        MainHubSender.getInstance().sendMessage(ResourceUtils.getAppString(StringIds.alreadyLatestVersion))
    }

    /**
     * Runs the parse and compare on an IO coroutine. Installing happens only when the cloud code
     * exceeds the installed code.
     */
    fun handleVersionInfo(versionInfo: String) {
        MainScope().launch(Dispatchers.IO) {
            handleStoreUpdateInfo(versionInfo)
        }
    }

    /**
     * The arguments are reordered to match downloadAndInstallApp, whose code name comes before the
     * version code.
     */
    fun downloadAndInstall(
        packageName: String,
        downloadUrl: String,
        appVersionCode: Long,
        appCodeName: String
    ) {
        MainScope().launch(Dispatchers.IO) {
            downloadAndInstallApp(
                packageName,
                downloadUrl,
                appCodeName,
                appVersionCode
            )
        }
    }

    /**
     * Accepts the AutoInstall JSON that autoInstall builds or a command supplies, and processes it
     * on an IO coroutine.
     */
    fun startAutoInstall(
        versionInfo: String
    ) {
        MainScope().launch(Dispatchers.IO) {
            installFromInfo(versionInfo)
        }
    }

    /**
     * A newer cloud code goes through autoInstall. Otherwise the hub is told the app is already at
     * the latest version.
     */
    private fun handleStoreUpdateInfo(versionInfo: String) {
        val model = Gson().fromJson(versionInfo, AppCloudModel::class.java)
        val installedVersionCode = SystemHelper.getPackageVersionCode(model.PackageName)
        if (model.VersionCode > installedVersionCode) {
            autoInstall(model)
        } else {
            MainHubSender.getInstance().sendMessage(ResourceUtils.getAppString(StringIds.alreadyLatestVersion))
        }
    }

    /**
     * No cached-file reuse and no MD5 check: the package is always downloaded to its APK path. A
     * failed download deletes the file, so a stale APK already at that path is not installed. The
     * code name and version code are only logged.
     */
    private suspend fun downloadAndInstallApp(
        packageName: String,
        downloadUrl: String,
        appCodeName: String,
        appVersionCode: Long
    ) {
        LogUtils.d(TAG, "downloadAndInstall packageName=$packageName,appCodeName=$appCodeName,versionCode=$appVersionCode")
        val apkPath = ApkPaths.getApkPath(packageName)
        val apkFile = File(apkPath)
        FileDownloader.download(downloadUrl, apkPath) { }.tryAwait { apkFile.delete() }
        if (apkFile.exists()) {
            P4buApplication.iMdmManager.installApk(packageName, apkFile.absolutePath, downloadUrl)
        }
    }

    /**
     * When Gson yields null, as it does for an empty document, the error is logged and the method
     * returns. Malformed JSON throws instead.
     */
    private suspend fun installFromInfo(installInfo: String) {
        val autoInstall: FixesMngr.FixesResponse.AutoInstall = Gson().fromJson(installInfo, FixesMngr.FixesResponse.AutoInstall::class.java)
            ?: return LogUtils.e(TAG, "installFromInfo: no install info")
        downloadAndInstallApp(
            autoInstall.packageName,
            autoInstall.downloadUrl,
            autoInstall.codeName,
            autoInstall.code
        )
    }

    /** The "updateWithInfo" command: the install described by the JSON, with this app's own checks. */
    fun updateWithInfo(info: String) {
        // installTask catches its own Throwables, so the launched coroutine ends quietly on
        // failure.
        MainScope().launch(Dispatchers.IO) {
            installTask(info)
        }
    }

    /** The "updateInAppstoreWithInfo" command: the update through the device's app store. */
    fun updateInAppstoreWithInfo(appInfo: String) {
        // run() is not suspending, so the whole store choice runs on this IO coroutine.
        MainScope().launch(Dispatchers.IO) {
            AppstoreUpdateWithInfo(appInfo, this@UpdateMngr).run()
        }
    }

    /**
     * Throttled to one accepted call per 10 s. abs() also accepts a call after the clock moves
     * backwards. Example: last check at 100000 ms and a call at 105000 ms differ by 5000, so "too
     * frequent" is shown and nothing is queued.
     */
    fun checkUpdateByUser() {
        LogUtils.d(TAG, "checkUpdateByUser")
        if (abs(System.currentTimeMillis() - lastUserCheckTime) > 10000L) {
            ToastUtils.show(context.getString(StringIds.checkingUpdate))
            checkByUser = true
            if (SystemUtils.isKioskOrMmdStatus()) {
                FixesMngr.getInstance().executeFixesNow()
            }
            obtainUpdateHandler()?.removeMessages(MSG_CHECK_UPDATE)
            // Replaces any pending periodic check with one 1 s from now, so the user's check is
            // not queued behind a long interval.
            obtainUpdateHandler()?.sendEmptyMessageDelayed(MSG_CHECK_UPDATE, 1000L)
            lastUserCheckTime = System.currentTimeMillis()
        } else {
            ToastUtils.show(context.getString(StringIds.checkTooFrequent))
        }
    }

    /**
     * Acts as a debounce, because each call removes the pending check before queueing. Example:
     * calls at 0 s and 3 s with the default delay leave one check at 8 s.
     */
    fun checkUpdateDelayed(delayTime: Long = 5000L) {
        LogUtils.d(
            TAG,
            "checkUpdateDelay delayTime=$delayTime"
        )
        // In kiosk or MMD status FixesMngr runs right away instead of waiting for the check.
        if (SystemUtils.isKioskOrMmdStatus()) {
            FixesMngr.getInstance().executeFixesNow()
        }
        obtainUpdateHandler()?.removeMessages(MSG_CHECK_UPDATE)
        obtainUpdateHandler()?.sendEmptyMessageDelayed(MSG_CHECK_UPDATE, delayTime)
    }

    /**
     * Bound to the "update" HandlerThread's looper. Check and reboot messages are processed one
     * after another on that thread.
     */
    private inner class UpdateHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val what = msg.what
            if (what == MSG_CHECK_UPDATE) {
                checkUpdate()
            } else if (what == MSG_REBOOT) {
                // Reached 5 s after scheduleReboot unless another scheduleReboot call replaced it.
                P4buApplication.iMdmManager.reboot()
            }
        }
    }

    @Keep
    inner class UpdateResponse {

        /**
         * The setters are private because only Gson's reflective field access fills them.
         */
        var CardNo: String? = null
            private set
        /**
         * Version strings are parsed with toLongOrNull by the reader, and anything unparsable
         * counts as version 0.
         */
        var Version: String? = null
            private set
        /**
         * Only 200 counts as success; any other value becomes a RequestStatusException.
         */
        var Code: Int = 0
            private set
        var ControlFileMD5: String? = null
            private set
        var DownloadUrl: String? = null
            private set
        /**
         * The only field with a public setter, because handleUpdateResponse blanks it to skip the
         * free-desktop install.
         */
        var FreeDesktopDownloadUrl: String? = null
        var FreeDesktopFileMD5: String? = null
            private set
        var FreeDesktopPackageName: String? = null
            private set
        var FreeDesktopVersion: String? = null
            private set
        var LoginDownloadUrl: String? = null
            private set
        var LoginFileMD5: String? = null
            private set
        var LoginPackageName: String? = null
            private set
        var LoginVersion: String? = null
            private set
        var DesktopDownloadUrl: String? = null
            private set
        var DesktopFileMD5: String? = null
            private set
        var DesktopPackageName: String? = null
            private set
        var DesktopVersion: String? = null
            private set
        var Message: String? = null
            private set
        var Channel: String? = null
            private set
        /**
         * Defaults to false when the key is absent from the JSON.
         */
        var IsGuardExpire: Boolean = false
            private set
        /**
         * Kept as a string and saved under "hub_interval" only when non-empty.
         */
        var HubInterval: String? = null
            private set
    }

    /**
     * Any earlier pending reboot is replaced, so repeated calls yield a single reboot 5 s after
     * the last one.
     */
    private fun scheduleReboot() {
        LogUtils.d(TAG, "reboot")
        obtainUpdateHandler()?.removeMessages(MSG_REBOOT)
        obtainUpdateHandler()?.sendEmptyMessageDelayed(MSG_REBOOT, 5000L)
    }

    private fun registerNetworkReceiver() {
        val intentFilter = IntentFilter()
        // Package-added broadcasts carry a "package:" data URI, so this filter needs the data
        // scheme to match them.
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
        intentFilter.addDataScheme("package")
        // An intent without data never matches a filter with a data scheme: the network action has its own.
        val networkFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // From Android 14 a context-registered receiver must declare whether it is exported, so
        // the flag form is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED)
            context.registerReceiver(receiver, networkFilter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, intentFilter)
            context.registerReceiver(receiver, networkFilter)
        }
    }

    /**
     * The 60-minute interval applies only when the hub is disconnected, the screen is off and the
     * system lock is shown, all at once. Example: hub connected and screen off gives 5 minutes.
     */
    private fun getCheckIntervalMillis(): Long {
        when {
            !MainHubConnManager.isHubConnected() && !DeviceStateModel.instance().isScreenOnNow() && DeviceStateModel.instance().isSystemScreenLockNow() -> return 60L * 60 * 1000
            else -> return 5L * 60 * 1000
        }
    }

    /**
     * Creates a new "update" HandlerThread whenever no handler exists or its thread has ended.
     * Messages queued on a dead thread are not carried over to the new one.
     */
    private fun obtainUpdateHandler(): UpdateHandler? {
        val handler = updateHandler
        if (handler == null || handler.looper == null || handler.looper.thread == null || !handler.looper.thread.isAlive) {
            val handlerThread = HandlerThread("update")
            handlerThread.start()
            updateHandler = UpdateHandler(handlerThread.looper)
        }
        return updateHandler
    }

    /**
     * Handles the "updateWithInfo" command. The URL must be non-empty and the code positive. A
     * self-update gets the same length and prefix check as the periodic path plus a screen gate,
     * the manager package goes to ManagerPluginUpdate, and any other package is rejected. Every
     * Throwable is only logged.
     */
    private suspend fun installTask(info: String) {
        try {
            val update: FixesMngr.FixesResponse.AutoInstall = GsonUtils.json2Bean(
                info, FixesMngr.FixesResponse.AutoInstall::class.java
            )

            val packageName: String = update.packageName
            val downloadUrl: String = update.downloadUrl
            val remoteVersionCode: Long = update.code
            val appCodeName = update.codeName
            LogUtils.d(
                TAG, "updateWithInfo packageName=" + packageName + ",downloadUrl=" + downloadUrl
                        + ",appCodeName=" + appCodeName + ",appCode=" + remoteVersionCode
            )

            // Example: code 0 or an empty URL shows the "update info invalid" toast and nothing
            // else.
            if (downloadUrl.isNotEmpty() && remoteVersionCode > 0) {
                if (packageName == P4buApplication.context.getPackageName()) {
                    //管控更新自己，这里做一些版本号判断
                    val strRemoteCode = remoteVersionCode.toString()
                    // This local shadows the companion versionCode, so the periodic check's state
                    // is not touched here.
                    val versionCode =
                        ApplicationUtils.instance.getVersionCodePackageName(P4buApplication.context.getPackageName())
                    val strCode = versionCode.toString()
                    var check = false
                    // The same rule as versionConfigError in handleUpdateResponse: equal length,
                    // then one leading digit for 9-digit codes and two for 10-digit codes.
                    if (strCode.length != strRemoteCode.length) {
                        ToastUtils.showToast(ResourceUtils.getAppString(StringIds.updateInfoInvalid))
                        LogUtils.e(TAG, "配置版本错误，不更新")
                        check = true
                    } else {
                        if (strRemoteCode.length == 9) {
                            val localPrefix: String = strCode.substring(0, 1)
                            val remotePrefix: String = strRemoteCode.substring(0, 1)
                            if (localPrefix != remotePrefix) {
                                ToastUtils.showToast(ResourceUtils.getAppString(StringIds.updateInfoInvalid))
                                LogUtils.e(TAG, "守护版本错误，不更新")
                                check = true
                            }
                        } else if (strRemoteCode.length == 10) {
                            val localPrefix: String = strCode.substring(0, 2)
                            val remotePrefix: String = strRemoteCode.substring(0, 2)
                            if (localPrefix != remotePrefix) {
                                ToastUtils.showToast(ResourceUtils.getAppString(StringIds.updateInfoInvalid))
                                LogUtils.e(TAG, "守护版本错误，不更新")
                                check = true
                            }
                        }
                    }

                    // Already-latest and configuration errors both answer the hub with "already
                    // latest".
                    if (versionCode >= remoteVersionCode || check) {
                        val text = ResourceUtils.getAppString(StringIds.alreadyLatestVersion)
                        MainHubSender.getInstance().sendMessage(text)
                        ToastUtils.showToast(text)
                    } else {
                        val text =
                            P4buApplication.context.getString(StringIds.updateVersionFormat, versionCode.toString(), strRemoteCode)
                        LogUtils.d(TAG, text)

                        var canUpdateOnBackground = false
                        // A device-owner setup may always update. Otherwise the screen must be on
                        // and not showing the system lock.
                        if (!ChannelConfig.isNotDeviceOwner()) {
                            canUpdateOnBackground = true
                        } else if ((DeviceStateModel.model.isScreenOnNow()
                                && !DeviceStateModel.model.isSystemScreenLockNow())
                        ) {
                            //递归设备下，非息屏状态下，才可以升级自己
                            canUpdateOnBackground = true
                        }
                        if (canUpdateOnBackground) {
                            ToastUtils.showToast(P4buApplication.context.getResources().getText(StringIds.downloadStarted)
                                    .toString())
                            val savePath = ApkPaths.getApkPath(P4buApplication.context.getPackageName())
                            val localFile = File(savePath)
                            LogUtils.e(
                                TAG, "管控开始下载 , remoteVersionCode=" + remoteVersionCode
                                        + ",versionCode = " + versionCode + ",toDelete.exists() = "
                                        + localFile.exists()
                            )
                            // Always deletes any cached file: this path downloads afresh and does
                            // no MD5 check.
                            localFile.delete()

                            //开始下载，但失败后要执行的动作
                            FileDownloader.download(
                                downloadUrl, savePath, ProgressToastListener()
                            ).tryAwait { throwable ->
                                localFile.delete()

                                LogUtils.e(TAG, "管控下载失败..  e = " + throwable)
                                // The failure text goes to both the hub and a toast.
                                val e = ResourceUtils.getAppString(StringIds.downloadFailed) + ":" + throwable.localizedMessage
                                MainHubSender.getInstance().sendMessage(e)
                                ToastUtils.showToast(e)
                            }
                            LogUtils.d(
                                TAG,
                                "管控开始下载结束  toDelete.exists() = " + localFile.exists()
                            )

                            // A file exists only after a successful download, because the failure
                            // handler deleted it.
                            if (localFile.exists()) {
                                val text = P4buApplication.context.getResources()
                                    .getText(StringIds.downloadCompleted).toString()
                                ToastUtils.showToast(text)

                                // The pre-install code is stored so the new build detects its own
                                // upgrade on the next check.
                                PrefsHelper.getInstance().putLong(
                                    "version_code",
                                    versionCode.toLong()
                                )

                                P4buApplication.iMdmManager.installApk(
                                    P4buApplication.context.getPackageName(),
                                    localFile.absolutePath, downloadUrl
                                )
                                LogUtils.d(TAG, "install new version p4bu apk.")
                            }
                        }
                        else {
                            // The off-screen refusal is also reported to the hub.
                            LogUtils.e(TAG, "息屏不检查更新 ,isSystemScreenLock = " + DeviceStateModel.model.isSystemScreenLockNow()
                                    + ", isScreenOn=" + DeviceStateModel.model.isScreenOnNow())
                            MainHubSender.getInstance().sendMessage("孩子端当前处于息屏不检查更新")
                        }
                    }
                } else {
                    //第三方app，需要判断是否是Manager更新
                    if (packageName == "com.briteto.manager") {
                        // Awaited here, so installTask ends only after the manager install attempt
                        // has finished.
                        ManagerPluginUpdate(packageName, downloadUrl, appCodeName, remoteVersionCode).run()
                    } else {
                        ToastUtils.showToast(ResourceUtils.getAppString(StringIds.updateInfoInvalid))
                    }
                }
            } else {
                ToastUtils.showToast(ResourceUtils.getAppString(StringIds.updateInfoInvalid))
            }
        } catch (throwable: Throwable) {
            LogUtils.i(TAG, "updateWithInfo throwable = $throwable")
        }
    }

    /**
     * Updates the manager package on its own, touching no UpdateMngr state. It repeats the URL,
     * code and package checks and refuses when the screen is off without device owner. It deletes
     * any old APK, downloads with toast progress and installs on success.
     */
    class ManagerPluginUpdate(
        private val packageName: String,
        private val downloadUrl: String,
        private val appCodeName: String,
        private val appCode: Long
    ) {
        suspend fun run() {
            try {
                LogUtils.d(TAG, "updateWithInfo packageName=${packageName},downloadUrl=${downloadUrl},appCodeName=${appCodeName},appCode=${appCode}")
                if(downloadUrl.isNotEmpty() && appCode > 0){

                    if("com.briteto.manager" == packageName){
                        val versionCodeName: String = appCode.toString()
                        val context = P4buApplication.context
                        val currentVersionCode = ApplicationUtils.instance.getVersionCodePackageName(packageName)
                        // Example: installed 20 with appCode 20 reports "already latest" to the
                        // hub and a toast, and stops.
                        if( currentVersionCode >= appCode){
                            MainHubSender.getInstance().sendMessage(ResourceUtils.getAppString(StringIds.alreadyLatestVersion))
                            ToastUtils.show(ResourceUtils.getAppString(StringIds.alreadyLatestVersion))
                            return
                        }
                        val msg = context.getString(StringIds.updateVersionFormat, currentVersionCode.toString(), versionCodeName)
                        LogUtils.d(TAG, "$packageName $msg")

                        if (ChannelConfig.isNotDeviceOwner()) {
                            // 息屏不允许更新静默安装 , 检查当前是否处于息屏
                            val isLock = DeviceStateModel.getModel().isSystemScreenLockNow()
                            val isScreenOn = DeviceStateModel.getModel().isScreenOnNow()
                            // Locked or screen-off means no install, and the hub is told.
                            if (isLock || !isScreenOn) {   // 当前处于锁屏界面 不更新
                                LogUtils.e(TAG, "息屏不检查更新 ,isSystemScreenLock = $isLock, isScreenOn=$isScreenOn")
                                MainHubSender.getInstance().sendMessage("孩子端当前处于息屏不检查更新")
                                return
                            }
                        }


                        ToastUtils.show( P4buApplication.context.resources.getText(StringIds.downloadStarted).toString())
                        // 开始下载
                        val apkPath = ApkPaths.getApkPath(packageName)
                        val toDelete = File(apkPath)
                        LogUtils.e(TAG, "管控插件开始下载 , remoteVersionCode=${appCode},versionCode = $currentVersionCode,toDelete.exists() = ${toDelete.exists()}")
                        //delete old app first
                        toDelete.delete()
                        // 开始下载最新的manager版本
                        FileDownloader.download(downloadUrl,
                            apkPath,
                            ManagerPluginProgressListener())
                            // a failed download removes the partial file and reports the error
                            .tryAwait { e ->
                                onDownloadFailure(toDelete, e)
                            }

                        // The file exists here only if the download succeeded, since
                        // onDownloadFailure deletes it.
                        LogUtils.d(TAG, "管控插件下载结束  toDelete.exists() = ${toDelete.exists()}")

                        // Installs without any hash check of the download.
                        if (toDelete.exists()) {
                            ToastUtils.show( P4buApplication.context.resources.getText(StringIds.downloadCompleted).toString())
                            val packageInstaller = P4buApplication.iMdmManager
                            packageInstaller.installApk(packageName, toDelete.absolutePath, downloadUrl)
                            LogUtils.d(TAG, "install new version manager apk.")
                        }
                    } else {
                        ToastUtils.show( ResourceUtils.getAppString(StringIds.updateInfoInvalid))
                    }
                }else {
                    ToastUtils.show( ResourceUtils.getAppString(StringIds.updateInfoInvalid))
                }
            } catch (throwable: Throwable) {
                // Rethrown so cancelling the coroutine is not turned into an "update failed" hub
                // message.
                if (throwable is CancellationException) throw throwable
                LogUtils.e(TAG, "updateWithInfo throwable = $throwable")
                // Other failures are reported to the hub with the exception text.
                MainHubSender.getInstance().sendMessage("孩子端更新失败：" + throwable.localizedMessage)
            }

        }

        /**
         * Deletes the partial APK, so the exists() check in run() skips the install, and reports
         * the error to both the hub and a toast.
         */
        private fun onDownloadFailure(toDelete: File, e: Throwable) {
            toDelete.delete()
            LogUtils.e(TAG, "管控插件下载失败..  e = $e")
            MainHubSender.getInstance().sendMessage(ResourceUtils.getAppString(StringIds.downloadFailed) + ":" + e.localizedMessage)
            ToastUtils.show( ResourceUtils.getAppString(StringIds.downloadFailed) + ":" + e.localizedMessage )
        }

        /**
         * Shows each progress value as a toast, e.g. 42 appears as the downloading text followed
         * by "42%".
         */
        class ManagerPluginProgressListener : ProgressListener {
            override fun onProgress(progress: Int) {
                ToastUtils.showProgress(ResourceUtils.getAppString(StringIds.downloadingProgress) + "$progress%" )
            }
        }

    }

    /**
     * Turns each download progress value into a progress toast, for example 42 as the downloading
     * text followed by "42%".
     */
    class ToastProgressReporter : ProgressListener {
        override fun onProgress(progress: Int) {
            ToastUtils.showProgress(ResourceUtils.getAppString(StringIds.downloadingProgress) + "$progress%" )
        }
    }

    /**
     * Handles the "updateInAppstoreWithInfo" command. It first tries stores matching the device
     * vendor flags, then any installed store in a fixed order, and otherwise falls back to a
     * direct install. Each branch hands that store's URL sentinel and version to
     * handleStoreUpdate.
     */
    class AppstoreUpdateWithInfo(private val appInfo: String,
                                 private val manager: UpdateMngr
    ) {
        fun run() {
            try {
                // Without device owner, nothing happens while the screen is off or locked, and the
                // hub is told.
                if (ChannelConfig.isNotDeviceOwner()) {
                    // 息屏不允许更新静默安装 , 检查当前是否处于息屏
                    val isLock = DeviceStateModel.getModel().isSystemScreenLockNow()
                    val isScreenOn = DeviceStateModel.getModel().isScreenOnNow()
                    if (isLock || !isScreenOn) {   // 当前处于锁屏界面 不更新
                        LogUtils.e(TAG, "updateInAppstoreWithInfo 息屏不检查更新 ,isSystemScreenLock = $isLock, isScreenOn=$isScreenOn")
                        MainHubSender.getInstance().sendMessage("孩子端当前处于息屏不检查更新")
                        return
                    }
                }
                val appCloudModel = GsonUtil.fromJson(appInfo, AppCloudModel::class.java)
                // A null parse result is reported to the hub as a data-parse failure.
                if (appCloudModel == null) {
                    MainHubSender.getInstance().sendMessage("孩子端更新失败：数据解析失败")
                    return
                }
                val currentVersionCode = ApplicationUtils.instance.getVersionCodePackageName(appCloudModel.PackageName)
                LogUtils.d(TAG, "updateInAppstoreWithInfo  = $appInfo,currentVersionCode = $currentVersionCode")

                // A vendor match requires that vendor's store to be installed. One vendor flag can
                // have two candidate store packages, which are tried in order before the generic
                // list.
                if (DeviceFlags.isHuawei() && ApplicationUtils.isPackageInstalled("com.huawei.appmarket")) {
                    handleStoreUpdate(
                        manager,
                        "com.huawei.appmarket",
                        appCloudModel.HuaweiUrl,
                        appCloudModel.HuaweiVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                } else if(DeviceFlags.isHonor() && ApplicationUtils.isPackageInstalled("com.hihonor.appmarket")){
                    handleStoreUpdate(
                        manager,
                        "com.hihonor.appmarket",
                        appCloudModel.HonorUrl,
                        appCloudModel.HonorVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                }else if(DeviceFlags.isHonor() && ApplicationUtils.isPackageInstalled("com.huawei.appmarket")){
                    handleStoreUpdate(
                        manager,
                        "com.huawei.appmarket",
                        appCloudModel.HuaweiUrl,
                        appCloudModel.HuaweiVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                }else if (DeviceFlags.isXiaomi() && ApplicationUtils.isPackageInstalled("com.xiaomi.market") ){
                    handleStoreUpdate(
                        manager,
                        "com.xiaomi.market",
                        appCloudModel.XiaomiUrl,
                        appCloudModel.XiaomiVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                }else if (DeviceFlags.isOppo() && ApplicationUtils.isPackageInstalled("com.heytap.market")){
                    handleStoreUpdate(
                        manager,
                        "com.heytap.market",
                        appCloudModel.OppoUrl,
                        appCloudModel.OppoVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                } else if (DeviceFlags.isOppo() && ApplicationUtils.isPackageInstalled("com.oppo.market")){
                    handleStoreUpdate(
                        manager,
                        "com.oppo.market",
                        appCloudModel.OppoUrl,
                        appCloudModel.OppoVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                } else if(DeviceFlags.isVivo() && ApplicationUtils.isPackageInstalled("com.bbk.appstore") ){
                    handleStoreUpdate(
                        manager,
                        "com.bbk.appstore",
                        appCloudModel.VivoUrl,
                        appCloudModel.VivoVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                } else if(ApplicationUtils.isPackageInstalled("com.hihonor.appmarket")) {
                    // From here on the vendor flags are ignored: the first installed store in this
                    // order wins. Example: with no flag set and two of these stores installed, the
                    // earlier one in the list is chosen.
                    handleStoreUpdate(
                        manager,
                        "com.hihonor.appmarket",
                        appCloudModel.HonorUrl,
                        appCloudModel.HonorVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                }else if (ApplicationUtils.isPackageInstalled("com.xiaomi.market") ){
                    handleStoreUpdate(
                        manager,
                        "com.xiaomi.market",
                        appCloudModel.XiaomiUrl,
                        appCloudModel.XiaomiVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                }else if (ApplicationUtils.isPackageInstalled("com.heytap.market")){
                    handleStoreUpdate(
                        manager,
                        "com.heytap.market",
                        appCloudModel.OppoUrl,
                        appCloudModel.OppoVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                } else if (ApplicationUtils.isPackageInstalled("com.oppo.market")){
                    handleStoreUpdate(
                        manager,
                        "com.oppo.market",
                        appCloudModel.OppoUrl,
                        appCloudModel.OppoVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                } else if(ApplicationUtils.isPackageInstalled("com.bbk.appstore") ){
                    handleStoreUpdate(
                        manager,
                        "com.bbk.appstore",
                        appCloudModel.VivoUrl,
                        appCloudModel.VivoVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                }else if(ApplicationUtils.isPackageInstalled("com.huawei.appmarket")  ){
                    handleStoreUpdate(
                        manager,
                        "com.huawei.appmarket",
                        appCloudModel.HuaweiUrl,
                        appCloudModel.HuaweiVersion,
                        appCloudModel,
                        currentVersionCode
                    )
                }else{
                    // No known store: InstallInApp with the cloud code as store version. Example:
                    // installed 10 and cloud 12 lead through checkStoreUpdate to
                    // openAppStoreUpdate and a direct install; installed 12 gives only "already
                    // latest".
                    handleStoreUpdate(
                        manager,
                        "",
                        InstallInApp,
                        appCloudModel.VersionCode,
                        appCloudModel,
                        currentVersionCode
                    )
                }
            } catch (throwable: Throwable) {
                // Failures are only logged at info level, and the hub gets no message on this
                // path.
                LogUtils.i(TAG, "updateInAppstoreWithInfo throwable = $throwable")
            }
        }
    }

    /**
     * Reports download progress under the desktop label.
     */
    class DesktopProgressListener : ProgressListener {
        override fun onProgress(progress: Int) {
            ReportHelper.reportProgress("桌面", progress)
        }
    }

    /**
     * Reports download progress under the login label.
     */
    class LoginProgressListener : ProgressListener {
            override fun onProgress(progress: Int) {
                ReportHelper.reportProgress("登录", progress)
            }
        }

    /**
     * Shows progress as a toast with fixed text followed by the percentage.
     */
    class MiddleDesktopDownloadProgress : ProgressListener {
        override fun onProgress(progress: Int) {
            ToastUtils.showProgress("中间桌面下载中..." + progress + "%"  )
        }

    }

    /**
     * Reports download progress under the home-mode desktop label.
     */
    class HomeModeDesktopProgressListener : ProgressListener {
        override fun onProgress(progress: Int) {
            ReportHelper.reportProgress("在家模式桌面", progress)
        }
    }
    /**
     * Passed to FileDownloader by installTask for the self-update download, showing each progress
     * value as a toast percentage.
     */
    class ProgressToastListener : ProgressListener {
        override fun onProgress(progress: Int) {
            ToastUtils.showProgress( ResourceUtils.getAppString(StringIds.downloadingProgress) + "$progress%")
        }

    }

    /**
     * Both callbacks are empty, so any stage errors and info messages sent to it are dropped.
     */
    class NoOpMessageListener : UpdateHelper.MessageListener {
        override fun onError(stage: Int, message: String) {}
        override fun onInfo(message: String) {}
    }

    /**
     * Called as LicenseExpiredToast()(), which constructs and then invokes. It shows the
     * license-expired notice for status 520 and returns showNotice's result, which callers here
     * ignore.
     */
    class LicenseExpiredToast {
        operator fun invoke(): Boolean {
            return SystemUtils.showNotice( P4buApplication.context, "\u8bb8\u53ef\u8bc1\u5df2\u8fc7\u671f 520")
        }
    }

    /**
     * Invoked the same way and with the same notice text as LicenseExpiredToast. It is used when a
     * successful response reports IsGuardExpire.
     */
    class LicenseExpiredNotice {
        operator fun invoke(): Boolean {
            return SystemUtils.showNotice( P4buApplication.context, "\u8bb8\u53ef\u8bc1\u5df2\u8fc7\u671f 520")
        }
    }

    /**
     * Shows the notice for status 512 through showNotice and returns its result, which
     * runCheckUpdate ignores.
     */
    class LicenseNotFoundToast {
        operator fun invoke(): Boolean {
            return SystemUtils.showNotice( P4buApplication.context, "Update 许可证不存在 512")
        }
    }

}

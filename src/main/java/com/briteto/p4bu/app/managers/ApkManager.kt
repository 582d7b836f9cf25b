/*
 * Tracks which apps should be installed, updated, uninstalled or hidden on the managed device, and
 * keeps each app's on-screen state in step with that work. The input comes from three places:
 * strategy actions in processAppActions, store requests, and package added, updated or removed
 * notifications. The single instance holds one list of packages to hide for each mode. Each list
 * is loaded lazily from a JSON preference, changed by the hide and unhide helpers and written back
 * after every change. Package events and queued installs run serially on a background "install"
 * HandlerThread, reached through getInstallHandler. A debounced MSG_STORE_DATA message copies the
 * current hide list into the SettingsDb package status table and notifies content observers. Newly
 * seen packages are either uninstalled or sent through a pre-apply request followed by an apply
 * request, and AppViewModel changes are posted on EventBus for the UI.
 */
package com.briteto.p4bu.app.managers

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import appinfo.AppInfoRepository
import com.briteto.p4bu.aidl.FdAidlHelper
import com.briteto.p4bu.appdata.AppTimeDataManager
import com.briteto.p4bu.common.http.FdResponse
import com.briteto.p4bu.common.oss.OssHelper
import com.briteto.p4bu.common.utils.GsonUtil
import com.briteto.p4bu.common.utils.GsonUtils
import com.briteto.p4bu.common.utils.PreferenceDelegate
import com.briteto.p4bu.common.utils.StatusReporter
import com.briteto.p4bu.common.utils.SystemUtils
import com.briteto.p4bu.common.utils.TimeUtils
import com.briteto.p4bu.common.utils.ToastUtils
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.deviceanduser.activitys.LoginActivity
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.PackageContentProvider
import com.briteto.p4bu.core.lib.data.MemoryDb
import com.briteto.p4bu.ii.lib.data.PackageStatus
import com.briteto.p4bu.ii.lib.data.SettingsDb
import com.briteto.p4bu.core.lib.data.StoreUpdateModelEvent
import com.briteto.p4bu.core.lib.data.StoreUpdateModelsEvent
import com.briteto.p4bu.ii.lib.entities.AppViewModel
import com.briteto.p4bu.ii.lib.entities.ApplicationTable
import com.briteto.p4bu.ii.lib.entities.ApplyApplicationTable
import com.briteto.p4bu.ii.lib.entities.BatchPreApplyResponse
import com.briteto.p4bu.ii.lib.entities.ChannelOption
import com.briteto.p4bu.ii.lib.entities.UserAppTable
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.DeviceOwnerUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.NetworkUtils
import com.briteto.p4bu.ii.lib.utils.PermissionUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.ii.lib.utils.SystemHelper
import com.briteto.p4bu.ii.lib.utils.UrlUtils
import com.briteto.p4bu.ii.lib.utils.Util
import com.briteto.p4bu.ii.lib.utils.tuples.Tuple5
import com.briteto.p4bu.strategy.manager.AppDb
import com.briteto.p4bu.strategy.manager.AppStatueChangeManager
import com.briteto.p4bu.strategy.manager.FixesMngr
import com.briteto.p4bu.strategy.manager.StrategyManager
import com.google.gson.Gson
import app.ui.util.ResourceUtils
import app.ui.util.ThrowableUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import mode.ModeHelper
import network.ApiConfig
import network.HttpHelper
import report.InstallReporter
import installstate.AppInstallState
import app.resources.StringIds
import app.systemban.AppBanManager
import uninstall.UninstallTracker
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The constructor is private. The only instance is built by InstanceHolder the first time
 * `instance` is read, and building it initializes AppStatueChangeManager once.
 */
class ApkManager private  constructor(){
    private val percentFormat = DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US))
    /**
     * Cached control-mode hide list. Null means the next read of controlNeedDisablePackages
     * reloads it from controlDisablePackageStr and merges in the freshly computed list.
     */
    private var controlDisablePackages: MutableList<String>? = null
    /**
     * Cached free-mode hide list. It follows the same null-means-reload rule as
     * controlDisablePackages and is cleared by resetDisablePackageCache.
     */
    private var freeDisablePackages: MutableList<String>? = null
    /**
     * Handler on the "install" worker thread. Read it only through getInstallHandler, which
     * replaces it when its thread has died.
     */
    private var installHandler: InstallHandler? = null

    /**
     * Preference holding the control-mode hide list as a JSON array of package names.
     * addNeedDisablePackage and the other hide and unhide helpers rewrite it after every change.
     */
    private val controlDisablePackageStore = PreferenceDelegate("controlModelNeedDisablePackageStr_20230922", "")
    /**
     * Preference holding the free-mode hide list. It is written only while ModeHelper reports free
     * mode.
     */
    private val freeDisablePackageStore = PreferenceDelegate("freeModelNeedDisablePackageStr_20230922", "")

    /**
     * JSON list of every package name last published to content observers. MSG_STORE_DATA compares
     * it with the current list to decide whether observers must be notified.
     */
    private val contentResolverPackageStore = PreferenceDelegate("contentResolverAllPackageNameList", "")

    /**
     * Each read or write of this property goes through PreferenceDelegate, so assigning it
     * persists the value at once.
     */
    private var controlDisablePackageStr by controlDisablePackageStore

    private var freeDisablePackageStr by freeDisablePackageStore

    private var contentResolverPackageNamesValue by contentResolverPackageStore


    /**
     * Taken from the application context. It is used for the launcher-activity query, for package
     * info, and for labels and icons in buildAppRequestMap.
     */
    private val packageManager: PackageManager = P4buApplication.context.packageManager
    /**
     * Packages that have been sent for approval, or are being considered for it. It is a
     * CopyOnWriteArrayList because the handler thread, main-thread Rx callbacks and
     * processAppActions all read and change it, and iterating it while another thread changes it
     * must not throw.
     */
    val pendingApplyPackages: MutableList<String> = CopyOnWriteArrayList()

    init {
        LogUtils.d("P4buApkMngr", "----------ApkMngr()---------")
        // Runs once, when the singleton is first created.
        AppStatueChangeManager.getInstance().initialize()
    }

    companion object {
        /**
         * Marked JvmStatic so Java callers can reach the instance through a static getter.
         */
        @JvmStatic
        val instance = InstanceHolder.holder
    }

    /**
     * Relies on JVM class initialization, so the first access builds exactly one ApkManager even
     * when several threads read `instance` at the same moment.
     */
    private object InstanceHolder {
        val holder = ApkManager()
    }

    /**
     * On first read, loads the stored list and merges in controlDisablePackageList. removeAll
     * followed by addAll moves the computed names to the end without duplicating them, and the
     * merged list is written back. For example, stored [a,b] and computed [b,c] give [a] and then
     * [a,b,c]. Callers receive the cached list object itself, so changes they make to it are what
     * the helpers later persist.
     */
    private val controlNeedDisablePackages: MutableList<String>?
        get() {
            if (controlDisablePackages == null) {
                controlDisablePackages = GsonUtils.json2BeanArrayPlus(controlDisablePackageStr, String::class.java)

                // When the computed list is empty, the stored list is kept exactly as it was and
                // is not rewritten.
                if (controlDisablePackageList.isNotEmpty()) {
                    controlDisablePackages?.removeAll(controlDisablePackageList)
                    controlDisablePackages?.addAll(controlDisablePackageList)
                    controlDisablePackageStr = GsonUtils.jsonCreate(controlDisablePackages)
                }
            }
            return controlDisablePackages
        }

    /**
     * Works like controlNeedDisablePackages, but merges in the free-mode list and persists to
     * freeDisablePackageStr.
     */
    private val freeNeedDisablePackages: MutableList<String>?
        get() {
            if (freeDisablePackages == null) {
                freeDisablePackages = GsonUtils.json2BeanArrayPlus(freeDisablePackageStr, String::class.java)
                if (freeDisablePackageList.isNotEmpty()) {
                    freeDisablePackages?.removeAll(freeDisablePackageList)
                    freeDisablePackages?.addAll(freeDisablePackageList)
                    freeDisablePackageStr = GsonUtils.jsonCreate(freeDisablePackages)
                }
            }
            return freeDisablePackages
        }

    /**
     * A null model is ignored. Otherwise subscribers of the default EventBus receive a
     * StoreUpdateModelEvent for this one app.
     */
    fun notifyViewModelUpdate(viewModel: AppViewModel?) {
        if (viewModel != null) {
            org.greenrobot.eventbus.EventBus.getDefault().post(StoreUpdateModelEvent(viewModel))
        }
    }

    /**
     * Both arguments are required. If either is null, no event is posted.
     */
    fun notifyViewModelsUpdate(viewModels: List<AppViewModel>?, channelOption: ChannelOption?) {
        if (viewModels != null && channelOption != null) {
            org.greenrobot.eventbus.EventBus.getDefault().post(StoreUpdateModelsEvent(viewModels, channelOption))
        }
    }

    /**
     * Sets all nine display fields in one call and then posts the update. setAppWaitingState and
     * setAppDisabledState use it. A null model changes nothing, and the notify call ignores null.
     */
    private fun setViewModelState(
        viewModel: AppViewModel?,
        installed: Boolean,
        showInstall: Boolean,
        showUpdate: Boolean,
        showUninstall: Boolean,
        showOpen: Boolean,
        showDisabled: Boolean,
        showExecuting: Boolean,
        executingMessage: String,
        executingValue: Double
    ) {
        viewModel?.run {
            IsInstalled = installed
            IsShowInstall = showInstall
            IsShowUpdate = showUpdate
            IsShowUninstall = showUninstall
            IsShowOpen = showOpen
            IsShowDisabled = showDisabled
            IsShowExecuting = showExecuting
            ExecutingMessage = executingMessage
            ExecutingValue = executingValue
        }
        notifyViewModelUpdate(viewModel)
    }

    /**
     * Computed fresh on each read. It starts from the system package list, moves the
     * force-uninstall packages to the end without duplicates, and then removes the
     * default-allowed, protected and user-pool packages plus the login and control launcher
     * packages. Removals come after the additions, so exclusions always win. For example, system
     * [x,y], force-uninstall [y,z] and protected [z] give [x,y,z] and then [x,y].
     */
    private val controlDisablePackageList: MutableList<String>
        get() = mutableListOf<String>().apply {
            val applicationUtils = ApplicationUtils.instance
            addAll(applicationUtils.getSystemPackageNameList())

            val fixesMngr = FixesMngr.getInstance()
            removeAll(fixesMngr.getForceUninstallPackages())
            addAll(fixesMngr.getForceUninstallPackages())
            removeAll(applicationUtils.getDefaultAllowPackageList())
            removeAll(fixesMngr.getProtectedPackages())
            removeAll(MemoryDb.getUserAppPoolPackageNames())
            remove(StatusReporter.getInstance().loginPackage())
            remove(StatusReporter.getInstance().controlLauncherPackage())
        }

    /**
     * Unlike control mode, this list does not start from the system packages. It holds only the
     * force-uninstall packages minus the same exclusions, and it spares the free launcher instead
     * of the control launcher.
     */
    private val freeDisablePackageList: MutableList<String>
        get() {
            val disablePackages = mutableListOf<String>()

            FixesMngr.getInstance().run {
                disablePackages.addAll(getForceUninstallPackages())
                disablePackages.removeAll(ApplicationUtils.instance.getDefaultAllowPackageList())
                disablePackages.removeAll(getProtectedPackages())
                disablePackages.removeAll(MemoryDb.getUserAppPoolPackageNames())
                disablePackages.remove(StatusReporter.getInstance().loginPackage())
                disablePackages.remove(StatusReporter.getInstance().freeLauncherPackage())
            }

            return disablePackages
        }

    val needDisablePackages: MutableList<String>
        get() {
            // The mode is checked on every read, so the same caller can get a different list after
            // a mode switch. The empty fallback is a new list each time, so anything added to it
            // is lost.
            return if (ModeHelper.isFreeMode()) freeNeedDisablePackages ?: mutableListOf() else controlNeedDisablePackages ?: mutableListOf()
        }

    /**
     * Returns a freshly computed list rather than the cache. In this class it is read only for
     * logging.
     */
    fun getSystemDisablePackages(): MutableList<String> {
        return if (ModeHelper.isFreeMode()) freeDisablePackageList else controlDisablePackageList
    }

    /**
     * Forces the next read of needDisablePackages to reload from preferences and re-merge the
     * current system-derived list. Call it after the system, protected or pool lists change.
     */
    fun resetDisablePackageCache() {
        controlDisablePackages = null
        freeDisablePackages = null
    }

    /**
     * For each app, skips force-uninstall packages and packages with no view model. It then shows
     * the waiting state, writes a user-app row and queues MSG_INSTALL_APP_FROM_STORE, so the
     * installs run one after another on the install thread. User apps are uploaded once, after the
     * loop.
     */
    fun installAppByStore(appList: List<ApplicationTable>?) {
        LogUtils.d("P4buApkMngr", "installAppByStore")
        if (!appList.isNullOrEmpty()) {
            appList.forEach {
                if (FixesMngr.getInstance().getForceUninstallPackages().contains(it.PackageName)) {
                    LogUtils.w("P4buApkMngr", "installAppByStore appForceUninstall contains ${it.PackageName}")
                    // return@forEach leaves only this lambda call, so it acts as a continue for
                    // the next app.
                    return@forEach
                }

                val viewModel = P4buApplication.db.getAppViewModelByPackage(it.PackageName)?: return@forEach

                // A percentage of 0.0 makes setAppDownloadingState show its waiting label rather
                // than the downloading one.
                setAppDownloadingState(viewModel, 0.0)

                UserAppTable().also { item ->
                    item.UserId = P4buApplication.db?.getIndex()?.UserId ?: ""
                    item.Mode = PrefsHelper.getInstance().getString("current_mode")
                    item.ApplicationId = viewModel.Id
                    item.PackageName = it.PackageName
                    item.LastInstallTime = TimeUtils.formatTime(System.currentTimeMillis())
                    // The row is stored before any download starts, so the app is recorded for the
                    // user even if the later install fails.
                    P4buApplication.db.insertCurrentUserApp(item)
                    getInstallHandler()?.let { handler ->
                        handler.obtainMessage(MSG_INSTALL_APP_FROM_STORE).apply {
                            // The fifth value is the isSystemApp flag of the app with the same Id
                            // in the current mode's strategy. If there is no strategy or no
                            // matching app, it is null, and the handler treats null as false.
                            obj = Tuple5(it.PackageName, it.getVersionCode(), it.getDownloadUrl(), it.getFileMd5(), P4buApplication.db.getStrategy(PrefsHelper.getInstance().getString("current_mode"))?.Applications?.find{item->item.getId() == it.Id}?.getIsSystemApp() )
                        }.let { message ->
                            handler.sendMessage(message)
                        }
                    }
                }
            }

            uploadUserApps()

        }
    }

    /**
     * Chooses among three cases. An installed package is unhidden if disabled and is reinstalled
     * only for a newer version code. A package that is not installed and not a system app is
     * downloaded. A system app that is not installed is only unhidden. It returns true only when
     * fromAddPkg is set and a download would be needed, leaving the install to the caller.
     * Otherwise it returns false after starting the asynchronous download or updating state; any
     * throwable is logged and also gives false.
     */
    fun installPackage(fromAddPkg: Boolean, packageName: String, versionCode: Long, downloadUrl: String, fileMd5: String, isSystemApp: Boolean): Boolean {
        LogUtils.d("P4buApkMngr", "installPackage $packageName ,fromAppInstallMngr = $fromAddPkg,fileMd5 = $fileMd5,isSystemApp = $isSystemApp,add download listener")
        try {
            var needInstall = false
            var isUpdate = false

            when {
                ApplicationUtils.isPackageInstalled(packageName) -> {
                    val localVersionCode = ApplicationUtils.instance.getVersionCodePackageName(packageName)

                    // An installed but disabled package is shown again before comparing versions
                    if (SystemHelper.queryDisabledPackages(P4buApplication.context).contains( packageName))
                        // Passing false removes the package from the hide list and, through
                        // setAppHidden, enables it again if MDM reports it disabled.
                        setAppHidden(packageName, false, true)

                    // Only a strictly higher version triggers an update. For example, local 5 and
                    // requested 6 means install, while requested 5 falls through to the
                    // already-installed path below.
                    if (versionCode > localVersionCode) {
                        isUpdate = true
                        needInstall = true
                    }
                }
                // Branches are tried in order, so an installed package always takes the first
                // branch whatever its isSystemApp flag is.
                !isSystemApp -> {
                    needInstall = true
                }
                else -> {
                    if (SystemHelper.queryDisabledPackages(P4buApplication.context).contains( packageName))
                        setAppHidden(packageName, false, true)

                }
            }

            LogUtils.d("P4buApkMngr", "installPackage $packageName needInstall=$needInstall,isUpdate=$isUpdate")

            if (needInstall) {
                // With no URL, the app is put back to waiting and a toast names the package.
                if (TextUtils.isEmpty(downloadUrl)) {
                    ToastUtils.showToast(String.format("%s %s", packageName, P4buApplication.context.getText(StringIds.no_download_url).toString()))

                    P4buApplication.db.getAppViewModelByPackage(packageName)?.also {
                        setAppWaitingState(it)
                    }
                } else {
                    // The package is unhidden before the download, so that it is not on the hide
                    // list when the install finishes.
                    setAppHidden(packageName, false, false)

                    // Returns before any download starts, so nothing in the rest of this method
                    // runs for this caller.
                    if (fromAddPkg)
                        return true

                    // The download runs on the IO dispatcher, and installPackage returns false
                    // before it finishes. The progress callback updates the view model each time
                    // it is called.
                    MainScope().launch(Dispatchers.IO) {
                        val item = P4buApplication.db.getAppViewModelByPackage(packageName)

                        val apkPath = Util.downloadFile(downloadUrl, fileMd5) { progress ->
                            setAppDownloadingState(item, progress)
                        }

                        // An empty path means the download gave no file, so the app goes back to
                        // waiting and no install is attempted.
                        if (apkPath.isNullOrEmpty()) {
                            setAppWaitingState(item)
                        } else {
                            LogUtils.d("P4buApkMngr", "installPackage file path $packageName isUpdate=$isUpdate")
                            setAppInstallingState(item)
                            // isUpdate tells the MDM install whether this replaces an existing
                            // version.
                            P4buApplication.iMdmManager.installPackage(apkPath, packageName, isUpdate)
                        }
                    }
                }
            } else {
                // No download is needed here. An app that is already installed gets a user-app
                // row, a refreshed ban-manager list and the installed state. Otherwise it is shown
                // as waiting.
                val viewModel = P4buApplication.db.getAppViewModelByPackage(packageName)
                if (viewModel == null) { } else {
                    // Checks again at this point, because the else branch of the decision above
                    // also covers system apps that are not installed.
                    if (ApplicationUtils.isPackageInstalled(packageName)) {
                        UserAppTable().also { item ->
                            item.UserId = P4buApplication.db?.getIndex()?.UserId ?: ""
                            item.Mode = PrefsHelper.getInstance().getString("current_mode")
                            item.ApplicationId = viewModel.Id
                            item.PackageName = packageName
                            item.LastInstallTime = TimeUtils.formatTime(System.currentTimeMillis())
                            P4buApplication.db.insertCurrentUserApp(item)
                        }
                        AppBanManager.instance.setMyAppList(P4buApplication.db.getCurrentUserAppTables())
                        setAppInstalledState(viewModel)
                    } else {
                        setAppWaitingState(viewModel)
                        if (isSystemApp) {
                            // Only shown for system apps that are not installed, which the
                            // decision above never downloads.
                            ToastUtils.showToast("此系统应用不属于当前设备，不支持安装。")
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            LogUtils.e("P4buApkMngr", "InstallFailed:$packageName", e)
        }

        LogUtils.d("P4buApkMngr", "installPackage $packageName end.")

        return false
    }

    fun refreshLauncher() {
        app.lawnchair.a_2.b().j(needDisablePackages)
        app.lawnchair.a_2.b().c()
    }

    /**
     * Does nothing when the user is not logged in or the index has no PathUserApp. Otherwise the
     * upload is started on IO and the caller does not wait for it.
     */
    private fun uploadUserApps() {
        if (SystemUtils.isNotLoggedIn()) {
            LogUtils.d("P4buApkMngr", "uploadUserApp noLogin")
        } else {
            if (P4buApplication.db?.getIndex()?.PathUserApp.isNullOrEmpty()) LogUtils.d("P4buApkMngr", "uploadUserApp no PathUserApp")
            else MainScope().launch(Dispatchers.IO) {
                LogUtils.d("P4buApkMngr", "uploadUserApp != null filePath")
                Util.uploadUserAppsDirCover(P4buApplication.context, UrlUtils.getUploadUserAppDir())
            }
        }
    }

    /**
     * Runs on the install thread through MSG_NOTIFY_ADD. It first schedules the delayed
     * auto-authorize step. Ordinary packages are then sent either to the approval flow, to the
     * trust check or to uninstall, while login and launcher packages are set up and reported
     * instead.
     */
    private fun handlePackageAdded(packageName: String) {
        try {
            LogUtils.i("P4buApkMngr", "packageAdded packageName:$packageName")
            // Scheduled before any branch, so auto-authorize runs for every added package,
            // including launchers and packages that are about to be uninstalled.
            sendPackageDelayedMessage(packageName)

            if (packageName != StatusReporter.getInstance().loginPackage() && packageName != StatusReporter.getInstance().controlLauncherPackage() && packageName != StatusReporter.getInstance().freeLauncherPackage()) {
                if (packageName == "com.briteto.settings") {
                    FdAidlHelper.mdmInitOrDevicesStart()
                } else if (packageName == "com.briteto.customscreen") {
                }

                // Refreshes the repository and ban manager from the current rows before deciding,
                // so both reflect rows written earlier by processAppActions or the store.
                val currentUserAppTables = P4buApplication.db.getCurrentUserAppTables()
                AppInfoRepository.getInstance().setUserAppTables(currentUserAppTables)
                AppBanManager.instance.setMyAppList(currentUserAppTables)
                AppStatueChangeManager.getInstance().onPackageEvent("packageAdded", packageName)

                // On an open channel, or on a closed channel once the device is activated, the
                // package goes to the approval flow. The exception is a closed channel that is not
                // an apply channel, which gets the trust check. A closed channel on a device that
                // is not activated falls through to the uninstall below.
                if (ChannelConfig.isOpenChannel || DeviceUserManager.getInstance().isActivated()) {
                    if (!ChannelConfig.isOpenChannel && !ChannelConfig.isApplyChannel()) {
                        uninstallNoTrustApp(packageName)
                        return
                    }

                    LogUtils.v("P4buApkMngr", "handleAppInstalled packageName=$packageName")
                    handleAppInstalledList(mutableListOf(packageName), true)
                    return
                }

                // One fixed input-method package and every protected package are spared from this
                // uninstall.
                if (packageName != "com.iflytek.inputmethod" && !FixesMngr.getInstance().getProtectedPackages().contains(packageName)) {
                    LogUtils.d("P4buApkMngr", "packageAdded uninstall packageName=$packageName")
                    uninstallPackage(packageName)
                }
            } else {
                // Handles a single package that serves as both login and control launcher in one
                // pass and returns early, so the separate branches below do not repeat that work.
                if (StatusReporter.getInstance().controlLauncherPackage() == StatusReporter.getInstance().loginPackage() && packageName == StatusReporter.getInstance().controlLauncherPackage()) {
                    LogUtils.d("P4buApkMngr", "control launcher and login installed")

                    if ("CONTROL" == PrefsHelper.getInstance().getString("current_mode")) {
                        PrefsHelper.getInstance().putString("current_desktop_package", packageName)
                        P4buApplication.iMdmManager.setDefaultLauncher(packageName)
                    }

                    P4buApplication.iMdmManager.setApplicationUninstallBlocked(packageName, true)
                    SystemUtils.checkLogin("ApkMngr handlePackageAdded")
                    InstallReporter.reportState("桌面", packageName, AppInstallState.Installed)
                    return
                }

                // From here on each role is checked on its own. A package that matches several
                // roles, such as one used as both control and free launcher, gets each treatment
                // in turn.
                if (packageName == StatusReporter.getInstance().controlLauncherPackage()) {
                    LogUtils.d("P4buApkMngr", "control launcher installed")

                    if ("CONTROL" == PrefsHelper.getInstance().getString("current_mode")) P4buApplication.iMdmManager.setDefaultLauncher(packageName)

                    P4buApplication.iMdmManager.setApplicationUninstallBlocked(packageName, true)
                    InstallReporter.reportState("桌面", packageName, AppInstallState.Installed)
                }

                if (packageName == StatusReporter.getInstance().freeLauncherPackage()) {
                    LogUtils.d("P4buApkMngr", "free launcher installed")

                    if ("FREE" == PrefsHelper.getInstance().getString("current_mode")) P4buApplication.iMdmManager.setDefaultLauncher(packageName)

                    P4buApplication.iMdmManager.setApplicationUninstallBlocked(packageName, true)
                    InstallReporter.reportState("在家模式桌面", packageName, AppInstallState.Installed)
                }

                if (packageName == StatusReporter.getInstance().loginPackage()) {
                    LogUtils.d("P4buApkMngr", "control login installed")

                    // Skips the login check while the login screen for this package is already
                    // showing.
                    if (!LoginActivity.isLoginShowing(packageName)) SystemUtils.checkLogin("ApkMngr handlePackageAdded")

                    P4buApplication.iMdmManager.setApplicationUninstallBlocked(packageName, true)
                    InstallReporter.reportState("登录", packageName, AppInstallState.Installed)
                }
            }
        } catch (e: Exception) {
            LogUtils.e("P4buApkMngr", "packageAdded Exception", e)
        }
    }

    /**
     * Passes the package to StrategyManager. Any throwable is only logged, so the permission
     * grants below still run.
     */
    private fun handlePackageAddedAutoAuthorize(packageName: String) {
        try {
            StrategyManager.handleAppAdded(packageName)
        } catch (e: Throwable) {
            LogUtils.e("P4buApkMngr", "handlePackageAddedAutoAuthorize packageName=$packageName, Throwable=$e")
        }

        // For one specific launcher package, read and write storage permissions are granted
        // through device-owner grant state, both to it and to a second fixed package.
        if (packageName == "com.jxw.launcher") {
            DeviceOwnerUtils.setPermissionGrantState("com.jxw.launcher", "android.permission.READ_EXTERNAL_STORAGE", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            DeviceOwnerUtils.setPermissionGrantState("com.jxw.launcher", "android.permission.WRITE_EXTERNAL_STORAGE", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            DeviceOwnerUtils.setPermissionGrantState("com.jxw.mskt.video", "android.permission.READ_EXTERNAL_STORAGE", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            DeviceOwnerUtils.setPermissionGrantState("com.jxw.mskt.video", "android.permission.WRITE_EXTERNAL_STORAGE", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
        }

        // For one specific package, two app-op permissions are granted and the MDM layer is asked
        // to refresh its permissions.
        if (packageName == "com.datedu.classroom") {
            PermissionUtils.grantPermission("com.datedu.classroom", "android:project_media")
            PermissionUtils.grantPermission("com.datedu.classroom", "android:system_alert_window")
            P4buApplication.iMdmManager.refreshClassroomPermissions()
        }
    }

    /**
     * A package is kept if it is protected, waiting for approval or in the user app pool; those
     * cases only schedule a store sync. Anything else is uninstalled. An empty pool means every
     * package that is neither protected nor pending is removed.
     */
    private fun uninstallNoTrustApp(packageName: String) {
        LogUtils.v("P4buApkMngr", "uninstallNoTrustApp packageName=$packageName")
        if (FixesMngr.getInstance().getProtectedPackages().contains(packageName)) {
            getInstallHandler()?.apply {
                removeMessages(MSG_STORE_DATA)
                sendEmptyMessageDelayed(MSG_STORE_DATA, 500L)
            }
        } else if (Util.findMatch(AppInfoRepository.getInstance().getWaitApprovalList()) { bean -> bean.pkgName == packageName } != null) {
            getInstallHandler()?.apply {
                removeMessages(MSG_STORE_DATA)
                sendEmptyMessageDelayed(MSG_STORE_DATA, 500L)
            }
        } else {
            val userAppPoolPackageNames = MemoryDb.getUserAppPoolPackageNames()
            if (userAppPoolPackageNames.isEmpty() || !userAppPoolPackageNames.contains(packageName)) {
                uninstallPackage(packageName)
                return
            }

            getInstallHandler()?.apply {
                removeMessages(MSG_STORE_DATA)
                sendEmptyMessageDelayed(MSG_STORE_DATA, 500L)
            }
        }
    }

    /**
     * Empty names are ignored. Time tracking is updated and the view model is marked installed on
     * the calling thread, while handlePackageAdded is queued to run later on the install thread.
     */
    fun notifyPackageAdded(packageName: String) {
        LogUtils.d("P4buApkMngr", "notifyPackageAdded packageName=$packageName")
        if (packageName.isNotEmpty()) {
            AppTimeDataManager.instance.onPackageAdded(packageName)
            getInstallHandler()?.let { handler ->
                handler.obtainMessage(MSG_NOTIFY_ADD).apply {
                    obj = packageName
                }.let {
                    handler.sendMessage(it)
                }
            }
            P4buApplication.db.getAppViewModelByPackage(packageName)?.also {
                setAppInstalledState(it)
            }
        }
    }

    /**
     * Scans the launcher activities for apps whose label equals the given label. Packages that are
     * already allowed, banned, pending or system are skipped, and every match gets
     * notifyPackageAdded, so two apps with the same label are both reported. A failure for one
     * package is logged and the scan moves on.
     */
    fun notifyPackageAddedNotification(currentPackageLabel: String) {
        try {
            LogUtils.e("P4buApkMngr", "notifyPackageAddedNotification currentPackageLabel = $currentPackageLabel")
            val mainIntent = Intent(Intent.ACTION_MAIN, null)
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            val appInfoList = packageManager.queryIntentActivities(mainIntent, PackageManager.MATCH_ALL)
            for (item in appInfoList) {
                val myPackageName = item.activityInfo.packageName
                val appBanManager = AppBanManager.instance
                if (appBanManager.allowPackages.contains(myPackageName) ||
                    appBanManager.banPackages.contains(myPackageName) ||
                    instance.pendingApplyPackages.contains(myPackageName)
                ) {
                    continue
                }
                try {
                    val packageInfo = packageManager.getPackageInfo(myPackageName, 0)
                    packageInfo?.run {
                        if (!ApplicationUtils.isSystemApp(this)) {
                            val value = packageInfo.applicationInfo?.loadLabel(packageManager)?.toString()
                            if (value == currentPackageLabel) {
                                notifyPackageAdded(myPackageName)
                            }
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e("P4buApkMngr", "notifyPackageAddedNotification packageName = $myPackageName, Exception=${e.localizedMessage}")
                }
            }
        } catch (e: Throwable) {
            LogUtils.e("P4buApkMngr", "notifyPackageAddedNotification Throwable=${e.localizedMessage}")
        }
    }

    /**
     * Applies the same filter as notifyPackageAddedNotification to one package name and reports it
     * only if it passes.
     */
    fun notifyPackageAddedBan(currentPackageName: String) {
        try {
            LogUtils.e("P4buApkMngr", "notifyPackageAddedban currentPackageName = $currentPackageName")
            val appBanManager = AppBanManager.instance
            if (appBanManager.allowPackages.contains(currentPackageName) ||
                appBanManager.banPackages.contains(currentPackageName) ||
                instance.pendingApplyPackages.contains(currentPackageName) ||
                ApplicationUtils.isSystemApp(currentPackageName)
            ) {
                return
            }

            notifyPackageAdded(currentPackageName)
        } catch (e: Throwable) {
            LogUtils.e("P4buApkMngr", "notifyPackageAddedban Throwable=${e.localizedMessage}")
        }
    }

    /**
     * Only raises the failure event and the install report; the view model is not changed here.
     * The report uses the package name when no app name is found, and an empty message when
     * message is null. Any throwable is discarded.
     */
    fun notifyPackageInstallFail(packageName: String, status:Int, message: String?) {
        LogUtils.d("P4buApkMngr", "notifyPackageInstallFail packageName=$packageName,code= $status,message = $message")
        if (packageName.isNotEmpty()) {
            try {

                AppStatueChangeManager.getInstance().onPackageEvent("packageAddedFail", packageName)

                ApplicationUtils.instance.run {
                    InstallReporter.reportFailure(getAppNamePackageName(packageName) ?: packageName, packageName, AppInstallState.InstallFail, status, message ?: "" )
                }
            } catch (throwable: Throwable) { }
        }
    }

    fun notifyPackageStatus(packageName: String?, code: Int?, message: String?) {
        // The scope has no dispatcher, so the log line runs on Dispatchers.Default, which is the
        // default for a scope without one.
        CoroutineScope(EmptyCoroutineContext).launch {
            LogUtils.d("P4buApkMngr", "notifyPackageStatus packageName=$packageName,code=$code,message=$message")
        }
    }

    /**
     * Does not go through setViewModelState, because the uninstall and open buttons follow the
     * model's own IsAllowUninstall and IsIconShow values. IsShowUpdate is left unchanged.
     */
    private fun setAppInstalledState(viewModel: AppViewModel?) {
        viewModel?.run {
            IsInstalled = true
            IsShowInstall = false
            IsShowUninstall = IsAllowUninstall
            IsShowOpen = IsIconShow
            IsShowDisabled = false
            IsShowExecuting = false
            ExecutingMessage = ""
            ExecutingValue = 0.0
            notifyViewModelUpdate(this)
        }
    }

    /**
     * Shown as installed but disabled, with every button hidden.
     */
    private fun setAppDisabledState(viewModel: AppViewModel?) {
        viewModel?.let{
            setViewModelState(it, true, false, false, false, false, true, false, "", 0.0)
        }
    }

    /**
     * A replaced package is marked installed. For a launcher, the stored desktop package is
     * cleared, the launcher is made default again if its mode is active and its uninstall is
     * blocked. The auto-authorize step is scheduled last.
     */
    fun notifyPackageUpdated(packageName: String) {
        LogUtils.d("P4buApkMngr", "notifyPackageUpdated packageName=$packageName")
        if (!TextUtils.isEmpty(packageName)) {
            AppStatueChangeManager.getInstance().onPackageEvent("packageUpdated", packageName)

            P4buApplication.db.getAppViewModelByPackage(packageName)?.also {
                setAppInstalledState(it)
            }

            if (packageName == StatusReporter.getInstance().loginPackage()) {
                LogUtils.d("P4buApkMngr", "login REPLACED")
                InstallReporter.reportState("登录", packageName, AppInstallState.Installed)

            }

            if (packageName == StatusReporter.getInstance().controlLauncherPackage()) {
                LogUtils.d("P4buApkMngr", "control launcher REPLACED")
                PrefsHelper.getInstance().putString("current_desktop_package", "")

                if ("CONTROL" == PrefsHelper.getInstance().getString("current_mode")) P4buApplication.iMdmManager.setDefaultLauncher(packageName)

                P4buApplication.iMdmManager.setApplicationUninstallBlocked(packageName, true)

                InstallReporter.reportState("桌面", packageName, AppInstallState.Installed)
            }

            if (packageName == StatusReporter.getInstance().freeLauncherPackage()) {
                LogUtils.d("P4buApkMngr", "free launcher REPLACED")
                PrefsHelper.getInstance().putString("current_desktop_package", "")

                if ("FREE" == PrefsHelper.getInstance().getString("current_mode")) P4buApplication.iMdmManager.setDefaultLauncher(packageName)

                P4buApplication.iMdmManager.setApplicationUninstallBlocked(packageName, true)

                InstallReporter.reportState("在家模式桌面", packageName, AppInstallState.Installed)
            }

            sendPackageDelayedMessage(packageName)
        }
    }

    /**
     * Delayed by 1000 ms and skipped on open channels. Nothing pending is removed first, so each
     * call queues its own message even for a package already waiting.
     */
    private fun sendPackageDelayedMessage(packageName: String) {
        if (packageName.isEmpty()) return

        if (!ChannelConfig.isOpenChannel) getInstallHandler()?.let { handler ->
            handler.obtainMessage(MSG_PACKAGE_ADDED).apply {
                obj = packageName
            }.let { handler.sendMessageDelayed(it, 1000L) }
        }
    }

    /**
     * The view model goes back to waiting. On an open channel the user-app row is also deleted and
     * user apps are uploaded; the upload in `let` runs whatever the delete returns.
     */
    fun notifyPackageRemoved(packageName: String) {
        LogUtils.d("P4buApkMngr", "notifyPackageRemoved packageName=$packageName")
        if (packageName.isNotEmpty()) {
            AppStatueChangeManager.getInstance().onPackageEvent("packageRemoved", packageName)
            P4buApplication.db.getAppViewModelByPackage(packageName)?.also {
                setAppWaitingState(it)
            }

            if (ChannelConfig.isOpenChannel) P4buApplication.db.deleteCurrentUserApp(packageName).let { uploadUserApps() } }
    }

    /**
     * Synchronized on the instance, the same monitor used by setAppHidden, setAppListHidden and
     * the MSG_STORE_DATA snapshot. Steps run in a fixed order: view models, apply queue,
     * uninstalls, installs, updates, enables, disables, upload, store sync. Because disables run
     * last, a package in both toEnableApps and toDisableApps ends up hidden.
     */
    @Synchronized
    fun processAppActions(
        toInstalls: MutableList<StrategyManager.AppAction>,
        toUpdates: MutableList<StrategyManager.AppAction>,
        toEnableApps: MutableList<String>,
        toUninstall: MutableList<String>,
        toDisableApps: MutableList<String>,
        waitApprovalApps: MutableList<String>,
        toApplyApp: MutableList<String>,
        appViewModels: HashMap<String, AppViewModel>
    ) {
        LogUtils.d("P4buApkMngr", "processAppActions()")

        val statusChangeManager = AppStatueChangeManager.getInstance()
        // Called before installApps further down, which receives the collected install and update
        // actions.
        statusChangeManager.prepare()

        P4buApplication.db.let { db ->
            db?.updateAppViewModels(appViewModels)

            // The full model list is published only while the network is available. The per-app
            // state changes below are posted either way.
            if (NetworkUtils.isNetworkAvailable(P4buApplication.context)) {
                notifyViewModelsUpdate(db?.getAppViewModelLists(), db?.getIndex()?.Option)
            }
        }

        // Queued on the install thread. It runs after this method returns, and only on open or
        // apply channels.
        sendInstallMessage(toApplyApp.toList())

        LogUtils.d("P4buApkMngr", "processAppActions() toUninstalls " + Gson().toJson(toUninstall))
        LogUtils.d("P4buApkMngr", "processAppActions() toInstalls " + Gson().toJson(toInstalls))
        LogUtils.d("P4buApkMngr", "processAppActions() toUpdates " + Gson().toJson(toUpdates))
        LogUtils.d("P4buApkMngr", "processAppActions() toEnableApps " + Gson().toJson(toEnableApps))
        LogUtils.d("P4buApkMngr", "processAppActions() waitApprovalApps " + Gson().toJson(waitApprovalApps))
        LogUtils.d("P4buApkMngr", "processAppActions() toDisableApps " + Gson().toJson(toDisableApps))
        LogUtils.d("P4buApkMngr", "processAppActions() toApplyCus " + Gson().toJson(toApplyApp))

        val uninstalledList = ArrayList<String>()
        // Loads the current user's apply records. They are matched by ApplicationId against the
        // current strategy's apps to build finalAuthorizedList.
        val applyApplications = GsonUtil.fromJsonList(AppDb.getApplyStore().getApplyApplicationsJson(DeviceUserManager.getInstance().getUserInfo().UserId), ApplyApplicationTable::class.java)
        // Packages of the current strategy that the user has already applied for are kept installed
        val finalAuthorizedList = P4buApplication.db?.getStrategy(PrefsHelper.getInstance().getString("current_mode"))?.Applications?.filter { item -> applyApplications.map { it.ApplicationId }.contains(item.getId()) }?.map { it.PackageName }

        // Launchers, login, protected packages, this app itself and already authorized packages
        // are kept. For the rest, the row is deleted. A package that is not installed only gets
        // the waiting state, a system app is collected for hiding because it cannot be
        // uninstalled, and any other app is uninstalled.
        toUninstall.forEach {
            if (it != StatusReporter.getInstance().controlLauncherPackage() && it != StatusReporter.getInstance().freeLauncherPackage() && it != StatusReporter.getInstance().loginPackage() && it !in FixesMngr.getInstance().getProtectedPackages()) {
                if (it == P4buApplication.context.packageName || finalAuthorizedList?.contains(it) == true) return@forEach

                P4buApplication.db.deleteCurrentUserApp(it)

                val packageInfo = ApplicationUtils.instance.getPackageInfo(it)

                if (packageInfo == null) {
                } else if (ApplicationUtils.isSystemApp(packageInfo)) {
                    uninstalledList.add(it)
                } else {
                    try {
                        uninstallPackage(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                setAppWaitingState(P4buApplication.db.getAppViewModelByPackage(it))
            }

        }

        // All system apps from toUninstall are hidden in one batch, so only one store sync is
        // scheduled for them.
        setAppListHidden(uninstalledList, true)

        val waitScanningList = ArrayList<StrategyManager.AppAction>()
        var needSync = false
        val packages = ArrayList<String>()

        // Force-uninstall packages are skipped completely. A system app that is not installed is
        // still added to packages, so it is unhidden and enabled, but it is not installed. An app
        // whose local version is at least the target is recorded as installed. Anything else is
        // queued for scanning. For example, local 10 and target 10 counts as installed, while
        // target 11 is queued.
        toInstalls.forEach { action ->
            if (FixesMngr.getInstance().getForceUninstallPackages().contains(action.packageName)) {
                LogUtils.w("P4buApkMngr", "toInstalls appForceUninstall contains ${action.packageName}")
                return@forEach
            }

            packages.add(action.packageName)

            if (!ApplicationUtils.isPackageInstalled(action.packageName) && action.isSystemApp) {
                LogUtils.d("P4buApkMngr", "${action.packageName} is isSystemApp don't install.")
                return@forEach
            }

            if (ApplicationUtils.isPackageInstalled(action.packageName) && SystemHelper.getPackageVersionCode( action.packageName) >= action.versionCodeToInstall) {
                LogUtils.d("P4buApkMngr", "${action.packageName} is already installed.")

                // Returning here also skips needSync, so needSync becomes true only when a row was
                // actually written.
                val appViewModel = appViewModels[action.packageName] ?: return@forEach
                if (P4buApplication.db == null || P4buApplication.db.getIndex() == null) return@forEach

                UserAppTable().also {
                    it.UserId = P4buApplication.db?.getIndex()?.UserId ?: ""
                    it.Mode = PrefsHelper.getInstance().getString("current_mode")
                    it.ApplicationId = appViewModel.Id
                    it.PackageName = action.packageName
                    it.LastInstallTime = TimeUtils.formatTime(System.currentTimeMillis())
                    P4buApplication.db.insertCurrentUserApp(it)
                }
                setAppInstalledState(appViewModel)
            } else {
                waitScanningList.add(action)

                val appViewModel = appViewModels[action.packageName] ?: return@forEach
                if (P4buApplication.db == null || P4buApplication.db.getIndex() == null) return@forEach

                UserAppTable().also {
                    it.UserId = P4buApplication.db?.getIndex()?.UserId ?: ""
                    it.Mode = PrefsHelper.getInstance().getString("current_mode")
                    it.ApplicationId = appViewModel.Id
                    it.PackageName = action.packageName
                    it.LastInstallTime = TimeUtils.formatTime(System.currentTimeMillis())
                    P4buApplication.db.insertCurrentUserApp(it)
                }
            }
            needSync = true
        }

        // Unhides and enables every install target at once, including apps that were already
        // installed.
        setAppListHidden(packages, false)

        P4buApplication.iMdmManager.setApplicationsEnable(packages, true)

        // Updates are queued for scanning even without a view model. The user-app row and needSync
        // need both a view model and a database index.
        toUpdates.forEach { action ->
            if (FixesMngr.getInstance().getForceUninstallPackages().contains(action.packageName)) {
                LogUtils.w("P4buApkMngr", "toUpdates appForceUninstall contains ${action.packageName}")
            } else {
                waitScanningList.add(action)

                appViewModels[action.packageName]?.also { appViewModel ->
                    if (P4buApplication.db != null && P4buApplication.db.getIndex() != null) {
                        UserAppTable().also {
                            it.UserId = P4buApplication.db?.getIndex()?.UserId ?: ""
                            it.Mode = PrefsHelper.getInstance().getString("current_mode")
                            it.ApplicationId = appViewModel.Id
                            it.PackageName = action.packageName
                            it.LastInstallTime = TimeUtils.formatTime(System.currentTimeMillis())
                            P4buApplication.db.insertCurrentUserApp(it)
                        }
                        needSync = true
                    }
                }
            }
        }

        // Repository and ban-manager lists are refreshed once, after all rows are written, instead
        // of once per app.
        if (needSync) {
            val currentUserAppTables = P4buApplication.db.getCurrentUserAppTables()
            AppInfoRepository.getInstance().setUserAppTables(currentUserAppTables)
            AppBanManager.instance.setMyAppList(currentUserAppTables)
        }

        statusChangeManager.installApps(waitScanningList)

        val enableApps = ArrayList<String>()
        // Each enabled package is removed from pending. Only packages the system reports as
        // present are unhidden and shown as installed.
        toEnableApps.forEach { packageName ->
            if (pendingApplyPackages.contains(packageName)) {
                pendingApplyPackages.remove(packageName)
                LogUtils.d("P4buApkMngr", "find pending apply package${packageName} in toEnableApps list")
            }

            if (SystemHelper.getPackageInfo(P4buApplication.context, packageName) != null) {
                enableApps.add(packageName)

                setAppInstalledState(P4buApplication.db.getAppViewModelByPackage(packageName))
            }
        }

        setAppListHidden(enableApps, false)

        val disableApps = ArrayList<String>()
        // Protected packages are never hidden here, even when the strategy lists them.
        toDisableApps.forEach { packageName ->
            if (pendingApplyPackages.contains(packageName)) {
                pendingApplyPackages.remove(packageName)
                LogUtils.d("P4buApkMngr", "find pending apply package${packageName} in toDisableApps list")
            }

            if (SystemHelper.getPackageInfo(P4buApplication.context, packageName) != null && packageName !in FixesMngr.getInstance().getProtectedPackages()) {
                LogUtils.d("P4buApkMngr", "setAppEnableOrDisable packageName=$packageName")
                disableApps.add(packageName)

                setAppDisabledState(P4buApplication.db.getAppViewModelByPackage(packageName))
            }
        }

        setAppListHidden(disableApps, true)

        uploadUserApps()

        LogUtils.d("P4buApkMngr", "processAppActions() finished.")
        LogUtils.d("P4buApkMngr", "setSystemPackageAble mDisableSystemPackages =${getSystemDisablePackages()}")
        LogUtils.d("P4buApkMngr", "setSystemPackageAble needDisablePackageList =${needDisablePackages}")
        // Removing any pending MSG_STORE_DATA before sending a new one 500 ms later turns a burst
        // of hide changes into a single sync.
        getInstallHandler()?.apply{
            removeMessages(MSG_STORE_DATA)
            sendEmptyMessageDelayed(MSG_STORE_DATA, 500L)
        }
    }

    /**
     * Shows progress during a download. A percentage of exactly 0.0 selects the waiting label, and
     * anything else selects the downloading label.
     */
    fun setAppDownloadingState(viewModel: AppViewModel?, percent: Double) {
        viewModel?.run {
            IsInstalled = true
            IsShowInstall = false
            IsShowUpdate = false
            IsShowUninstall = false
            IsShowOpen = false
            IsShowDisabled = false
            IsShowExecuting = true
            ExecutingMessage = if (percent == 0.0) { "等待中" } else { "下载中" }
            // Rounds to one decimal. For example, 12.34 formats as "12.3" and is stored as 12.3.
            ExecutingValue = synchronized(percentFormat) { percentFormat.format(percent) }.toDouble()

            notifyViewModelUpdate(this)
        }
    }

    /**
     * The bar is fixed at 100 while the MDM install runs.
     */
    fun setAppInstallingState(model: AppViewModel?) {
        model?.run {
            IsInstalled = true
            IsShowInstall = false
            IsShowUpdate = false
            IsShowUninstall = false
            IsShowOpen = false
            IsShowDisabled = false
            IsShowExecuting = true
            ExecutingMessage = "安装中"
            ExecutingValue = 100.0

            notifyViewModelUpdate(this)
        }
    }

    /**
     * The waiting state is not installed, with only the install button showing.
     */
    fun setAppWaitingState(model: AppViewModel?) {
        model?.let{
            setViewModelState(it, false, true, false, false, false, false, false, "", 0.0)
        }
    }

    /**
     * Hiding adds the package to the current mode's list. Unhiding removes it and enables the
     * package through MDM if it is disabled. The unsuspend flag is only logged. Both paths
     * schedule the debounced store sync.
     */
    @Synchronized
    fun setAppHidden(packageName: String, hidden: Boolean, unsuspend: Boolean) {
        LogUtils.v("P4buApkMngr", "setAppHidden packageName=$packageName,isHidden=$hidden,iconVisible=$unsuspend")
        if(hidden) {
            addNeedDisablePackage(packageName)
        } else  {
            removeNeedDisablePackage(packageName)

            if(!P4buApplication.iMdmManager.isApplicationEnable(packageName)) P4buApplication.iMdmManager.setApplicationEnable( packageName, true)
        }
        getInstallHandler()?.apply {

            removeMessages(MSG_STORE_DATA)
            sendEmptyMessageDelayed(MSG_STORE_DATA, 500L)
        }
    }

    /**
     * A null or empty list changes nothing and schedules no sync.
     */
    @Synchronized
    fun setAppListHidden(appList: ArrayList<String>?, hidden: Boolean) {
        if (!appList.isNullOrEmpty()) {
            LogUtils.v("P4buApkMngr", "setAppListHidden hidden = $hidden appList=${GsonUtils.jsonCreate(appList)}")

            if (hidden) addNeedDisablePackages(appList) else removeNeedDisablePackages(appList)
            getInstallHandler()?.apply {
                removeMessages(MSG_STORE_DATA)
                sendEmptyMessageDelayed(MSG_STORE_DATA, 500L)
            }
        }
    }

    /**
     * Adds the package only if it is absent, then persists the current mode's list. The persisted
     * list is the same cached object as needDisablePackages, so the saved JSON includes the
     * addition as long as the mode does not change in between.
     */
    private fun addNeedDisablePackage(packageName: String) {
        if (!needDisablePackages.contains(packageName)) {
            needDisablePackages.add(packageName)

            if(ModeHelper.isFreeMode()) freeDisablePackageStr = GsonUtils.jsonCreate(freeNeedDisablePackages) else controlDisablePackageStr = GsonUtils.jsonCreate(controlNeedDisablePackages)

            app.lawnchair.a_2.b().j(needDisablePackages)
        }
    }

    /**
     * removeAll followed by addAll avoids duplicates against the existing list and moves the
     * entries to the end. For example, [a,b] plus [b,c] gives [a,b,c]. The list is persisted even
     * when nothing changed.
     */
    private fun addNeedDisablePackages(appList: MutableList<String>) {
        needDisablePackages.removeAll(appList)
        needDisablePackages.addAll(appList)

        if( ModeHelper.isFreeMode() ) freeDisablePackageStr = GsonUtils.jsonCreate(freeNeedDisablePackages) else controlDisablePackageStr = GsonUtils.jsonCreate(controlNeedDisablePackages)

        app.lawnchair.a_2.b().j(needDisablePackages)
    }

    /**
     * Returns without persisting when the package was not in the list.
     */
    private fun removeNeedDisablePackage(packageName: String) {
        if (needDisablePackages.contains(packageName)) { needDisablePackages.remove(packageName) } else return

        if(ModeHelper.isFreeMode()) freeDisablePackageStr = GsonUtils.jsonCreate(freeNeedDisablePackages) else controlDisablePackageStr = GsonUtils.jsonCreate(controlNeedDisablePackages)

        app.lawnchair.a_2.b().j(needDisablePackages)
    }

    /**
     * Always persists, even when none of the names were present.
     */
    private fun removeNeedDisablePackages(appList: MutableList<String>) {
        needDisablePackages.removeAll(appList)

        if(ModeHelper.isFreeMode()) freeDisablePackageStr = GsonUtils.jsonCreate(freeNeedDisablePackages) else controlDisablePackageStr = GsonUtils.jsonCreate(controlNeedDisablePackages)

        app.lawnchair.a_2.b().j(needDisablePackages)
    }

    /**
     * An empty list is ignored. The message carries the list itself, which MSG_ALLOW_APP hands to
     * handleAppInstalledList.
     */
    fun sendInstallMessage(packageNameList: List<String>) {
        if (packageNameList.isNotEmpty()) {
            Message.obtain(getInstallHandler(), MSG_ALLOW_APP).apply {
                obj = packageNameList
            }.let {
                getInstallHandler()!!.sendMessage(it)
            }
        }
    }

    /**
     * Pushes the current hide list on every call. Outside lite mode it also applies the MDM
     * default running restriction for the channel and runs the store sync at once, with no delay.
     */
    fun setSystemPackageAble() {
        val applicationUtils = ApplicationUtils.instance
        LogUtils.d("P4buApkMngr", "setSystemPackageAble systemPackageNameList =\$" + applicationUtils.getSystemPackageNameList())
        LogUtils.d("P4buApkMngr", "setSystemPackageAble defaultAllowPackageList =" + applicationUtils.getDefaultAllowPackageList())
        LogUtils.d("P4buApkMngr", "setSystemPackageAble mDisableSystemPackages =${getSystemDisablePackages()}")
        LogUtils.d("P4buApkMngr", "setSystemPackageAble needDisablePackageList =${needDisablePackages}")
        app.lawnchair.a_2.b().j(needDisablePackages)

        if (!ChannelConfig.isLiteMode()) {
            P4buApplication.iMdmManager.setDefaultDisallowedRunningApp(ChannelConfig.isOpenChannel)
            getInstallHandler()?.apply {
                removeMessages(MSG_STORE_DATA)
                sendEmptyMessageDelayed(MSG_STORE_DATA, 0L)
            }
        }
    }

    /**
     * The package is hidden first and then handed to AppStatueChangeManager to uninstall, so it
     * stays hidden even if the uninstall does not complete.
     */
    fun uninstallPackage(packageName: String) {
        LogUtils.d("P4buApkMngr", "uninstall packageName=$packageName")
        setAppHidden(packageName, true, false)
        AppStatueChangeManager.getInstance().uninstall(packageName)
    }

    /**
     * Records the label and package for UninstallTracker, deletes the row and queues the uninstall
     * on the install thread. The package is also hidden on the calling thread straight away,
     * before the queued uninstall runs.
     */
    fun uninstallAppByCommand(packageName: String?) {
        LogUtils.d("P4buApkMngr", "uninstallAppByCommand packageName = $packageName")
        if (!packageName.isNullOrEmpty()) {
            (ApplicationUtils.instance.getAppInfoByPackageName(packageName))?.run {
                UninstallTracker.currentPackageLabel = packageLabel
                UninstallTracker.trackPackage(this.packageName)
            }

            P4buApplication.db.deleteCurrentUserApp(packageName)

            getInstallHandler()?.apply {
                obtainMessage(MSG_UNINSTALL_APP_FROM_STORE).apply {
                    obj = packageName
                }.let { sendMessage(it) }
            }

            setAppHidden(packageName, true, false)

            uploadUserApps()
        }
    }

    /**
     * When ChannelConfig.enabled is set, system apps are refused with a toast and are neither
     * hidden nor removed. Every other app has its row deleted and an uninstall queued, and the
     * whole batch is hidden before the handler reaches those uninstalls.
     */
    fun uninstallAppByStore(appList: List<ApplicationTable>?) {
        LogUtils.d("P4buApkMngr", "uninstallAppByStore")
        if (!appList.isNullOrEmpty()) {
            val packages = ArrayList<String>()
            appList.forEach {
                if (ChannelConfig.enabled && ApplicationUtils.isSystemApp(it.PackageName)) {
                    ToastUtils.showToast("系统应用，无法卸载。")
                    return@forEach
                }

                packages.add(it.PackageName)
                P4buApplication.db.deleteCurrentUserApp(it.PackageName)

                getInstallHandler()?.let { handler ->
                    handler.obtainMessage(MSG_UNINSTALL_APP_FROM_STORE).apply {
                        obj = it.PackageName
                    }.let { message -> handler.sendMessage(message) }
                }
            }

            setAppListHidden(packages, true)

            uploadUserApps()
        }
    }

    /**
     * Builds the approval request for one installed package. The icon is written to a temporary
     * file and uploaded on IO to "<icon dir><package>_<versionCode>.png", for example p_42.png,
     * and the map is returned without waiting for the upload. Returns null when the package is not
     * found or anything throws.
     */
    fun buildAppRequestMap(packageName: String): HashMap<String, Any?>? {
        try {
            packageManager.getPackageInfo(packageName, 0)?.run {
                hashMapOf<String, Any?>().also { item ->
                    item["PackageName"] = packageName
                    item["DeviceId"] = P4buApplication.db.getIndex().DeviceId
                    item["PackageLabel"] = (applicationInfo?.loadLabel(packageManager)?.toString() ?: "")
                    item["VersionName"] = versionName ?: ""
                    item["DataVersion"] = PrefsHelper.getInstance().getString("data_version", "")
                    // Always stores a Long: longVersionCode on Android P and later, otherwise the
                    // int versionCode widened. The cast to Long below relies on this.
                    item["VersionCode"] = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()
                    item["IsApproval"] = false
                }.let {
                    val versionCode = it["VersionCode"] as Long
                    val iconPath = String.format("%s%s_%s.png", UrlUtils.getUploadIconDir(), packageName, versionCode)
                    applicationInfo?.loadIcon(packageManager)?.let { icon ->
                        val tempIconName = String.format("%s.png", packageName)
                        val iconFile = Util.drawableToFile(icon, tempIconName)

                        if (!iconFile.isNullOrEmpty()) {
                            MainScope().launch(Dispatchers.IO) {
                                OssHelper.uploadFile(iconPath, iconFile)
                            }
                        }
                    }
                    return it
                }
            }
        } catch (throwable: Throwable) {throwable.printStackTrace()}
        return null
    }

    /**
     * Every package is first marked pending. The mark is removed again when the package is both in
     * the applications table and allowed by the FREE strategy, or is already waiting for approval.
     * The remaining packages, each with a built request, go to the server. Packages that skip
     * approval on an apply channel, are free-allowed and have no current row get a row and an
     * upload instead.
     */
    private fun handleAppInstalledList(packageNameList: List<String>, notifyAdd:Boolean) {
        LogUtils.v("P4buApkMngr", "handleAppInstalledList packageNameList=$packageNameList")
        val requestList = mutableListOf<HashMap<String, Any?>>()
        val packageList = mutableListOf<String>()
        val appBanList = AppInfoRepository.getInstance().getWaitApprovalList()
        val hideList = ArrayList<String>()
        packageNameList.forEach {
            if (!pendingApplyPackages.contains(it)) {
                pendingApplyPackages.add(it)
            }

            val userAppTable = P4buApplication.db.applications.find { table -> table.PackageName == it }
            // Only FREE-strategy apps flagged as allowed count, whatever mode is current.
            val freeWhiteList = P4buApplication.db.getStrategy("FREE")?.Applications?.filter{ app -> app.getIsAllow() }
            val freeAppItem = freeWhiteList?.find { app -> app.PackageName == it }
            var needApply = true

            if (userAppTable != null && freeAppItem != null) {
                pendingApplyPackages.remove(it)
                needApply = false
                LogUtils.d( "P4buApkMngr","handleAppInstalled $it  find  in getFreeUserAppPoolPackageNames 在策略应用列表中找到此应用 不再申请")
            }

            if (Util.findMatch(appBanList) { bean -> bean.pkgName == it } != null) {
                pendingApplyPackages.remove(it)
                needApply = false
                LogUtils.d("P4buApkMngr", "handleAppInstalled $it find in waitApprovalList")
            }

            LogUtils.d("P4buApkMngr", "handleAppInstalled $it needApply=$needApply,needHide=false")

            // A package whose request map is null stays in pendingApplyPackages, because only
            // packages in packageList are removed by the success callback.
            if (needApply) {
                val request = buildAppRequestMap(it)
                LogUtils.d("P4buApkMngr", "handleAppInstalled $it request=${request?.let{ apkInfo -> Gson().toJson(apkInfo) } ?: ""}")

                if (request != null) {
                    requestList.add(request)
                    packageList.add(it)
                } else {
                    LogUtils.w("P4buApkMngr", "handleAppInstalled $it request is null")
                }

            } else if (ChannelConfig.isApplyChannel() && freeAppItem != null && P4buApplication.db?.getCurrentUserAppTables()?.filter{ current -> current.PackageName == it }.isNullOrEmpty() ) {
                UserAppTable().also { userApp ->
                    userApp.UserId = P4buApplication.db?.getIndex()?.UserId ?: ""
                    userApp.Mode = PrefsHelper.getInstance().getString("current_mode")
                    userApp.ApplicationId = freeAppItem.getId()
                    userApp.PackageName = freeAppItem.PackageName
                    userApp.LastInstallTime = TimeUtils.formatTime(System.currentTimeMillis())
                    P4buApplication.db.insertCurrentUserApp(userApp)
                }.let { uploadUserApps() }.also{ AppInfoRepository.getInstance().setUserAppTables(P4buApplication.db.getCurrentUserAppTables()) }.also{ AppBanManager.instance.setMyAppList(P4buApplication.db.getCurrentUserAppTables()) }
            }
        }
        setAppListHidden(hideList, true)

        try {
            if (requestList.isNotEmpty()) {
                if (notifyAdd) {
                    // Only the first request's label goes into the notification, even when several
                    // packages were sent.
                    val appName = requestList.firstOrNull()?.get("PackageLabel")
                    HttpHelper.postJson(ApiConfig.buildUrl("/api/guards/notify-add"), 1).m("token", P4buApplication.db?.getIndex()?.UserToken ?: "")
                        .D("GuardUserId", "")
                        .D("DeviceUserId", P4buApplication.db?.getIndex()?.UserId ?: "")
                        .D("NotifyType", 5)
                        .D("Content", "孩子端安装了应用:$appName")
                        .h(FdResponse::class.java)
                        .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe({ this.ignoreNotifyResponse(it) }, { this.logNotifyError(it) })
                        .isDisposed
                }
                // Runs as one chain. The pre-apply response gives application IDs,
                // buildBatchApplyResult writes them into the requests, requestBatchApply sends
                // them, and the result is handled on the main thread. A failure at any step goes
                // to applyAppListError; the surrounding catch only sees errors thrown while the
                // chain is being built.
                HttpHelper.postJson(ApiConfig.buildUrl(UrlUtils.batchpreapply()), 1).m("Token", (P4buApplication.db?.getIndex()?.UserToken ?: ""))
                    .D("Channel", ChannelConfig.getChannelOrGeneral())
                    .D("userId", P4buApplication.db?.getIndex()?.UserId ?: "")
                    .D("requestList", requestList)
                    .D("PackageIconDir", OssHelper.baseUrl+"/"+UrlUtils.getUploadIconDir())
                    .h(BatchPreApplyResponse::class.java)
                    .flatMap { this.buildBatchApplyResult( requestList, it) }
                    .flatMap { this.requestBatchApply(it)}
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe({ this.applyAppListCallback(this,  packageList, it) }, { this.applyAppListError(it) })
                    .isDisposed
            }
        } catch (e: Throwable) {
            ToastUtils.showToast("${ResourceUtils.getAppString(StringIds.app_apply_failed)}：${e.localizedMessage}")
            LogUtils.e("P4buApkMngr", "pushBatchPreApplyApplication Throwable = ", e)
        }
    }

    private fun ignoreNotifyResponse(response: FdResponse) {}

    private fun logNotifyError(throwable: Throwable) {
        LogUtils.e("P4buApkMngr", "notify-add 孩子端安装了应用 = $throwable")
    }

    /**
     * Accepts only Code 200. Any other code throws with the server message, which flatMap turns
     * into an error for applyAppListError. For a success, it writes each request's ApplicationId
     * from Data, keyed by the request's PackageName, into the same map objects.
     */
    private fun buildBatchApplyResult(requestList: MutableList<HashMap<String, Any?>>, response: BatchPreApplyResponse): io.reactivex.rxjava3.core.ObservableSource<MutableList<HashMap<String, Any?>>> {
        if (response.Code == 200) {
            requestList.forEach { apkInfo ->
                apkInfo["ApplicationId"] = response.Data[apkInfo["PackageName"]] as Any
            }

            return io.reactivex.rxjava3.core.Observable.just(requestList)
        }
        throw Exception(response.Message)
    }

    /**
     * Sends the completed requests, with their filled-in ApplicationId values, to the batch-apply
     * endpoint with the same token, channel and user ID as the pre-apply call.
     */
    private fun requestBatchApply(requestList: List<HashMap<String, Any?>>): io.reactivex.rxjava3.core.ObservableSource<FdResponse> {
        return HttpHelper.postJson(ApiConfig.buildUrl(UrlUtils.batchapply()), 1)
            .m("Token", (P4buApplication.db?.getIndex()?.UserToken ?: ""))
            .D("Channel", ChannelConfig.getChannelOrGeneral())
            .D("userId", P4buApplication.db?.getIndex()?.UserId ?: "")
            .D("requestList", requestList)
            .h(FdResponse::class.java)
    }

    private fun applyAppListCallback(
        manager: ApkManager,
        packageList: MutableList<String>,
        response: FdResponse,
    ) {
        // Clears pending only for the packages that were actually sent. The rows written below
        // have an empty ApplicationId.
        manager.pendingApplyPackages.removeAll(packageList)

        packageList.forEach { packageName ->
            UserAppTable().also {
                it.UserId = P4buApplication.db?.getIndex()?.UserId ?: ""
                it.Mode = PrefsHelper.getInstance().getString("current_mode")
                it.ApplicationId = ""
                it.PackageName = packageName
                it.LastInstallTime = TimeUtils.formatTime(System.currentTimeMillis())
                P4buApplication.db.insertCurrentUserApp(it)
            }
        }

        // Uploads once after every row is written, then refreshes the repository and ban manager
        // from the current rows.
        manager.uploadUserApps()

        AppInfoRepository.getInstance().setUserAppTables(P4buApplication.db.currentUserAppTables)

        AppBanManager.instance.setMyAppList(P4buApplication.db.currentUserAppTables)
    }

    private fun applyAppListError(throwable: Throwable) {
        val appString = ResourceUtils.getAppString(StringIds.app_apply_failed)
        // Shows a toast built from the user-facing message. Errors that ThrowableUtils classifies
        // as request-status errors are also reported as a failure with code -1.
        ToastUtils.showToast("${appString}：${ThrowableUtils.getUserMessage(throwable)}")

        if (ThrowableUtils.isRequestStatusException(throwable)) {
            DeviceUserManager.getInstance().reportState(false, -1, "${appString}：${ThrowableUtils.getUserMessage(throwable)}")
        }

        LogUtils.e("P4buApkMngr", "pushApplyAppList fail Throwable = ${ThrowableUtils.describeThrowable(throwable)}")
    }

    // Recreates the worker thread when the handler is missing or its thread has stopped
    private fun getInstallHandler(): InstallHandler? {
        // Builds a new thread and handler when there is no handler, it has no looper, or the
        // looper's thread is no longer alive. Messages still queued on a dead thread are not
        // carried over.
        if (installHandler == null || installHandler?.looper == null || installHandler?.looper?.thread?.isAlive != true) {
            HandlerThread("install").also {
                // The thread is started before `looper` is read; HandlerThread.getLooper waits
                // until the started thread has prepared its looper.
                it.start()

                installHandler = InstallHandler(it.looper)
            }
        }

        return installHandler
    }

    /**
     * The message codes only need to differ from one another within InstallHandler.
     */
    private val MSG_INSTALL_APP_FROM_STORE = 2

    private val MSG_UNINSTALL_APP_FROM_STORE = 3

    private val MSG_ALLOW_APP = 10

    private val MSG_STORE_DATA = 6
    private val MSG_NOTIFY_ADD = 8

    private val MSG_PACKAGE_ADDED = 11

    /**
     * An inner class so it can call ApkManager's members directly. All of its cases run one at a
     * time on the install thread, so package handling, approval requests and store syncs never
     * overlap.
     */
    private inner class InstallHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_INSTALL_APP_FROM_STORE -> {
                    (msg.obj as Tuple5<*,*,*,*,*>).also {
                        LogUtils.d("P4buApkMngr", "handleMessage what=${msg.what}," + it.toString())
                        // Unpacks the Tuple5 in the order installAppByStore built it. Nulls become
                        // an empty string, 0L or false. For example, a store app with no strategy
                        // entry arrives with isSystemApp false and, if not installed, is
                        // downloaded.
                        val packageName = it.a as String?
                        val versionCode = it.b as Long?
                        val downloadUrl = it.c as String?
                        val fileMd5 = it.d as String?
                        val isSystemApp = it.e as Boolean?

                        installPackage(false, packageName ?: "", versionCode ?: 0L, downloadUrl ?: "", fileMd5 ?: "", isSystemApp ?: false)
                    }
                }
                MSG_UNINSTALL_APP_FROM_STORE -> {
                    val packageName = msg.obj as String
                    LogUtils.d("P4buApkMngr", "handleMessage MSG_UNINSTALL_APP_FROM_STORE packageName=$packageName")

                    try {
                        uninstallPackage(packageName)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                MSG_ALLOW_APP  -> {
                    // The channel is checked when the message is handled rather than when it was
                    // queued.
                    if (ChannelConfig.isOpenChannel || ChannelConfig.isApplyChannel()) {
                        val packageNameList = msg.obj as List<String>
                        handleAppInstalledList(packageNameList, false)
                    }
                }
                MSG_NOTIFY_ADD -> {
                    val packageName = msg.obj as String
                    handlePackageAdded(packageName)
                }
                MSG_PACKAGE_ADDED -> {
                    val packageName = msg.obj as String
                    handlePackageAddedAutoAuthorize(packageName)
                }
                MSG_STORE_DATA -> {
                    LogUtils.d("P4buApkMngr", "MSG_STORE_DATA--")

                    try {

                        // Syncs the package status table with the packages to hide and publishes changes
                        SettingsDb.getDao(P4buApplication.context).let{ dao ->
                            var dataChanged = false
                            // Read under the lock that the hide and unhide helpers write under.
                            val disablePackages = synchronized(this@ApkManager) { needDisablePackages.toList() }

                            // Collects the packages that already have rows and should keep them.
                            val allowedList = mutableListOf<String>()
                            val allPackages = dao.getAllPackages()
                            // Existing rows stay only for packages on the hide list or the default
                            // hidden-icon list, and every other row is deleted. A null or empty
                            // table counts as changed, so observers are notified even when nothing
                            // gets inserted.
                            if (allPackages != null && allPackages.size > 0) {
                                LogUtils.d("P4buApkMngr", "MSG_STORE_DATA--dbList size=${allPackages.size}")

                                allPackages.forEach {
                                    if (it.packageName in disablePackages
                                        || it.packageName in ApplicationUtils.instance.getDefaultAllowHiddenIconPackageList()) {
                                        LogUtils.d("P4buApkMngr", "MSG_STORE_DATA--add ${it.packageName}")

                                        allowedList.add(it.packageName)} else {
                                        LogUtils.d("P4buApkMngr", "MSG_STORE_DATA--delete ${it.packageName}")

                                        dao.deletePackage(it)

                                        dataChanged = true
                                    }
                                }
                            } else {
                                LogUtils.d("P4buApkMngr", "MSG_STORE_DATA--dbList size=0")

                                dataChanged = true
                            }

                            // Inserts a status-0 row for each wanted package that has none. Adding
                            // each one to allowedList stops a package on both lists from being
                            // inserted twice. For example, hide list [a,b] and table [a,c] delete
                            // c and insert b.
                            disablePackages.forEach {
                                if (it !in allowedList) {
                                    PackageStatus(it, 0).let { packageStatus ->
                                        LogUtils.d("P4buApkMngr", "MSG_STORE_DATA--insert 1 ${packageStatus.packageName}")
                                        dao.insertPackageStatus(packageStatus)
                                        allowedList.add(packageStatus.packageName)
                                        dataChanged = true
                                    }
                                }
                            }

                            ApplicationUtils.instance.getDefaultAllowHiddenIconPackageList().forEach {
                                if (it !in allowedList) {
                                    PackageStatus(it, 0).let { packageStatus ->
                                        LogUtils.d("P4buApkMngr", "MSG_STORE_DATA--insert 2 ${packageStatus.packageName}")
                                        dao.insertPackageStatus(packageStatus)
                                        allowedList.add(packageStatus.packageName)
                                        dataChanged = true
                                    }
                                }
                            }

                            val publishPackageNames =  GsonUtils.json2BeanArrayPlus(contentResolverPackageNamesValue, String::class.java)

                            val allPackageNameList =  ApplicationUtils.instance.getAllPackageNameList()

                            // Counts as changed when the sizes differ or the current list lacks a
                            // published name. For example, published [a,b] and current [a,c] have
                            // the same size, but containsAll fails.
                            val allPackageChanged = publishPackageNames.size != allPackageNameList.size || !allPackageNameList.containsAll(publishPackageNames)

                            if (allPackageChanged) { contentResolverPackageNamesValue = GsonUtils.jsonCreate(ApplicationUtils.instance.getAllPackageNameList()) }

                            LogUtils.d("P4buApkMngr", "MSG_STORE_DATA--dataChanged=$dataChanged ,allPackageChanged = $allPackageChanged")

                            // Sends one notification to observers of
                            // PackageContentProvider.STATUS_URI when either the status table or
                            // the package list changed.
                            if (dataChanged || allPackageChanged) P4buApplication.context.contentResolver.notifyChange(PackageContentProvider.STATUS_URI, null)

                            // Runs on every sync, whether or not anything changed.
                            app.lawnchair.a_2.b().e()
                        }

                    } catch (e: Exception) {
                        // An exception is logged and the sync stops here. The next scheduled sync
                        // starts again from the stored hide list.
                        LogUtils.e("P4buApkMngr", "Exception", e)
                    }
                }
            }
        }
    }
}

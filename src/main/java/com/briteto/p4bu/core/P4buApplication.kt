/*
 * Acts as the process's Application: it loads a native library, wires up device-management,
 * logging, sync and download services at startup, and plugs a DataSource into LoginManager so the
 * launcher activity can ask for hidden and waiting packages and report its lifecycle. State shared
 * between the startup path and the launcher callbacks lives in the companion object: the
 * application context, the main handler, the MDM manager, owner flags and the cached package
 * lists. onCreate must run before any launcher callback, because setLawnchairApp installs the
 * DataSource there. On each resume the DataSource either hands control to another home app or
 * applies the current session mode, depending on the channel.
 */
package com.briteto.p4bu.core

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager.CONNECTIVITY_ACTION
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import app.lawnchair.LawnchairLauncher
import app.lawnchair.LoginManager
import app.receiver.CustomReceiver
import app.resources.DrawableResources
import app.resources.StringIds
import app.systemban.AppBanManager
import app.storage.StorageMonitor
import app.ui.util.ResourceUtils

import com.android.launcher3.LauncherAppState
import com.android.launcher3.R
import com.briteto.p4bu.aidl.FdAidlHelper
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.app.managers.ApkManager
import com.briteto.p4bu.app.managers.ContextHolder
import com.briteto.p4bu.app.managers.ManagerRegistry
import com.briteto.p4bu.app.managers.MdmManager
import com.briteto.p4bu.app.managers.MdmMngr
import com.briteto.p4bu.app.managers.PluginsManager
import com.briteto.p4bu.app.managers.SiteRulesManager
import com.briteto.p4bu.app.managers.SwitchManager
import com.briteto.p4bu.app.managers.TimeLockManager
import com.briteto.p4bu.app.managers.WidgetManager
import com.briteto.p4bu.appsetting.SettingManager
import com.briteto.p4bu.common.oss.OssHelper
import com.briteto.p4bu.common.utils.StatusReporter
import com.briteto.p4bu.common.utils.SystemUtils
import com.briteto.p4bu.core.lib.data.MemoryDb
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.DeviceOwnerUtils
import com.briteto.p4bu.ii.lib.utils.DeviceUtils
import com.briteto.p4bu.ii.lib.utils.EventVoid
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.ii.services.DataService
import com.briteto.p4bu.deviceanduser.DeviceUserRegistry
import com.briteto.p4bu.log.devicestate.DeviceStateRecorder
import com.briteto.p4bu.log.uselog.DeviceUseLogger
import com.briteto.p4bu.log.uselog.DeviceUseType
import com.briteto.p4bu.strategy.manager.AppDb
import com.briteto.permissionguidance.model.PermissionGuidanceUtil
import com.liulishuo.filedownloader.FileDownloader
import com.yqjc.common.Yqjclib

import launcherkit.LauncherBridge
import launcherkit.LauncherSetup
import launcherkit.OssInitializer

import logging.LogManager

import bootstrap.Bootstrap

import appinfo.AppInfoRepository

import startup.StartupTracker

import sync.ConfigSync
import sync.LogSyncManager

import flags.FeatureFlags

import work.BackgroundWork

import java.util.Locale

import kotlin.system.exitProcess

/**
 * Subclasses LoginManager so the application object is also the launcher's login host, and
 * installs its own DataSource into LoginManager from onCreate.
 */
class P4buApplication : LoginManager() {

    /**
     * Process-wide state: most lateinit fields are assigned in onCreate, so reading them before
     * that throws UninitializedPropertyAccessException.
     */
    companion object {
        private const val TAG = "P4buApplication"

        const val DATA_SERVICE_ID = 10010
        const val MEDIA_SERVICE_ID = 10011
        const val NET_SERVICE_ID = 10012

        /**
         * Assigned from applicationContext in onCreate; createScaledContext, isScreenInteractive
         * and the launcher callbacks all read it.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var context: P4buApplication

        /**
         * Bound to the main looper in onCreate, so anything posted through it runs on the UI
         * thread.
         */
        lateinit var mMainHandler: Handler

        /**
         * Holds an MdmMngr instance created in onCreate, before it is used for Shizuku setup,
         * owner setup, account sync and launcher switching.
         */
        lateinit var iMdmManager: MdmManager
        @JvmField
        var IsOpenEyeProtect: Boolean = false
        @JvmField
        var IsOpenBluetooth: Boolean = false
        @JvmField
        var IsOpenUsbDebug: Boolean = false
        @JvmField
        var IsOpenUsbTransfer: Boolean = false
        lateinit var db: MemoryDb
        /**
         * Captured once in onCreate from DeviceOwnerUtils; the kids-channel resume path queries
         * DeviceOwnerUtils again instead of reading this field.
         */
        @JvmField
        var isDeviceOwner: Boolean = false
        lateinit var device: ManagerRegistry
        @JvmField
        var osClassNotFound: Boolean = false

        var p4buReady = EventVoid()

        var forceSwitchLauncher = "app" == "rom"

        /**
         * Shared cache behind hiddenPackageList; setDisabledPackages replaces its contents in
         * place, and the list object itself is handed out to callers.
         */
        var disabledPackageList = mutableListOf<String>()

        /**
         * One-shot guard: once hiddenPackageList has filled the cache it is set to false, so even
         * an empty result is never rebuilt.
         */
        var loadDisabledPackageListCache: Boolean = true

        /**
         * Filled lazily by waitApprovalList in free mode and replaced outright by
         * refreshWaitApprovalList.
         */
        var mWaitApprovalList = mutableListOf<String>()

        var lastForceLogoutTime = 0L

        /** Warnings are shown while control is not suspended. */
        @JvmStatic
        fun canShowWarn(): Boolean = !AppSetting.isControlSuspended()

        /**
         * Runs when the class is first initialised, before onCreate, so both external functions
         * have their native code ready. Without the library every JNI call would fail, so the
         * process exits with status 1 instead of continuing.
         */
        init {
            try {
                System.loadLibrary("p4bu")
            } catch (e: UnsatisfiedLinkError) {
                LogUtils.e(TAG, "UnsatisfiedLinkError() " + e.message)
                exitProcess(1)
            }
        }

        /**
         * Registered in onCreate only when not in local mode. Every connectivity change while in
         * kiosk mode with StatusReporter not yet ready retries device registration. Once the
         * reporter is ready, further broadcasts do nothing.
         */
        var netBroadcastReceiver =
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent) {
                        val action = intent.action
                        if (CONNECTIVITY_ACTION != action) {
                            return
                        }
                        if (SystemUtils.instance.isKioskMode() &&
                                        !StatusReporter.instance.isReady()
                        ) {
                            // Only the caller label is filled in; the three other string arguments
                            // are passed empty, and the result just goes to NetRegisterCallback
                            // for logging.
                            DeviceUserRegistry.instance
                                    .registrar()
                                    .registerDevice(
                                            "Application netBroadcastReceiver",
                                            "",
                                            "",
                                            "",
                                            NetRegisterCallback()
                                    )
                        }
                    }
                }

        /** Returns a context whose configuration uses the given font scale. */
        fun createScaledContext(
                context: Context?,
                fontScale: Float = 1.0f
        ): Context {
            // A null input falls back to the application context without applying the requested
            // scale to it.
            if (context == null) return P4buApplication.context
            // Copies the configuration so the caller's resources are not changed; only a different
            // scale costs a new configuration context. For example, a system scale of 1.3 with the
            // default 1.0 yields a fresh context, while 1.0 returns the input as is.
            val config = Configuration(context.resources.configuration)
            if (config.fontScale == fontScale) {
                return context
            }
            config.fontScale = fontScale
            return context.createConfigurationContext(config)
        }

        fun isScreenInteractive(): Boolean {
            val powerManager =
                    context.getSystemService(PowerManager::class.java)
            // Reports false when the PowerManager service is unavailable, as well as when the
            // screen is off.
            return powerManager != null && powerManager.isInteractive
        }

        /**
         * Decodes a raw resource as RGB_565, which uses 2 bytes per pixel instead of 4 for
         * ARGB_8888 and drops alpha. This suits the opaque full-screen backgrounds it loads. It
         * returns null when the stream cannot be decoded.
         */
        fun loadRawBitmap(context: Context, resourceId: Int): Bitmap? {
            val bitmapOptions = BitmapFactory.Options()
            bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565
            bitmapOptions.inPurgeable = true
            bitmapOptions.inInputShareable = true
            val stream =
                    context.resources.openRawResource(resourceId)
            return stream.use { BitmapFactory.decodeStream(it, null, bitmapOptions) }
        }
    }

    /**
     * Only the general channel gets an image background. The ImageView's height is tied to its
     * width by the constraint ratio, with "H,w:h" meaning height is derived. In landscape,
     * 2560:1765 makes a 1280-pixel-wide view about 882 pixels tall; portrait uses 1127:2325.
     */
    private fun setLauncherBackground(launcher: LawnchairLauncher, orientation: Int) {
        if (ChannelConfig.isGeneralChannel) {
            val launcherBgContainer =
                    launcher.findViewById<ConstraintLayout>(R.id.cl_launcher_bg)
            val launcherBgImage = launcher.findViewById<ImageView>(R.id.iv_launcher_bg)
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Constraint failures are swallowed so the bitmap is still set even if the ratio
                // cannot be applied.
                try {
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(launcherBgContainer)
                    constraintSet.setDimensionRatio(R.id.iv_launcher_bg, "H,2560:1765")
                    constraintSet.applyTo(launcherBgContainer)
                } catch (_: Throwable) {}
                launcherBgImage.setImageBitmap(
                        loadRawBitmap(
                                launcher,
                                DrawableResources.launcherBgLandscape
                        )
                )
            } else {
                try {
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(launcherBgContainer)
                    constraintSet.setDimensionRatio(R.id.iv_launcher_bg, "H,1127:2325")
                    constraintSet.applyTo(launcherBgContainer)
                } catch (_: Throwable) {}
                launcherBgImage.setImageBitmap(
                        loadRawBitmap(
                                launcher,
                                DrawableResources.launcherBgPortrait
                        )
                )
            }
        }
    }

    /**
     * Called on every resume, so switching free mode or channel takes effect the next time the
     * launcher comes to the front.
     */
    private fun setLauncherBackgroundVisible(launcher: LawnchairLauncher) {
        val launcherBgContainer =
                launcher.findViewById<ConstraintLayout>(R.id.cl_launcher_bg)
        if (!ChannelConfig.isFreeMode() && ChannelConfig.isGeneralChannel) {
            launcherBgContainer.visibility = View.VISIBLE
        } else {
            launcherBgContainer.visibility = View.GONE
        }
    }

    /**
     * Pins the application context to font scale 1.0 before any resources are loaded. It mutates
     * the base configuration object and then derives a configuration context from it. A user scale
     * of 1.15 is thus replaced by 1.0, while 1.0 attaches the base unchanged.
     */
    override fun attachBaseContext(base: Context) {
        val config = base.resources.configuration
        if (config.fontScale == 1.0f) {
            super.attachBaseContext(base)
            return
        }
        config.fontScale = 1.0f
        super.attachBaseContext(base.createConfigurationContext(config))
    }

    /**
     * Order matters: context and mMainHandler are set first so later code can use the companion
     * fields, and the DataSource is installed before the launcher activity is created. The native
     * init result gates only the owner and admin setup block; logging, sync and background work
     * run either way. Network-facing services start only outside local mode.
     */
    override fun onCreate() {
        super.onCreate()
        context = applicationContext as P4buApplication
        mMainHandler = Handler(mainLooper)
        Bootstrap.init(this)
        setLawnchairApp()
        LogUtils.init(this)
        Yqjclib.d(context)
        // Turns the feature flags on exactly when ApiUrls.getSwitchApiUrl() is non-zero.
        FeatureFlags.instance.setEnabled(ApiUrls.INSTANCE.getSwitchApiUrl() != 0)
        registerActivityLifecycleCallbacks(FontScaleLifecycleCallbacks())
        // In non-local mode start is called a second time after the cloud setup; finish is called
        // once at the very end.
        StartupTracker.getInstance().start()
        LauncherSetup.init()
        iMdmManager = MdmMngr()
        iMdmManager.initShizuku(this)
        FileDownloader.setup(this)
        db = MemoryDb.getInstance()
        device = ManagerRegistry(ApkManager.instance, TimeLockManager(this), SwitchManager(this), PluginsManager(this),
                WidgetManager(this), SettingManager(this), SiteRulesManager(this), ContextHolder(this), LogManager(this))
        iMdmManager.initSetting()
        isDeviceOwner = DeviceOwnerUtils.isDeviceOwner()
        val profileOwner = DeviceOwnerUtils.isProfileOwner()
        // Native initialisation receives the application; a false result shows a toast and skips
        // all owner, admin and DataService setup below.
        val appInitResult = jni_app_init(this)
        val locale = Locale.getDefault()
        // Joins language, script and country with hyphens; an empty script still leaves both
        // hyphens, so en_US becomes "en--US".
        val language = locale.language + "-" + locale.script + "-" + locale.country
        LogUtils.d(TAG,
                "应用重启 applicationStarted language=" +
                        language +
                        ",isDeviceOwner = " +
                        isDeviceOwner +
                        ",isProfileOwner = " +
                        profileOwner +
                        ",VersionName = APP_426090311_GENERAL_EXAMPLECO"
        )
        if (!appInitResult) {
            Toast.makeText(this, "校验应用签名失败!", Toast.LENGTH_SHORT).show()
        } else {
            // The start-up loading view is shown only when this app is not the default home app
            // and neither kiosk nor free mode is on.
            if (!SystemUtils.instance.isHomeLauncher(this) &&
                            !SystemUtils.instance.isKioskMode() &&
                            !SystemUtils.instance.isFreeModeEnabled()
            ) {
                AppBanManager.instance.showStartPhoneLoadingView(true)
            }

            if (isDeviceOwner) {
                iMdmManager.setDeviceOwner()
            }
            if (profileOwner) {
                iMdmManager.setProfileOwner()
            }
            // Runs the open-info notification and AIDL MDM start only when device admin is active,
            // independently of the owner checks above.
            if (DeviceOwnerUtils.isAdminActive()) {
                P4buManager.notifyOpenInfoChange()
                FdAidlHelper.mdmInitOrDevicesStart()
            }
            // When this app is the home launcher, DataService is left unstarted here.
            if (!SystemUtils.instance.isHomeLauncher(this)) {
                DataService.start()
            }
        }
        // Both branches log the same event type and title; only the message says which owner role
        // was detected.
        if (profileOwner) {
            DeviceUseLogger.log(type = DeviceUseType.ApplicationInit, content = "applicationStarted isProfileOwner = true,VersionName = APP_426090311_GENERAL_EXAMPLECO,language = " + language)
            DeviceUseLogger.logTitle(type = DeviceUseType.ApplicationInit, content = ResourceUtils.getAppString(StringIds.applicationInitTitle))
        } else {
            DeviceUseLogger.log(type = DeviceUseType.ApplicationInit, content = "applicationStarted isDeviceOwner = " + isDeviceOwner + ",VersionName = APP_426090311_GENERAL_EXAMPLECO,language = " + language)
            DeviceUseLogger.logTitle(type = DeviceUseType.ApplicationInit, content = ResourceUtils.getAppString(StringIds.applicationInitTitle))
        }
        // These registrations and sync jobs run in every mode, local included, and regardless of
        // the native init result.
        FdAidlHelper.register()
        CustomReceiver().registerBroadcast()
        StorageMonitor.INSTANCE.startMonitoring()
        DeviceStateRecorder.getInstance().start()
        ConfigSync.getInstance().sync()
        BackgroundWork.instance.start()
        AppDb.getInstance().init()
        LogSyncManager.getInstance().sync()
        // Local mode skips account sync, the connectivity receiver, cloud channel, object storage
        // and crash reporting.
        if (!SystemUtils.instance.isLocalMode()) {
            iMdmManager.addAndSyncAccount()
            try {
                val filter = IntentFilter()
                filter.addAction(CONNECTIVITY_ACTION)
                // From API 34 a context-registered receiver must state whether it is exported,
                // otherwise registration throws. Any registration failure is swallowed, which
                // leaves the device-registration retry inactive.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    context.registerReceiver(netBroadcastReceiver, filter, Context.RECEIVER_EXPORTED)
                } else {
                    context.registerReceiver(netBroadcastReceiver, filter)
                }
            } catch (_: Throwable) {
            }
            StartupTracker.getInstance().start()
            iMdmManager.initCloudChannel(this)
            OssHelper.getInstance().init()
            // The OSS initializer starts only when the app is both the home launcher and in kiosk
            // mode.
            if (SystemUtils.instance.isHomeLauncher(this) &&
                            SystemUtils.instance.isKioskMode()
            ) {
                OssInitializer.getInstance().start()
            }
            iMdmManager.initCrashReport()
        }
        StartupTracker.getInstance().finish()
    }

    /**
     * Hands LoginManager an anonymous DataSource whose methods are invoked by the launcher. They
     * read and write the companion caches, so they share state with onCreate and with each other.
     */
    @SuppressLint("RestrictedApi")
    fun setLawnchairApp() {
        LoginManager.setDataSource(
                object : LoginManager.DataSource {

                    override fun isLocalMode(): Boolean {
                        return SystemUtils.instance.isLocalMode()
                    }

                    // Sets the background for the current orientation, locks phones to portrait,
                    // and starts DataService only when MDM has not exited, this app is not home,
                    // and the device is not blocked.
                    override fun onLauncherCreate(launcher: LawnchairLauncher) {
                        setLauncherBackground(
                                launcher,
                                resources.configuration.orientation
                        )
                        LogUtils.d(TAG, "lawnchairAppDataSource launcheronCreate")
                        if (DeviceUtils.isPhone()) {
                            launcher.setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            )
                        }
                        if (!SystemUtils.instance.isExitMdm() &&
                                        !SystemUtils.instance.isHomeLauncher(launcher) &&
                                        !SystemUtils.instance.isBlocked(
                                                launcher,
                                                "P4buApplication launcheronCreate"
                                        )
                        ) {
                            DataService.start()
                        }
                    }

                    // Marks the singleton as needing a reload before forcing the model reload;
                    // onReloadIcon reloads without setting that flag.
                    override fun onForceReload() {
                        LogUtils.d(TAG, "lawnchairAppDataSource forceReload")
                        instance().setNeedReload(true)
                        LauncherAppState.getInstance(context).model.forceReload()
                    }

                    override fun onReloadIcon() {
                        LogUtils.d(TAG, "lawnchairAppDataSource reloadIcon")
                        LauncherAppState.getInstance(context).model.forceReload()
                    }

                    // Outside free mode this returns a new empty list on every call. In free mode
                    // the cached list is filled from AppInfoRepository while it is empty, so an
                    // empty repository is queried again each time.
                    override fun waitApprovalList(): MutableList<String> {
                        if (ChannelConfig.isFreeMode()) {
                            if (mWaitApprovalList.isEmpty()) {
                                mWaitApprovalList =
                                        mutableListOf<String>().apply {
                                            AppInfoRepository.instance
                                                    .getAppList()
                                                    .forEach { add(it.pkgName) }
                                        }
                            }
                            return mWaitApprovalList
                        }
                        return ArrayList()
                    }

                    // Built once per process. It holds the packages ApkManager wants disabled and,
                    // outside free mode, every repository app without duplicates. Default-allowed
                    // packages are then appended. Example: cache [a,b,c] with defaults [b,x]
                    // becomes [a,c,b,x], so x is added even though it was absent.
                    override fun hiddenPackageList(): MutableList<String> {
                        if (disabledPackageList.isEmpty() && loadDisabledPackageListCache) {
                            disabledPackageList.clear()
                            disabledPackageList.addAll(ApkManager.instance.needDisablePackages)
                            if (!ChannelConfig.isFreeMode()) {
                                for (app in AppInfoRepository.instance.getAppList()) {
                                    if (!disabledPackageList.contains(app.pkgName)) {
                                        disabledPackageList.add(app.pkgName)
                                    }
                                }
                            }
                            LogUtils.d(TAG, "disabledPackageList size=" + disabledPackageList.size)
                            loadDisabledPackageListCache = false
                            if (ApplicationUtils.instance.getDefaultAllowHiddenIconPackageList().size > 0) {
                                // Moves the default allowed packages to the end of the list
                                disabledPackageList.removeAll(ApplicationUtils.instance.getDefaultAllowHiddenIconPackageList())
                                disabledPackageList.addAll(ApplicationUtils.instance.getDefaultAllowHiddenIconPackageList())
                            }
                        }
                        // Returns the shared list itself, so later edits by a caller change the
                        // cache too.
                        return disabledPackageList
                    }

                    // Replaces the cache contents; null leaves only the default-allowed packages.
                    // The one-shot flag is not touched, so hiddenPackageList will not rebuild over
                    // these values.
                    override fun setDisabledPackages(packages: List<String>?) {
                        disabledPackageList.clear()
                        if (packages != null) {
                            disabledPackageList.addAll(packages)
                        }
                        if (ApplicationUtils.instance.getDefaultAllowHiddenIconPackageList().size > 0) {
                            disabledPackageList.removeAll(ApplicationUtils.instance.getDefaultAllowHiddenIconPackageList())
                            disabledPackageList.addAll(ApplicationUtils.instance.getDefaultAllowHiddenIconPackageList())
                        }
                    }

                    // The flag is stored in preferences, so a requested launcher database clear
                    // survives a restart until it is reset to false.
                    override fun isForceClearLauncherDb(): Boolean {
                        return PrefsHelper.getInstance()
                                .getBoolean("force_clear_launcher_db", false)
                    }

                    override fun setForceClearLauncherDb(forceClear: Boolean) {
                        PrefsHelper.getInstance()
                                .putBoolean("force_clear_launcher_db", forceClear)
                    }

                    override fun setReserved(isReserved: Boolean) {}

                    override fun setWorkspaceVisible(visible: Boolean, launcher: LawnchairLauncher) {
                        LauncherBridge.instance.setWorkspaceVisible(visible, launcher)
                    }

                    // The launcher's stop event is forwarded as onPause on LauncherBridge.
                    override fun onLauncherStop(launcher: LawnchairLauncher) {
                        LauncherBridge.instance.onPause(launcher)
                    }

                    // First tries to hand off to the system's own home app and return. If that is
                    // not done, a blocked device stops here; otherwise the channel flags decide
                    // how the active session mode is reapplied.
                    override fun onLauncherResume(launcher: LawnchairLauncher) {
                        LauncherBridge.instance.onResume(launcher)
                        setLauncherBackgroundVisible(launcher)
                        LogUtils.d(
                                TAG,
                                "lawnchairAppDataSource launcherOnResume isExitMdm = " +
                                        SystemUtils.instance.isExitMdm() +
                                        ",noActiveSomeModel = " +
                                        SystemUtils.instance.isNoActiveModel()
                        )

                        // Hand-off requires non-local mode or exited MDM, this app being home or
                        // kiosk, and an enabled general channel. isLocalMode here is the
                        // DataSource's own override.
                        if (((!isLocalMode() ||
                                        SystemUtils.instance.isExitMdm()) &&
                                        (SystemUtils.instance.isHomeLauncher(
                                                this@P4buApplication
                                        ) ||
                                                SystemUtils.instance.isKioskMode())) &&
                                        ChannelConfig.enabled &&
                                        ChannelConfig.isGeneralChannel
                        ) {
                            var launcherPackage: String =
                                    PermissionGuidanceUtil.instance
                                            .getSystemHomeLauncher(context)
                            // An empty package name or a missing launcher component falls through
                            // to the blocked and channel checks below.
                            if (!TextUtils.isEmpty(launcherPackage)) {
                                val launcherComponent =
                                        ApplicationUtils.getLauncherComponentName(
                                                context,
                                                launcherPackage
                                        )
                                if (launcherComponent != null) {
                                    try {
                                        val launcherIntent = Intent()
                                        launcherIntent.setPackage(launcherPackage)
                                        launcherIntent.component = launcherComponent
                                        launcherIntent.addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                                        )
                                        // Request code 0 with FLAG_IMMUTABLE, which API 31 and
                                        // later require for every PendingIntent. If the intent is
                                        // cancelled, the exception is ignored and the method
                                        // continues below.
                                        val pendingIntent =
                                                PendingIntent.getActivity(
                                                        context,
                                                        0,
                                                        launcherIntent,
                                                        PendingIntent.FLAG_IMMUTABLE
                                                )
                                        pendingIntent.send()
                                        return
                                    } catch (_: PendingIntent.CanceledException) {
                                    }
                                }
                            }
                        }
                        if (SystemUtils.instance.isBlocked(
                                        launcher,
                                        "P4buApplication launcherOnResume"
                                )
                        ) {
                            return
                        }
                        // The first matching flag wins and isEnabled is tested first, so an
                        // enabled custom or school channel never reaches its own branch. Every
                        // branch applies the mode only while a session is active.
                        if (ChannelConfig.enabled) {
                            if (StatusReporter.instance.session().isActive()) {
                                StatusReporter.instance
                                        .session()
                                        .applyMode(
                                                true,
                                                launcher,
                                                "P4buApplication launcherOnResume 1"
                                        )
                            }
                        } else if (ChannelConfig.isCustomChannel ||
                                        ChannelConfig.isSchoolChannel
                        ) {
                            // Custom and school channels also allow the main settings screen
                            // before applying the mode.
                            if (StatusReporter.instance.session().isActive()) {
                                AppBanManager.instance.setAllowMainSetting(true)
                                StatusReporter.instance
                                        .session()
                                        .applyMode(
                                                true,
                                                launcher,
                                                "P4buApplication launcherOnResume 2"
                                        )
                            }
                        } else if (ChannelConfig.isPartnerChannel) {
                            if (StatusReporter.instance.session().isActive()) {
                                StatusReporter.instance
                                        .session()
                                        .applyMode(
                                                true,
                                                launcher,
                                                "P4buApplication launcherOnResume 3"
                                        )
                            }
                        } else if (ChannelConfig.isDemoChannel) {
                            if (StatusReporter.instance.session().isActive()) {
                                StatusReporter.instance
                                        .session()
                                        .applyMode(
                                                true,
                                                launcher,
                                                "P4buApplication launcherOnResume 4"
                                        )
                            }
                        } else if (ChannelConfig.isKidsChannel) {
                            // Applies the mode unless kiosk mode is on and the channel is wisdom
                            // pad or edu launcher. The else branch needs one of those two flags,
                            // so the empty-string fallback below is never chosen.
                            if (!SystemUtils.instance.isKioskMode() ||
                                            !(ChannelConfig.isWisdomPadChannel ||
                                                    ChannelConfig.isEduLauncherChannel)
                            ) {
                                if (StatusReporter.instance.session().isActive()) {
                                    StatusReporter.instance
                                            .session()
                                            .applyMode(
                                                    true,
                                                    launcher,
                                                    "P4buApplication launcherOnResume 5"
                                            )
                                }
                            } else {
                                val packageLauncher =
                                        if (ChannelConfig.isWisdomPadChannel) {
                                            "cn.com.cunw.wisdompad.hra"
                                        } else if (ChannelConfig.isEduLauncherChannel) {
                                            "com.eduzhixin.launcher"
                                        } else {
                                            ""
                                        }
                                try {
                                    // As device owner, the mode and all three desktop package
                                    // preferences are written and the package becomes the default
                                    // launcher before the mode is applied. Otherwise that
                                    // package's launcher is only brought to the front through a
                                    // PendingIntent.
                                    if (DeviceOwnerUtils.isDeviceOwner()) {
                                        LogUtils.d(
                                                TAG,
                                                "launcherOnResume packageLauncher setDefaultLauncher goMyHome"
                                        )
                                        PrefsHelper.getInstance()
                                                .putString(
                                                        "current_mode",
                                                        "CONTROL"
                                                )
                                        PrefsHelper.getInstance()
                                                .putString(
                                                        "login_desktop_package",
                                                        packageLauncher
                                                )
                                        PrefsHelper.getInstance()
                                                .putString(
                                                        "control_desktop_package",
                                                        packageLauncher
                                                )
                                        PrefsHelper.getInstance()
                                                .putString(
                                                        "current_desktop_package",
                                                        packageLauncher
                                                )
                                        iMdmManager.setDefaultLauncher(packageLauncher)
                                        StatusReporter.instance
                                                .session()
                                                .applyMode(
                                                        true,
                                                        context,
                                                        "launcherOnResume packageLauncher"
                                                )
                                    } else {
                                        LogUtils.d(
                                                TAG,
                                                "launcherOnResume packageLauncher pendingIntent send"
                                        )
                                        // A null component means the package has no launcher
                                        // activity, and nothing is sent.
                                        val launcherComponent =
                                                ApplicationUtils.getLauncherComponentName(
                                                        context,
                                                        packageLauncher
                                                )
                                        if (launcherComponent != null) {
                                            val launcherIntent = Intent()
                                            launcherIntent.setPackage(packageLauncher)
                                            launcherIntent.component = launcherComponent
                                            launcherIntent.addFlags(
                                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                                            Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                                            )
                                            val pendingIntent =
                                                    PendingIntent.getActivity(
                                                            context,
                                                            0,
                                                            launcherIntent,
                                                            PendingIntent.FLAG_IMMUTABLE
                                                    )
                                            pendingIntent.send()
                                        }
                                    }
                                } catch (th: Throwable) {
                                    // Any failure while switching, including a cancelled
                                    // PendingIntent, is only logged.
                                    LogUtils.e(
                                            TAG,
                                            "launcherOnResume packageLauncher Throwable =" +
                                                    th.localizedMessage
                                    )
                                }
                            }
                        }
                    }

                    override fun onLauncherConfigChanged(
                            launcher: LawnchairLauncher,
                            newConfig: Configuration
                    ) {
                        // Recomputes the background ratio and image from the new orientation on
                        // rotation.
                        setLauncherBackground(launcher, newConfig.orientation)
                    }

                    override fun deviceProfilesXml(): Int {
                        // Priority order: the MTG profile first, then phone, and tablet for
                        // everything else.
                        if (instance().isDeviceProfileMtg) {
                            Log.i("LawnchairApp", "getDeviceProfiles = device_profiles_mtg")
                            return R.xml.device_profiles_mtg
                        } else if (DeviceUtils.isPhone()) {
                            Log.i("LawnchairApp", "getDeviceProfiles = device_profiles_phone")
                            return R.xml.device_profiles_phone
                        } else {
                            Log.i("LawnchairApp", "getDeviceProfiles = device_profiles")
                            return R.xml.device_profiles_pad
                        }
                    }

                    override fun isMtgMode(): Boolean {
                        return ChannelConfig.isMtgChannel
                    }

                    // Unlike waitApprovalList, this rebuilds the cache unconditionally, in any
                    // mode and even when it is not empty.
                    override fun refreshWaitApprovalList() {
                        mWaitApprovalList =
                                mutableListOf<String>().apply {
                                    AppInfoRepository.instance
                                            .getAppList()
                                            .forEach { add(it.pkgName) }
                                }
                    }
                }
        )
    }

    external fun jni_app_is_validate(): Boolean

    /**
     * Implemented in the native library loaded by the companion init; its result decides whether
     * onCreate runs the owner and admin setup.
     */
    private external fun jni_app_init(context: Any?): Boolean
}

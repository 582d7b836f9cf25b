/*
 * Wraps PackageManager and PackageInstaller for the app: it checks whether a package is installed
 * or counts as a system app, reads labels and version codes, lists launchable packages split into
 * system and non-system sets, and builds the per-channel allow list of packages. Companion helpers
 * and instance methods share one PackageManager, taken from the application context when the
 * companion is first touched. Instance methods are reached through a single instance held by a
 * nested holder object. Installs and uninstalls either open the system UI through an ACTION_VIEW
 * or ACTION_DELETE activity, or run through PackageInstaller, whose result arrives later as a
 * broadcast to PackageInstallerStatusReceiver.
 */
package com.briteto.p4bu.ii.lib.utils

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.common.utils.ToastUtils
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.data.AppInfo
import com.briteto.p4bu.app.managers.ApkManager
import com.briteto.p4bu.app.managers.AppInfoCache
import com.briteto.p4bu.ii.receivers.PackageInstallerStatusReceiver
import flags.FeatureFlags
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream

/***
 * 应用工具
 */
class ApplicationUtils private constructor() {

    /**
     * Static helpers. Initialising this object reads P4buApplication.context, so the application
     * context must already be set before any member here, including instance, is first used.
     */
    companion object {

        private const val TAG = "P4buApplicationUtils"

        //系统默认应用
        private val defaultSystemPackage = mutableListOf<String>(
            "com.android.calendar",
            "com.android.email",
            "com.android.calculator2"
        )

        //没有Launcher入口、需单独加入应用列表的包
        val defaultNoLauncherPackage = mutableListOf<String>(
            "com.huawei.hwdockbar",
            "com.hihonor.hwdockbar",
            "com.vivo.doubleinstance",
            "com.miui.mediaeditor",
            "com.xiaomi.smarthome",
            "com.mfashiongallery.emag",
            "com.vivo.magazine",
            "com.huawei.intelligent",
            "com.hihonor.intelligent",
            "com.hihonor.intelligent",
            "com.iflytek.inputmethod.miui",
            "com.huawei.magazine",
            "com.miui.newhome",
            "com.coloros.alarmclock",
            "com.heytap.pictorial",
            "com.samsung.android.app.spage",
            "com.huawei.videoeditor",
            "com.heytap.pictorial",
            "com.huawei.fastapp",
            "cn.wps.moffice_eng.xiaomi.lite",
            "com.sec.android.mimage.photoretouching"
        )

        /**
         * Shared by every companion and instance method. It is captured once, so each later query
         * goes to the same manager for the process's lifetime.
         */
        private val mPackageManager: PackageManager =
            P4buApplication.context.packageManager

        /**
         * Builds the callback that PackageInstaller fires when a session commit finishes. Using
         * the session id as request code gives each session its own PendingIntent.
         * FLAG_UPDATE_CURRENT reuses and refreshes one whose code and intent already match. From
         * API 31 the intent must be FLAG_MUTABLE so the installer can fill in its status extras.
         */
        private fun createIntentSender(context: Context, sessionId: Int): IntentSender {
            val intent = Intent(context, PackageInstallerStatusReceiver::class.java)
            // This action differs from the one set in createUninstallIntentSender, so one receiver
            // can tell install results from uninstall results.
            intent.action = "com.briteto.p4bu.installed"
            return PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                0 or ((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT)
            ).intentSender
        }

        /**
         * Builds the callback for PackageInstaller.uninstall. The package name goes into
         * EXTRA_PACKAGE_NAME so the result can be tied to its package. The request code is the
         * name's hashCode, or 0 for null, so repeated uninstalls of the same package share and
         * refresh a single PendingIntent.
         */
        fun createUninstallIntentSender(
            context: Context,
            packageName: String?
        ): IntentSender {
            val intent = Intent(context, PackageInstallerStatusReceiver::class.java).apply {
                action = "com.briteto.demo.UNINSTALL_COMPLETE"  // 自定义 Action
                putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName)
            }

            // Same flag rule as the install sender: FLAG_MUTABLE is added only on API 31 and
            // later, where a PendingIntent must declare its mutability.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else 0

            val pendingIntent = PendingIntent.getBroadcast(
                context,
                packageName?.hashCode() ?: 0,  // 请求码使用 packageName 的哈希
                intent,
                flags
            )
            return pendingIntent.intentSender
        }

        /***
         * 获取系统Launcher
         */
        @JvmStatic
        fun getLauncher(context: Context): List<ResolveInfo> {
            // Returns every activity that answers ACTION_MAIN with CATEGORY_HOME, meaning all
            // installed home apps and not only the default one. The list is empty when none match.
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            val packageManager = context.packageManager
            return packageManager.queryIntentActivities(intent, 0)
        }

        /** The package of the default home app; "android" (the chooser) while none is set. */
        @JvmStatic
        fun getDefaultLauncherPackage(context: Context): String? =
            context.packageManager.resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY
            )?.activityInfo?.packageName

        /***
         * 获取系统Launcher的componentName
         */
        @JvmStatic
        fun getLauncherComponentName(context: Context, packageName: String?): ComponentName? {
            // Any Throwable, including a lookup that fails for a missing package, ends in null
            // rather than propagating.
            try {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                // With a non-null name, resolution is limited to that package's home activity.
                // With null there is no restriction, so the system picks the default or the
                // chooser, as getDefaultLauncherPackage describes.
                intent.setPackage(packageName)
                val resolveInfo = context.packageManager.resolveActivity(intent, 0)
                if (resolveInfo != null) {
                    return ComponentName(
                        resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name
                    )
                }
                return null
            } catch (e: Throwable) {
            }
            return null
        }

        /***
         * 获取应用实例
         */
        @JvmStatic
        val instance: ApplicationUtils = ApplicationUtilsHolder.holder

        /**
         * 应用是否安装
         */
        @JvmStatic
        fun isPackageInstalled(packageName: String): Boolean {
            // Flags 0 request no extra data. A NameNotFoundException is the "not installed"
            // answer, and any other exception propagates.
            val packageInfo: PackageInfo? = try {
                mPackageManager.getPackageInfo(packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            return packageInfo != null
        }

        /**
         * 是否为系统应用
         */
        @JvmStatic
        fun isSystemApp(packageName: String?): Boolean {
            // A null name returns false without a lookup. Any exception from the lookup, not only
            // a missing package, also yields false.
            try {
                val packageInfo = if (null != packageName) mPackageManager.getPackageInfo(
                    packageName,
                    0
                ) else null
                if (null != packageInfo) {
                    return isSystemApp(packageInfo)
                }
            } catch (e: Exception) {
            }
            return false
        }

        @JvmStatic
        fun isSystemApp(pi: PackageInfo?): Boolean {
            // A null PackageInfo or a null packageName counts as not system.
            pi ?: return false
            if (null == pi.packageName) {
                return false
            }
            // Names in defaultSystemPackage count as system apps whatever their flags say.
            if (defaultSystemPackage.contains(pi.packageName)) {
                return true
            }
            var isSysApp: Boolean
            val isSysUpd: Boolean
            val ai = pi.applicationInfo
            // FLAG_SYSTEM is the lowest bit, value 1, so masking and comparing with 1 is the same
            // as testing that bit.
            isSysApp = ai?.let {
                (it.flags and ApplicationInfo.FLAG_SYSTEM) == 1
            } ?: false

            // A preinstalled app that has received an update also counts as system. For example,
            // flags holding only FLAG_UPDATED_SYSTEM_APP make isSysUpd true, and the method
            // returns true.
            isSysUpd = ai?.let {
                (it.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            } ?: false
            return isSysApp || isSysUpd
        }

        /**
         * Holds the only ApplicationUtils ever built; the constructor is private. The companion's
         * instance property reads it when the companion initialises.
         */
        private object ApplicationUtilsHolder {
            val holder = ApplicationUtils()
        }

        /**
         * Hands an APK to the system installer UI. The file is exposed as a content URI through
         * FileProvider with authority "<app package>.fileprovider". If no provider with that
         * authority covers the file's path, getUriForFile throws, and the catch below only logs
         * it.
         */
        @JvmStatic
        fun requestInstallApk(file: File, context: Context) {
            LogUtils.d(TAG, "requestInstallApk filepath=${file.absolutePath}");
            var intent: Intent
            try {
                val appContext = P4buApplication.context
                intent = Intent(Intent.ACTION_VIEW)
                intent.putExtra("name", "")
                intent.addCategory(Intent.CATEGORY_DEFAULT)

                val apkUri: Uri?
                val packageName = appContext.packageName
                // Grants the installer activity read access to the content URI. Without it the
                // installer can't open the file.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                apkUri = FileProvider.getUriForFile(
                    appContext,
                    "${packageName}.fileprovider",
                    file
                )
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                // Needed because the given context may not be an Activity, and starting an
                // activity from a non-Activity context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                LogUtils.e(TAG, "requestInstallApk end")
            } catch (e: Exception) {
                LogUtils.e(TAG, "requestInstallApk Exception", e)
            }
        }

        /**
         * Opens the system's uninstall confirmation for an installed package. A package that isn't
         * installed is silently ignored, with no toast and no failure callback.
         */
        @JvmStatic
        fun requestUninstallAPK(packageName: String) {
            LogUtils.d(TAG, "requestUninstallAPK packageName=$packageName")
            // When ChannelConfig.enabled is set, a system app is never sent to uninstall. The user
            // sees a toast, and ApkManager is told of a failure with code -1 and the same message.
            if (isSystemApp(packageName) && ChannelConfig.enabled) {
                ToastUtils.instance.show("系统应用，已隐藏。")
                ApkManager.instance.notifyPackageInstallFail(
                    packageName,
                    -1,
                    "系统应用，已隐藏。"
                )
                return
            }
            if (isPackageInstalled(packageName)) {
                try {
                    // ACTION_DELETE expects the target as a "package:<name>" URI.
                    val packageURI = "package:$packageName".toUri()
                    val uninstallIntent = Intent(Intent.ACTION_DELETE, packageURI)
                    uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    P4buApplication.context.startActivity(uninstallIntent)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "requestUninstallAPK Exception", e)
                }
            }
        }

        /**
         * Installs an APK without the installer UI through a PackageInstaller session. The order
         * is: create the session, open it, stream the file in, fsync, close the stream, commit,
         * close the session. A missing file skips straight to the log line. A null filePath makes
         * File throw, and that is caught and logged.
         */
        @JvmStatic
        fun silenceInstallApk(context: Context, packageName: String?, filePath: String?) {
            try {
                val file = File(filePath)
                if (file.exists()) {
                    val input: InputStream = FileInputStream(file)
                    val packageInstaller = context.packageManager.packageInstaller
                    val params =
                        PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                    params.setAppPackageName(packageName)
                    val sessionId = packageInstaller.createSession(params)
                    val session = packageInstaller.openSession(sessionId)
                    // "COSU" is the name of the entry written inside the session. Offset 0 and
                    // length -1 mean the total size is not declared in advance.
                    val out: OutputStream = session.openWrite("COSU", 0, -1)
                    // The copy runs in 64 KiB chunks. For example, a 150,000-byte APK takes three
                    // writes of 65536, 65536 and 18928 bytes.
                    val buffer = ByteArray(65536)
                    var count: Int

                    // read returns -1 only at end of file, and each write copies exactly the count
                    // bytes just read.
                    while (input.read(buffer).also { count = it } != -1) {
                        out.write(buffer, 0, count)
                    }
                    // fsync forces the written bytes to storage. The write stream is then closed
                    // before commit, since a session with open streams cannot be committed.
                    session.fsync(out)
                    input.close()
                    out.close()

                    // The result arrives later at PackageInstallerStatusReceiver under action
                    // "com.briteto.p4bu.installed". Without install privileges the platform reports
                    // pending user action rather than a finished install.
                    session.commit(createIntentSender(context, sessionId))
                    // Closing releases this process's handle. The committed install carries on and
                    // reports through the sender created above.
                    session.close()
                }
                LogUtils.e(
                    TAG, "silenceInstallApk packageName =$packageName"
                )
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtils.e(
                    TAG,
                    "silenceInstallApk packageName =$packageName e= ${e.localizedMessage}"
                )
            }
        }

        /**
         * A null packageName throws at the !! and is only logged. The outcome goes to
         * PackageInstallerStatusReceiver with action "com.briteto.demo.UNINSTALL_COMPLETE" and
         * EXTRA_PACKAGE_NAME set.
         */
        @JvmStatic
        fun silenceUninstall(context: Context, packageName: String?) {
            try {
                val packageInstaller =
                    context.packageManager.packageInstaller
                // 发起卸载请求
                packageInstaller.uninstall(
                    packageName!!,
                    createUninstallIntentSender(context, packageName)
                )
                LogUtils.e(TAG, "silenceUninstall packageName =$packageName")
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtils.e(
                    TAG, "silenceUninstall packageName =$packageName e= ${e.localizedMessage}"
                )
            }

        }
    }


    @Synchronized
    private fun defaultAllowPackage(): List<String> {
        val list = ArrayList<Intent>()
        // For any channel outside these four, no intents are queried. The result then holds only
        // the fixed names appended further down.
        if (ChannelConfig.isGeneralChannel
            || ChannelConfig.isMtgChannel
            || ChannelConfig.isZxjyChannel
            || ChannelConfig.isXywChannel
        ) {
            val intentMessaging = Intent()
            intentMessaging.action = Intent.ACTION_MAIN
            intentMessaging.addCategory(Intent.CATEGORY_APP_MESSAGING)
            list.add(intentMessaging)

            val intentDial = Intent()
            intentDial.action = Intent.ACTION_DIAL
            list.add(intentDial)
            val intentPick = Intent(Intent.ACTION_PICK)
            intentPick.type = "vnd.android.cursor.dir/contact"
            list.add(intentPick)
            val intentInsert = Intent(Intent.ACTION_INSERT)
            intentInsert.data = CalendarContract.Events.CONTENT_URI
            list.add(intentInsert)
            val intentCalc = Intent()
            intentCalc.action = Intent.ACTION_MAIN
            intentCalc.addCategory(Intent.CATEGORY_APP_CALCULATOR)
            list.add(intentCalc)

        }
        // The Mtg channel also matches gallery and camera apps, on top of the intents above.
        if (ChannelConfig.isMtgChannel) {
            val intentGallery = Intent()
            intentGallery.action = Intent.ACTION_MAIN
            intentGallery.addCategory(Intent.CATEGORY_APP_GALLERY)
            list.add(intentGallery)
            val intentCamera = Intent()
            intentCamera.action = MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA
            list.add(intentCamera)
            val intentCamera2 = Intent()
            intentCamera2.action = Intent.ACTION_CAMERA_BUTTON
            list.add(intentCamera2)
        }
        // Insertion order is kept: packages found by the queries come first, then the fixed names
        // in the order written.
        val mAllowSystemPackages = mutableListOf<String>()
        for (intent in list) {
            try {
                // A query that throws is logged and skipped, so one failing intent does not stop
                // the others.
                val mApps = mPackageManager.queryIntentActivities(
                    intent,
                    PackageManager.MATCH_ALL
                )
                for (resolveInfo in mApps) {
                    val packageName = resolveInfo.activityInfo.packageName
                    // Only packages that isSystemApp accepts are taken from the query results. A
                    // user-installed messaging or dialer app never enters through this path.
                    if (isSystemApp(packageName) && !mAllowSystemPackages.contains(packageName)) {
                        // The label is loaded only for the log line. The as? String cast logs null
                        // when the label is some other CharSequence.
                        val appLabel = resolveInfo.loadLabel(mPackageManager)
                        LogUtils.d(
                            TAG,
                            "intentList packageName=$packageName,label=${appLabel as? String} mAllowSystemPackages add"
                        )
                        mAllowSystemPackages.add(packageName)
                    }
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "defaultAllowPackage queryIntentActivities Exception", e)
            }
        }

        // Names from here on are added whether or not they are installed or count as system apps.
        if (!mAllowSystemPackages.contains("com.android.settings"))
            mAllowSystemPackages.add("com.android.settings")
        if (!mAllowSystemPackages.contains("android"))
            mAllowSystemPackages.add("android")
        if (!mAllowSystemPackages.contains("com.android.systemui"))
            mAllowSystemPackages.add("com.android.systemui")
        if (!mAllowSystemPackages.contains("com.android.permissioncontroller"))
            mAllowSystemPackages.add("com.android.permissioncontroller")
        if (!mAllowSystemPackages.contains("com.google.android.permissioncontroller"))
            mAllowSystemPackages.add("com.google.android.permissioncontroller")
        if (!mAllowSystemPackages.contains("com.google.android.packageinstaller"))
            mAllowSystemPackages.add("com.google.android.packageinstaller")
        if (!mAllowSystemPackages.contains("com.android.packageinstaller"))
            mAllowSystemPackages.add("com.android.packageinstaller")
        if (!mAllowSystemPackages.contains("com.android.vpndialogs"))
            mAllowSystemPackages.add("com.android.vpndialogs")
        if (!mAllowSystemPackages.contains("com.yqjc.child"))
            mAllowSystemPackages.add("com.yqjc.child")
        // These extra names are added for one exact device model or for the Mtg channel.
        if (Build.MODEL == "C1S" || ChannelConfig.isMtgChannel) {
            if (!mAllowSystemPackages.contains("com.qinghu.reader"))
                mAllowSystemPackages.add("com.qinghu.reader")
            if (!mAllowSystemPackages.contains("com.android.calendar"))
                mAllowSystemPackages.add("com.android.calendar")
            if (!mAllowSystemPackages.contains("com.android.deskclock"))
                mAllowSystemPackages.add("com.android.deskclock")
            if (!mAllowSystemPackages.contains("com.android.calculator2"))
                mAllowSystemPackages.add("com.android.calculator2")
            if (!mAllowSystemPackages.contains("com.mediatek.camera"))
                mAllowSystemPackages.add("com.mediatek.camera")
            if (!mAllowSystemPackages.contains("com.android.gallery3d"))
                mAllowSystemPackages.add("com.android.gallery3d")
        }
        if (!mAllowSystemPackages.contains("com.datedu.study.launcher"))
            mAllowSystemPackages.add("com.datedu.study.launcher")
        if (!mAllowSystemPackages.contains("com.maitiange.pad"))
            mAllowSystemPackages.add("com.maitiange.pad")
        if (!mAllowSystemPackages.contains("com.sohu.inputmethod.sogou.hangzhi"))
            mAllowSystemPackages.add("com.sohu.inputmethod.sogou.hangzhi")
        if (!mAllowSystemPackages.contains("com.iflytek.inputmethod"))
            mAllowSystemPackages.add("com.iflytek.inputmethod")
        if (!mAllowSystemPackages.contains("com.baidu.input_hihonor"))
            mAllowSystemPackages.add("com.baidu.input_hihonor")
        if (!mAllowSystemPackages.contains("com.baidu.input_huawei"))
            mAllowSystemPackages.add("com.baidu.input_huawei")
        if (!mAllowSystemPackages.contains("com.google.android.inputmethod.pinyin"))
            mAllowSystemPackages.add("com.google.android.inputmethod.pinyin")
        if (!mAllowSystemPackages.contains("com.android.inputmethod.latin"))
            mAllowSystemPackages.add("com.android.inputmethod.latin")

        if (!mAllowSystemPackages.contains("com.sohu.inputmethod.sogou.hangzhi"))
            mAllowSystemPackages.add("com.sohu.inputmethod.sogou.hangzhi")
        if (!mAllowSystemPackages.contains("com.huawei.ohos.inputmethod"))
            mAllowSystemPackages.add("com.huawei.ohos.inputmethod")
        // The startsWith test matches every model name that begins with "X101".
        if (Build.MODEL.startsWith("X101")) {
            if (!mAllowSystemPackages.contains("org.chromium.chrome"))
                mAllowSystemPackages.add("org.chromium.chrome")
        }
        if (!mAllowSystemPackages.contains("com.adups.fota"))
            mAllowSystemPackages.add("com.adups.fota")
        if (!mAllowSystemPackages.contains("com.hihonor.ouc"))
            mAllowSystemPackages.add("com.hihonor.ouc")
        if (!mAllowSystemPackages.contains("com.huawei.ouc"))
            mAllowSystemPackages.add("com.huawei.ouc")
        if (!mAllowSystemPackages.contains("com.huawei.android.hwouc"))
            mAllowSystemPackages.add("com.huawei.android.hwouc")
        if (!mAllowSystemPackages.contains("cn.com.cunw.wisdompad.hra"))
            mAllowSystemPackages.add("cn.com.cunw.wisdompad.hra")
        if (!mAllowSystemPackages.contains("com.eduzhixin.launcher"))
            mAllowSystemPackages.add("com.eduzhixin.launcher")
        if (!mAllowSystemPackages.contains("com.huawei.ohos.inputmethod"))
            mAllowSystemPackages.add("com.huawei.ohos.inputmethod")
        // contains matches any model name with "G128" anywhere in it.
        if (Build.MODEL.contains("G128")) {
            if (!mAllowSystemPackages.contains("com.eduzhixin.contest"))
                mAllowSystemPackages.add("com.eduzhixin.contest")
            if (!mAllowSystemPackages.contains("com.eduzhixin.zhixin_live"))
                mAllowSystemPackages.add("com.eduzhixin.zhixin_live")
            if (!mAllowSystemPackages.contains("com.eduzhixin.quiz"))
                mAllowSystemPackages.add("com.eduzhixin.quiz")
            if (!mAllowSystemPackages.contains("com.android.launcher3"))
                mAllowSystemPackages.add("com.android.launcher3")
        }
        // For the Zxjy channel on this brand, some names are added and two are removed. The
        // removals run after the intent queries, so they drop a package that a query already
        // added. For example, a messaging app that a CATEGORY_APP_MESSAGING query found is taken
        // out again here.
        if (ChannelConfig.isZxjyChannel && Build.BRAND == "TCL") {
            if (!mAllowSystemPackages.contains("com.tct.nxtvision_ui"))
                mAllowSystemPackages.add("com.tct.nxtvision_ui")
            if (!mAllowSystemPackages.contains("com.tcl.android.launcher"))
                mAllowSystemPackages.add("com.tcl.android.launcher")
            if (!mAllowSystemPackages.contains("com.tcl.camera"))
                mAllowSystemPackages.add("com.tcl.camera")
            if (!mAllowSystemPackages.contains("com.tcl.camera"))
                mAllowSystemPackages.add("com.tcl.camera")
            //计算器
            if (!mAllowSystemPackages.contains("com.timo.calculator"))
                mAllowSystemPackages.add("com.timo.calculator")
            //图库
            if (!mAllowSystemPackages.contains("com.moon.gallery.pro"))
                mAllowSystemPackages.add("com.moon.gallery.pro")
            // 闹钟
            if (!mAllowSystemPackages.contains("com.android.deskclock"))
                mAllowSystemPackages.add("com.android.deskclock")

            // 日历
            if (!mAllowSystemPackages.contains("com.moon.calendar.pro"))
                mAllowSystemPackages.add("com.moon.calendar.pro")
            // 移除 com.android.messaging
            if (mAllowSystemPackages.contains("com.android.messaging"))
                mAllowSystemPackages.remove("com.android.messaging")
            // 移除 Android Calendar
            if (mAllowSystemPackages.contains("com.android.calendar"))
                mAllowSystemPackages.remove("com.android.calendar")
        }
        // Two extra packages for one exact model name.
        if (Build.MODEL == "HITV201C") {
            if (!mAllowSystemPackages.contains("com.hmct.account")) {
                mAllowSystemPackages.add("com.hmct.account");
            }
            if (!mAllowSystemPackages.contains("com.hmct.mobileclear")) {
                mAllowSystemPackages.add("com.hmct.mobileclear");
            }
        }
        if (!mAllowSystemPackages.contains("com.briteto.manager"))
            mAllowSystemPackages.add("com.briteto.manager");
        if (!mAllowSystemPackages.contains("com.google.android.inputmethod.latin"))
            mAllowSystemPackages.add("com.google.android.inputmethod.latin");
        if (!mAllowSystemPackages.contains("com.lenovo.mia.setupwizard"))
            mAllowSystemPackages.add("com.lenovo.mia.setupwizard");
        // For the Zxjy channel on this brand, device-specific apps are added and the contacts
        // package is removed. Because the removal comes last, it wins even when an earlier step
        // added that package.
        if (ChannelConfig.isZxjyChannel && Build.BRAND == "Lenovo") {
            if (!mAllowSystemPackages.contains("com.zui.launcher"))
                mAllowSystemPackages.add("com.zui.launcher");// 启动器
            if (!mAllowSystemPackages.contains("com.zui.deskclock"))
                mAllowSystemPackages.add("com.zui.deskclock");
            if (!mAllowSystemPackages.contains("com.zui.calendar"))
                mAllowSystemPackages.add("com.zui.calendar");
            if (!mAllowSystemPackages.contains("com.zui.camera"))
                mAllowSystemPackages.add("com.zui.camera");

            //相机被隐藏时先取消隐藏，再清除应用数据
            if(DeviceOwnerUtils.isDeviceOwner()){
                val packageName = "com.zui.camera"
                val isAppHidden = DeviceOwnerUtils.isApplicationHidden(packageName)
                if (isAppHidden) {
                    LogUtils.i(TAG, "ZXJY Lenovo camera is hidden, enable before clearing app data")
                    DeviceOwnerUtils.setApplicationHidden(packageName, false)
                    P4buApplication.iMdmManager.clearAppUserData(packageName)
                }
            }
            if (!mAllowSystemPackages.contains("com.zui.gallery"))
                mAllowSystemPackages.add("com.zui.gallery");
            if (!mAllowSystemPackages.contains("com.zui.calculator"))
                mAllowSystemPackages.add("com.zui.calculator");
            if (!mAllowSystemPackages.contains("com.zui.ai.aiservice"))
                mAllowSystemPackages.add("com.zui.ai.aiservice");
            if (!mAllowSystemPackages.contains("com.zui.wallpapersetting"))// zui 壁纸主题
                mAllowSystemPackages.add("com.zui.wallpapersetting");
            if (!mAllowSystemPackages.contains("com.zui.ai.lens"))
                mAllowSystemPackages.add("com.zui.ai.lens");
            if (!mAllowSystemPackages.contains("com.zui.pengen"))
                mAllowSystemPackages.add("com.zui.pengen");
            if (!mAllowSystemPackages.contains("com.lenovo.levoice.caption"))
                mAllowSystemPackages.add("com.lenovo.levoice.caption");

            if (!mAllowSystemPackages.contains("com.zui.homesettings"))
                mAllowSystemPackages.add("com.zui.homesettings");

            //移除通讯录
             if (mAllowSystemPackages.contains("com.zui.contacts"))
                mAllowSystemPackages.remove("com.zui.contacts");
        }
        // The mutable list is returned typed as List; each call builds a new one.
        return mAllowSystemPackages
    }

    /***
     * 默认支持的应用列表
     */
    fun getDefaultAllowPackageList(): List<String> {
        // Each call re-runs every query in defaultAllowPackage, including its possible camera side
        // effect. Callers that need the list repeatedly should keep the result.
        return defaultAllowPackage()
    }

    /***
     * 默认不显示图标的应用列表
     */
    fun getDefaultAllowHiddenIconPackageList(): List<String> {
        // Both branches return the same entries from the stored setting, each time as a new
        // mutable list. A caller changing the result leaves the setting's value untouched.
        return if (FeatureFlags.instance.isEnabled()) {
            val result = mutableListOf<String>()
            result.addAll(AppSetting.DisShowAppIconPackagesSetting.instance.valueStringList())
            result
        } else {
            AppSetting.DisShowAppIconPackagesSetting.instance.valueStringList().toMutableList()
        }
    }

    /***
     * 获取所有可用浏览器应用
     */
    fun getAllBrowserApp(): List<ResolveInfo> {
        // Finds apps by asking which activities can VIEW an http URL. The host in the URL only
        // serves as a sample link to resolve against. Any exception yields an empty list.
        LogUtils.d(TAG, "getAllBrowserApp")
        val uri = "http://www.baidu.com".toUri()
        val intent = Intent(Intent.ACTION_VIEW, uri)
        return try {
            mPackageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_ALL
            )
        } catch (e: Exception) {
            LogUtils.e(TAG, "getAllBrowserApp Exception", e)
            ArrayList()
        }
    }

    /**
     * On API 28 and later this is longVersionCode, which holds versionCodeMajor in its upper 32
     * bits. It returns "" when this app's own package can't be found.
     */
    fun getVersionCode(): String {
        return try {
            val packageInfo =
                mPackageManager.getPackageInfo(P4buApplication.context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else packageInfo.versionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * On API 28 and later, toInt keeps only the low 32 bits. For example, a longVersionCode of (1L
     * shl 32) + 5 gives 5. The result is 0 when the package lookup fails.
     */
    fun getIntVersionCode(): Int {
        val packageInfo: PackageInfo? = try {
            mPackageManager.getPackageInfo(P4buApplication.context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo?.longVersionCode?.toInt() ?: 0
        } else packageInfo?.versionCode ?: 0
    }

    /**
     * A null name, or any exception from the lookup, yields null. The other per-package helpers
     * below build on this.
     */
    fun getPackageInfo(packageName: String?): PackageInfo? {
        return if (null != packageName) try {
            mPackageManager.getPackageInfo(packageName, 0)
        } catch (e: Exception) {
            null
        }
        else null
    }

    /**
     * GET_META_DATA fills in ApplicationInfo.metaData. A missing package returns null. A null
     * packageName throws NullPointerException at !!, which this catch does not handle, so it
     * reaches the caller.
     */
    fun getApplicationInfo(packageName: String?): ApplicationInfo? {
        try {
            return mPackageManager.getApplicationInfo(packageName!!, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return null
    }

    /**
     * Returns the kernel uid assigned to the package, or 0 when it isn't installed. As in
     * getApplicationInfo, a null name throws out of this method.
     */
    fun getUid(packageName: String?): Int {
        try {
            val ai = mPackageManager.getApplicationInfo(
                packageName!!,
                PackageManager.GET_META_DATA
            )
            return ai.uid
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return 0;
    }

    /***
     * 应用名称
     */
    fun getAppNamePackageName(packageName: String?): String {
        // Fallbacks: for a package that isn't installed, the name itself is returned, or "" for
        // null. An installed package without applicationInfo gives "". For example, "a.b" not
        // installed returns "a.b".
        try {
            return getPackageInfo(packageName)?.let {
                it.applicationInfo?.loadLabel(mPackageManager)?.let { name ->
                    name.toString()
                } ?: ""
            } ?: (packageName ?: "")
        } catch (e: Throwable) {
        }
        return packageName ?: ""
    }

    /**
     * 应用版本名称
     */
    fun getVersionNamePackageName(packageName: String?): String {
        // Returns "" both when the package isn't installed and when it declares no versionName.
        getPackageInfo(packageName)?.versionName?.let { return it }
        return ""
    }

    /**
     * 应用的版本号
     */
    fun getVersionCodePackageName(packageName: String?): Long {
        // Same version rule as getVersionCode, as a Long; 0L when the package isn't installed.
        return getPackageInfo(packageName)?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                it.longVersionCode
            } else {
                it.versionCode.toLong()
            }
        } ?: 0L
    }

    /***
     * 应用的其他信息
     */
    fun getAppInfoByPackageName(packageName: String?): AppInfo? {
        //优先从缓存中找
        var appInfo = AppInfoCache.getInstance().get(packageName)
        //获取AppInfo的参数
        val packageInfo = getPackageInfo(packageName)
        // The cache entry is read first. The package is looked up on every call anyway, so its
        // version can be compared with the cached one.
        val versionCode: Long? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo?.longVersionCode
        } else {
            packageInfo?.versionCode?.toLong()
        }
        // When the package isn't installed, the cached entry is returned unchanged, or null if
        // there is none. No refresh happens in that case.
        packageInfo?.let {
            //如果缓存中不存在appinfo，或者version信息不一致，则更新
            if (null == appInfo || versionCode == null || versionCode != appInfo?.versionCode) {
                // Rebuilds when there is no cached entry or the versions differ. For example, a
                // cached versionCode of 10 against an installed 11 creates a new AppInfo and puts
                // it in the cache. Equal versions return the cached object as is, even if its
                // label has since changed.
                appInfo = AppInfo()
                appInfo?.packageName = packageName
                val packageLabel = it.applicationInfo?.loadLabel(mPackageManager)?.toString() ?: ""
                appInfo?.packageLabel = packageLabel
                appInfo?.versionName = it.versionName
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    appInfo?.versionCode = it.longVersionCode
                } else {
                    appInfo?.versionCode = it.versionCode.toLong()
                }
                //更新到缓存中
                AppInfoCache.getInstance().put(appInfo)
            }
        }
        return appInfo
    }


    /**
     * 通过包名获取应用信息
     */
    fun getAppInfoPackageName(packageName: String?): AppInfo? {
        // Always builds a new AppInfo from a live lookup and never touches AppInfoCache. Returns
        // null when the package isn't installed.
        getPackageInfo(packageName)?.let {
            AppInfo().also { appInfo ->
                appInfo.packageName = packageName
                appInfo.packageLabel =
                    it.applicationInfo?.loadLabel(mPackageManager)?.toString() ?: ""
                appInfo.versionName = it.versionName
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    appInfo.versionCode = it.longVersionCode
                } else {
                    appInfo.versionCode = it.versionCode.toLong()
                }
                return appInfo
            }
        }
        return null
    }

    /**
     * 获取所有本机应用的包名称列表
     */
    @Synchronized
    fun getAllPackageNameList(): List<String> {
        // Collects packages with an ACTION_MAIN or CATEGORY_LAUNCHER activity, one entry per
        // package even when a package has several launcher activities. Installed packages from
        // defaultNoLauncherPackage are then appended at the end. If a Throwable escapes, the list
        // built so far is returned.
        val allPackages = mutableListOf<String>()
        try {
            val intentAll = Intent(Intent.ACTION_MAIN, null)
            intentAll.addCategory(Intent.CATEGORY_LAUNCHER)
            val resolveInfoAll = mPackageManager.queryIntentActivities(
                intentAll,
                PackageManager.MATCH_ALL
            )
            for (resolveInfo in resolveInfoAll) {
                val packageName = resolveInfo.activityInfo.packageName

                try {
                    // A package whose lookup fails, for example one removed between the query and
                    // this call, is logged and left out.
                    val packageInfo = mPackageManager.getPackageInfo(packageName, 0)
                    if (null != packageInfo && !allPackages.contains(packageName)) {
                        allPackages.add(packageName)
                    }
                } catch (e: Exception) {
                    LogUtils.e(
                        TAG, "allPackageNameList packageName = $packageName, Exception=${e.localizedMessage}"
                    )
                }
            }

            //将已安装的无Launcher入口应用加入列表
            defaultNoLauncherPackage.forEach { packageName ->
                if (allPackages.any { it == packageName }) {
                    // 如果 mAllPackages 中包含要添加的 packageName，则不添加
                } else if (isPackageInstalled(packageName)) {
                    // Reached only when the name is not yet in the list and is installed, so a
                    // name listed more than once in defaultNoLauncherPackage is still added once.
                    allPackages.add(packageName)
                }
            }
            LogUtils.d(TAG, "allPackageNameList mAllPackages = $allPackages")
        } catch (t: Throwable) {
            LogUtils.e(TAG, "allPackageNameList Throwable=${t.localizedMessage}")
        }
        return allPackages
    }

    /**
     * 获取系统应用的包名称列表
     */
    @Synchronized
    fun getSystemPackageNameList(): MutableList<String> {
        // Same walk as getAllPackageNameList, but keeps only packages isSystemApp accepts.
        // No-launcher entries take a second lookup through isSystemApp(String), which answers
        // false when that lookup fails.
        val systemPackageNameList = mutableListOf<String>()
        try {
            val intentAll = Intent(Intent.ACTION_MAIN, null)
            intentAll.addCategory(Intent.CATEGORY_LAUNCHER)
            val resolveInfoAll = mPackageManager.queryIntentActivities(
                intentAll,
                PackageManager.MATCH_ALL
            )
            for (resolveInfo in resolveInfoAll) {
                val packageName = resolveInfo.activityInfo.packageName
                try {
                    val packageInfo = mPackageManager.getPackageInfo(packageName, 0)
                    if (null != packageInfo && isSystemApp(packageInfo) && !systemPackageNameList.contains(
                            packageName
                        )
                    ) {
                        systemPackageNameList.add(packageName)
                    }
                } catch (e: Exception) {
                    LogUtils.e(
                        TAG, "systemPackageNameList packageName = $packageName, Exception=${e.localizedMessage}"
                    )
                }
            }

            //将已安装的无Launcher入口系统应用加入列表
            defaultNoLauncherPackage.forEach { packageName ->
                if (systemPackageNameList.any { it == packageName }) {
                    // 如果列表中已包含要添加的 packageName，则不添加
                } else if (isPackageInstalled(packageName) && isSystemApp(packageName)) {
                    systemPackageNameList.add(packageName)
                }
            }
            LogUtils.v(
                TAG,
                "getSystemPackageNameList mSystemPackages size=${systemPackageNameList.size}"
            )
        } catch (t: Throwable) {
            LogUtils.e(TAG, "systemPackageNameList Throwable=${t.localizedMessage}")
        }
        return systemPackageNameList
    }

    /**
     * 获取数据应用的包名称列表
     */
    @Synchronized
    fun getDataPackageNameList(): List<String?> {
        // The counterpart of getSystemPackageNameList: it keeps installed packages that
        // isSystemApp rejects. While the installed set stays unchanged between calls, the two
        // lists together hold the same packages as getAllPackageNameList, in possibly different
        // order.
        val dataPackageNameList = mutableListOf<String?>()
        try {
            val intentAll = Intent(Intent.ACTION_MAIN, null)
            intentAll.addCategory(Intent.CATEGORY_LAUNCHER)
            val resolveInfoAll = mPackageManager.queryIntentActivities(
                intentAll,
                PackageManager.MATCH_ALL
            )
            for (resolveInfo in resolveInfoAll) {
                val packageName = resolveInfo.activityInfo.packageName
                try {
                    val packageInfo = mPackageManager.getPackageInfo(packageName, 0)
                    if (null != packageInfo && !isSystemApp(packageInfo) && !dataPackageNameList.contains(
                            packageName
                        )
                    ) {
                        dataPackageNameList.add(packageName)
                    }
                } catch (e: Exception) {
                    LogUtils.e(
                        TAG, "dataPackageNameList packageName = $packageName, Exception=${e.localizedMessage}"
                    )
                }
            }

            //将已安装的无Launcher入口非系统应用加入列表
            defaultNoLauncherPackage.forEach { packageName ->
                if (dataPackageNameList.any { it == packageName }) {
                    // 如果列表中已包含要添加的 packageName，则不添加
                } else if (isPackageInstalled(packageName) && !isSystemApp(packageName)) {
                    // A no-launcher package whose lookup fails inside isSystemApp(String) lands
                    // here, because that check then answers false.
                    dataPackageNameList.add(packageName)
                }
            }
            LogUtils.v(TAG, "dataPackageNameList mDataPackages size=${dataPackageNameList.size}")
        } catch (t: Throwable) {
            LogUtils.e(TAG, "dataPackageNameList Throwable=${t.localizedMessage}")
        }
        return dataPackageNameList
    }

}

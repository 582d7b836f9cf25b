/*
 * Queries installed packages through PackageManager and registers broadcast receivers for a single
 * action string. The version-code and package-info lookups try PackageManager first, with flags
 * that include uninstalled-but-kept and disabled entries, and then consult ApplicationUtils. The
 * version code takes the larger of the two results, while package info uses ApplicationUtils only
 * when PackageManager found nothing. queryDisabledPackages gets its result by subtracting
 * queryEnabledPackages from the full installed list, so both queries must yield the same form of
 * package names. registerReceiver wraps the handler so that its exceptions are logged rather than
 * thrown from onReceive.
 */
package com.briteto.p4bu.ii.lib.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.utils.tuples.Tuple2
import kotlin.math.max

object SystemHelper {

    /**
     * Resolves to "P4buLibSystemHelper", since the simple name of this object's class is
     * SystemHelper.
     */
    private val LOGCAT = "P4buLib" + this::class.java.simpleName

    /**
     * 通过PackageName获取VersionCode
     */
    @JvmStatic
    fun getPackageVersionCode(packageName: String?): Long {
        var versionCode : Long = 0
        try {
            // The return inside the inline let leaves the whole function, so an empty name yields
            // 0 without the ApplicationUtils fallback. A null name skips both lookups and also
            // yields 0.
            packageName?.let {
                if (it.isEmpty()) {
                    return versionCode
                }

                val sdkInt = Build.VERSION.SDK_INT
                val flagList = PackageManager.MATCH_UNINSTALLED_PACKAGES or PackageManager.MATCH_DISABLED_COMPONENTS

                // From API 28 on, longVersionCode holds the full 64-bit code; older releases only
                // offer the int versionCode, widened here.
                if (sdkInt >= Build.VERSION_CODES.P) {
                    versionCode = P4buApplication.context.packageManager.getPackageInfo(it, flagList)?.longVersionCode ?: 0
                } else {
                    versionCode = P4buApplication.context.packageManager.getPackageInfo(it, flagList)?.versionCode?.toLong() ?: 0
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
        // An unknown package keeps 0 from PackageManager, so ApplicationUtils decides. When both
        // answer, the larger wins: 120 from PackageManager and 130 from ApplicationUtils gives
        // 130.
        if (packageName != null) {
            versionCode = max(versionCode, ApplicationUtils.instance.getVersionCodePackageName(packageName))
        }
        return versionCode
    }

    /**
     * Any package in the full list whose name is missing from the enabled list counts as disabled,
     * including packages uninstalled with data kept. Each contains call scans the enabled list,
     * and the total time is logged in milliseconds.
     */
    @JvmStatic
    fun queryDisabledPackages(context: Context): List<String> {
        val start = SystemClock.elapsedRealtime()
        val allPackages: MutableList<PackageInfo> = ArrayList<PackageInfo>()
        allPackages.addAll(
            context.packageManager
                .getInstalledPackages(
                    PackageManager.GET_META_DATA or
                            PackageManager.MATCH_UNINSTALLED_PACKAGES or
                            PackageManager.MATCH_DISABLED_COMPONENTS
                )
        )
        val enabledPackages = queryEnabledPackages(context)
        val packageNames: MutableList<String> = ArrayList()
        for (packageInfo in allPackages) {
            if (!enabledPackages.contains(packageInfo.packageName))
                packageNames.add(packageInfo.packageName)
        }
        Log.d(
            LOGCAT,
            "listDisabledPackagesCost:" + (SystemClock.elapsedRealtime() - start)
        )
        return packageNames
    }


    @JvmStatic
    fun registerReceiver(context: Context, broadcast: String?, handler: Act.Action1E<Tuple2<Context, Intent>, Throwable>) {
        // Only one action is added. The package actions need the "package" data scheme because
        // those broadcasts carry a package: data URI, and a filter without a scheme matches only
        // intents without data.
        val intentFilter = IntentFilter()
        intentFilter.addAction(broadcast)
        when (broadcast) {
            Intent.ACTION_PACKAGE_ADDED -> {
                intentFilter.addDataScheme("package")
            }
            Intent.ACTION_PACKAGE_REMOVED -> {
                intentFilter.addDataScheme("package")
            }
            Intent.ACTION_PACKAGE_REPLACED -> {
                intentFilter.addDataScheme("package")
            }
            // The screen actions get the DEFAULT category; all other actions are filtered by
            // action alone.
            Intent.ACTION_SCREEN_ON -> {
                intentFilter.addCategory("android.intent.category.DEFAULT")
            }
            Intent.ACTION_SCREEN_OFF -> {
                intentFilter.addCategory("android.intent.category.DEFAULT")
            }
            else -> {

            }
        }
        // Exceptions from the handler are caught and logged, so one failing call never escapes
        // onReceive.
        val packageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    handler.call(Tuple2(context, intent))
                } catch (t: Throwable) {
                    Log.e(LOGCAT, Util.dumpException(t))
                }
            }
        }

        // From Android 14 the export flag is passed explicitly; RECEIVER_EXPORTED also lets
        // broadcasts from other apps reach the handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.registerReceiver(packageReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(packageReceiver, intentFilter)
        }
    }

    /**
     * 输入指定包名，获取包信息
     * @param packageName - 指定包名
     */
    fun getPackageInfo(context: Context, packageName: String?): PackageInfo?{
        var packageInfo: PackageInfo? = null
        try {
            // As in getPackageVersionCode, an empty name returns null straight out of let and
            // skips the fallback.
            packageName?.let {
                if (it.isEmpty()) {
                    return packageInfo
                }
                packageInfo = context.packageManager.getPackageInfo(
                    it, PackageManager.MATCH_UNINSTALLED_PACKAGES
                            or PackageManager.MATCH_DISABLED_COMPONENTS)
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }

        // ApplicationUtils is asked only when a non-null name was not found by PackageManager.
        if (packageName != null && packageInfo == null) {
            packageInfo = ApplicationUtils.instance.getPackageInfo(packageName)
        }

        return packageInfo
    }

    /**
     * 获取指定包安装状态
     * @param packageName - 被查包名
     */
    fun isPackageInstalled(context: Context, packageName: String?): Boolean {
        // packageName must be non-null: the !! throws NullPointerException, and only
        // NameNotFoundException is caught. Without MATCH_UNINSTALLED_PACKAGES, a package removed
        // with its data kept reports false.
        try {
            val packageManager = context.packageManager
            val packageInfo: PackageInfo? = packageManager.getPackageInfo(packageName!!, PackageManager.GET_ACTIVITIES)
            if (null != packageInfo) {
                return true
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        return false
    }

    /**
     * Includes packages uninstalled with data kept and packages with disabled components, the same
     * flags the single-package lookups use.
     */
    fun listAllPackages(context: Context): List<PackageInfo>{
        return context.packageManager.getInstalledPackages(
            PackageManager.MATCH_UNINSTALLED_PACKAGES
                    or PackageManager.MATCH_DISABLED_COMPONENTS
        )
    }

    /**
     * Calls getInstalledApplications without the uninstalled or disabled match flags, so this list
     * can be narrower than listAllPackages; queryDisabledPackages treats every name missing here
     * as disabled.
     */
    fun queryEnabledPackages(context: Context): List<String> {
        val enabledPackages = context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        val packageNames: MutableList<String> = ArrayList()
        for (applicationInfo in enabledPackages) {
            packageNames.add(applicationInfo.packageName)
        }
        return packageNames
    }

}

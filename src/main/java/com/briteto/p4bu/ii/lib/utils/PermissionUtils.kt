/*
 * Wraps permission checks and grants for this app and for other packages. Runtime permissions go
 * through XXPermissions in requestXXP and isGranted. The grantPermission overloads all funnel into
 * one private method that reads an AppOps mode and, when it is not MODE_ALLOWED, sets the package
 * mode and then the uid mode by reflection before reading it again. Package lookups use either a
 * passed Context or P4buApplication.context. The lookup and grant helpers catch their expected
 * failures and only log or print them, so a caller learns of a failed grant from the log alone.
 */
package com.briteto.p4bu.ii.lib.utils

import android.app.Activity
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.briteto.p4bu.core.P4buApplication
import com.briteto.permissionguidance.utils.PermissionGuidanceInterceptor
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions

/**
 * <p>文件描述:       系统权限</p>
 */
object PermissionUtils {
    private const val TAG = "PermissionUtils"

    /**
     * Public integer op codes; the grant methods in this object take an op name string, not these
     * integers.
     */
    const val APP_OP_POST_NOTIFICATION = 11

    const val APP_OP_START_FOREGROUND = 76

    const val APP_OP_USE_FINGERPRINT = 55

    const val APP_OP_RUN_IN_BACKGROUND = 63

    const val APP_OP_RUN_ANY_IN_BACKGROUND = 70

    const val APP_OP_BIND_ACCESSIBILITY_SERVICE = 73

    const val APP_OP_ACCESS_ACCESSIBILITY = 88

    const val APP_OP_SYSTEM_ALERT_WINDOW = 24

    const val APP_OP_GET_USAGE_STATS = 43

    const val APP_OP_WRITE_SETTINGS = 23

    const val APP_OP_ACTIVATE_VPN = 47

    const val APP_OP_PROJECT_MEDIA = 46

    const val APP_OP_READ_DEVICE_IDENTIFIERS = 89

    const val APP_OP_TAKE_MEDIA_BUTTONS = 31

    const val APP_OP_PLAY_AUDIO = 28

    const val APP_OP_BLUETOOTH_SCAN = 77

    const val APP_OP_READ_EXTERNAL_STORAGE = 59

    const val APP_OP_WRITE_EXTERNAL_STORAGE = 60

    const val APP_OP_READ_PHONE_STATE = 51

    /**
     * Writes one debug line per permission the app's own package requests, e.g. "<package>
     * uid:10123 permissions:android.permission.CAMERA". Nothing is logged when the manifest
     * requests none, and a failed package lookup only prints the stack trace.
     */
    @JvmStatic
    fun dumpPermissions(context: Context) {
        var packageInfo: PackageInfo?
        try {
            val packageName = context.packageName
            val uid = context.applicationInfo.uid
            packageInfo = context.packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_PERMISSIONS
            )
            val requestedPermissions = packageInfo.requestedPermissions
            if (null != requestedPermissions) for (i in requestedPermissions.indices) {
                LogUtils.d(
                    TAG, packageName + " uid:" + uid + " permissions:" + requestedPermissions[i]
                )
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }


    /**
     * 授权权限，需要系统权限和系统UID
     *
     * @param context  上下文
     * @param op       AppOps 操作名
     */
    @JvmStatic
    fun grantPermission(context: Context, op: String)
    {
        // Targets this app itself by passing the caller's own package name and uid, so no package
        // lookup can fail here.
        val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        grantPermission(appOpsManager, context.packageName, context.applicationInfo.uid, op)
    }


    /**
     * 请求多个权限（XXPermissions）。
     * @param activity
     * @param addInterceptor - 是否使用权限引导拦截器
     * @param onGranted - 全部授予时回调
     * @param onDenied - 被永久拒绝时回调
     * @param permissions
     */
    @JvmStatic
    fun requestXXP(
        activity: Activity,
        addInterceptor: Boolean = true,
        onGranted: (() -> Unit)? = null,
        onDenied: (() -> Unit)? = null,
        vararg permissions: String
    ) {
        // onGranted fires only when the whole set is granted, and onDenied only when some
        // permission is permanently denied; a partial grant or an ordinary denial calls neither
        // lambda.
        XXPermissions.with(activity).permission(permissions)
            .unchecked()

            // 拦截请求授权流程，可以用自己的权限弹窗
            .interceptor(if (addInterceptor) PermissionGuidanceInterceptor() else null)   // 替换拦截

            .request(object : OnPermissionCallback {
                override fun onGranted(list: MutableList<String?>, all: Boolean) {
                    if (all) {
                        onGranted?.invoke()
                    }
                }

                override fun onDenied(list: MutableList<String?>, never: Boolean) {
                    if (never) {
                        onDenied?.invoke()
                    }
                }
            })

    }

    /**
     * If the keyguard service lookup or call throws, the answer is true, so callers then treat the
     * device as having a secure lock screen.
     */
    @JvmStatic
    fun isKeyguardSecure(): Boolean {
        return try {
            val keyguardManager =
                P4buApplication.context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.isKeyguardSecure
        } catch (throwable: Throwable) {
            return true
        }
    }

    /**
     * Resolves the target uid from the package name first, because the mode is written per package
     * and per uid. An unknown package logs an error and changes nothing.
     */
    @JvmStatic
    fun grantPermission(packageName: String, op: String) {
        val appOpsManager =
            P4buApplication.context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val applicationContext = P4buApplication.context
        val pm = applicationContext.packageManager
        val targetApplicationInfo: ApplicationInfo
        try {
            targetApplicationInfo = pm.getApplicationInfo(packageName, 0)
            grantPermission(appOpsManager, packageName, targetApplicationInfo.uid, op)
        } catch (e: PackageManager.NameNotFoundException) {
            val sb = StringBuilder()
            sb.append("grantPermission failed targetPackage=")
                .append(packageName)
                .append(" op=")
                .append(op)
                .append(" Throwable=")
                .append(throwableDetail(e))
            LogUtils.e(TAG, sb.toString())
        }
    }

    /**
     * 授权权限，需要系统权限和系统UID
     *
     * @param appOpsManager Application Operations 授权管理
     * @param targetPackage 授权目标包名
     * @param targetUid     授权目标包的UID
     * @param op            AppOps 操作名
     */
    private fun grantPermission(
        appOpsManager: AppOpsManager,
        targetPackage: String,
        targetUid: Int,
        op: String
    ) {
        // If the op is already MODE_ALLOWED, nothing is written or logged. Otherwise the package
        // mode is set before the uid mode, and the op is then read again so the log reports the
        // mode that actually took effect.
        try {
            val currentMode =
                appOpsManager.noteOpNoThrow(op, targetUid, targetPackage) //允许为0，Ignore为1，error为2，default为3
            if (currentMode != AppOpsManager.MODE_ALLOWED) {
                // setMode and setUidMode are found by name and exact parameter types: (op, uid,
                // package, mode) and (op, uid, mode). A missing method throws
                // NoSuchMethodException, and an exception inside the call arrives wrapped by
                // invoke; both end in the catch below.
                val appOpsManagerClass = Class.forName("android.app.AppOpsManager")
                val setUidModeParams = arrayOf(
                    String::class.java, Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!
                )
                val setModeParams = arrayOf(
                    String::class.java,
                    Int::class.javaPrimitiveType!!,
                    String::class.java,
                    Int::class.javaPrimitiveType!!
                )
                val setMode = appOpsManagerClass.getMethod("setMode", *setModeParams)
                setMode.isAccessible = true
                setMode.invoke(
                    appOpsManager,
                    op,
                    targetUid,
                    targetPackage,
                    AppOpsManager.MODE_ALLOWED
                ) // 修改权限为0
                val setUidMode = appOpsManagerClass.getMethod("setUidMode", *setUidModeParams)
                setUidMode.isAccessible = true
                setUidMode.invoke(appOpsManager, op, targetUid, AppOpsManager.MODE_ALLOWED) //修改UID权限为0
                // The re-read picks the log: newMode 0 logs "MODE_ALLOWED(0)" at info level, and
                // any other value is logged as a failure with its name and number.
                val newMode =
                    appOpsManager.noteOpNoThrow(op, targetUid, targetPackage)
                if (newMode == AppOpsManager.MODE_ALLOWED) {
                    val sb = StringBuilder()
                    sb.append("grantPermission success targetPackage=")
                        .append(targetPackage)
                        .append(" targetUid=")
                        .append(targetUid)
                        .append(" op=")
                        .append(op)
                        .append("  mode=")
                        .append(modeToString(newMode))
                        .append("(").append(newMode)
                        .append(")")
                    LogUtils.i(TAG, sb.toString())
                } else {
                    val sb = StringBuilder()
                    sb.append("grantPermission failed targetPackage=")
                        .append(targetPackage)
                        .append(" targetUid=")
                        .append(targetUid)
                        .append(" op=")
                        .append(op)
                        .append("  mode=")
                        .append(modeToString(newMode))
                        .append("(").append(newMode)
                        .append(")")
                    LogUtils.e(TAG, sb.toString())
                }
            }
        } catch (e: Throwable) {
            // Any throwable, reflection errors included, is logged with its cause and not
            // rethrown.
            val sb = StringBuilder()
            sb.append("grantPermission failed targetPackage=")
                .append(targetPackage)
                .append(" targetUid=")
                .append(targetUid)
                .append(" op=")
                .append(op)
                .append(" Throwable=")
                .append(throwableDetail(e))
            LogUtils.e(TAG, sb.toString())
        }
    }


    /**
     * Adds the cause when there is one. For example, a wrapper exception around another becomes
     * "<outer>, cause=<inner>", using toString of each and no stack traces.
     */
    private fun throwableDetail(e: Throwable): String {
        return if (null != e.cause) {
            "" + e + ", cause=" + e.cause
        } else {
            e.toString()
        }
    }


    /**
     * Names the four standard modes; any other value, such as 7, comes back as "MODE_7".
     */
    private fun modeToString(mode: Int): String {
        return when (mode) {
            AppOpsManager.MODE_ALLOWED -> {
                "MODE_ALLOWED"
            }
            AppOpsManager.MODE_IGNORED -> {
                "MODE_IGNORED"
            }
            AppOpsManager.MODE_ERRORED -> {
                "MODE_ERRORED"
            }
            AppOpsManager.MODE_DEFAULT -> {
                "MODE_DEFAULT"
            }
            else -> {
                "MODE_$mode"
            }
        }
    }
    
    /**
     * Passes the whole vararg array to XXPermissions in one check.
     */
    @JvmStatic
    fun isGranted(context: Context, vararg permissions: String): Boolean {
        return XXPermissions.isGranted(context, permissions)
    }

    /**
     * Does a linear scan of the permissions this app requests, using exact string match. Returns
     * false when the list is null or the package lookup fails.
     */
    fun hasPermissionInManifest(permission: String): Boolean {
        return try {
            val packageInfo = P4buApplication.context.packageManager.getPackageInfo(
                P4buApplication.context.packageName,
                PackageManager.GET_PERMISSIONS
            )
            val requestedPermissions = packageInfo.requestedPermissions
            if (requestedPermissions != null) {
                for (p in requestedPermissions) {
                    if (p == permission) {
                        return true
                    }
                }
            }
            false
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }
}

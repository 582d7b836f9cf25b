package com.briteto.p4bu.strategy.manager

import android.content.Context
import android.content.Intent
import com.briteto.p4bu.app.managers.ApkManager
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.PackageEvent
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.SystemHelper
import org.greenrobot.eventbus.EventBus

/**
 * Carries out the app installs and uninstalls that a strategy asks for and follows the package
 * changes of the device. A strategy's install actions stay pending until their package is added
 * or updated, or its install fails.
 */
class AppStatueChangeManager private constructor() {

    private var initializedWith: Context? = null

    private val pendingActions = LinkedHashMap<String, StrategyManager.AppAction>()

    /**
     * Registers once per app context for the system's package broadcasts and hands them to
     * ApkManager; a removal also tells the open app lists. A package that is replaced also sends
     * added and removed with EXTRA_REPLACING; those two are left to the replaced broadcast.
     */
    @Synchronized
    fun initialize() {
        val context = P4buApplication.context
        if (initializedWith === context) return
        initializedWith = context
        SystemHelper.registerReceiver(context, Intent.ACTION_PACKAGE_ADDED) { (_, intent) ->
            val packageName = intent.data?.schemeSpecificPart ?: ""
            if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) ApkManager.instance.notifyPackageAdded(packageName)
        }
        SystemHelper.registerReceiver(context, Intent.ACTION_PACKAGE_REPLACED) { (_, intent) ->
            ApkManager.instance.notifyPackageUpdated(intent.data?.schemeSpecificPart ?: "")
        }
        SystemHelper.registerReceiver(context, Intent.ACTION_PACKAGE_REMOVED) { (_, intent) ->
            val packageName = intent.data?.schemeSpecificPart ?: ""
            if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                ApkManager.instance.notifyPackageRemoved(packageName)
                EventBus.getDefault().post(PackageEvent(packageName, Intent.ACTION_PACKAGE_REMOVED))
            }
        }
    }

    /**
     * [event] is "packageAdded", "packageUpdated", "packageRemoved" or "packageAddedFail". An add
     * or update completes the pending action of the package; a failed install drops it.
     */
    fun onPackageEvent(event: String, packageName: String) {
        LogUtils.d(TAG, "onPackageEvent $event $packageName")
        val action = synchronized(this) {
            when (event) {
                "packageAdded", "packageUpdated", "packageAddedFail" -> pendingActions.remove(packageName)
                else -> null
            }
        } ?: return
        if (event == "packageAddedFail") {
            LogUtils.w(TAG, "${action.action} $packageName failed")
        } else {
            action.actionComplete?.fire(action)
        }
    }

    /** Starts a strategy run: actions left from the previous run are no longer waited for. */
    @Synchronized
    fun prepare() {
        pendingActions.clear()
    }

    /**
     * Installs or updates each app in the order of its Sort: ApkManager checks the installed
     * version, downloads the package and hands it to the device policy manager.
     */
    fun installApps(actions: List<StrategyManager.AppAction>) {
        actions.sortedBy { it.Sort }.forEach { action ->
            synchronized(this) { pendingActions[action.packageName] = action }
            LogUtils.d(TAG, "installApps ${action.action} ${action.packageName} ${action.versionCodeToInstall}")
            ApkManager.instance.installPackage(false, action.packageName, action.versionCodeToInstall, action.downloadUrl ?: "", action.fileMd5, action.isSystemApp)
        }
    }

    fun uninstall(packageName: String) {
        LogUtils.d(TAG, "uninstall $packageName")
        P4buApplication.iMdmManager.uninstallApk(packageName)
    }

    companion object {
        private const val TAG = "P4buAppStatueChangeMngr"

        private val instance = AppStatueChangeManager()

        @JvmStatic
        fun getInstance(): AppStatueChangeManager = instance
    }
}

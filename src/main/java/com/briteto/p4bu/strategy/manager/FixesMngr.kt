package com.briteto.p4bu.strategy.manager

import com.briteto.p4bu.common.utils.GsonUtils
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper

/**
 * The fixed package lists that hold beside the strategies: apps that must go, apps that must stay
 * (the install white list), system apps kept disabled, and the apps and plugins started by the
 * launcher. Each list is kept as JSON in the settings store; an absent list is empty.
 */
class FixesMngr private constructor() {

    /** Packages never allowed on the device: they are hidden and uninstalled. */
    fun getForceUninstallPackages(): List<String> = readList(KEY_FORCE_UNINSTALL, String::class.java)

    /** Replaces the packages never allowed on the device. */
    @Synchronized
    fun setForceUninstallPackages(packageNames: List<String>) {
        writeList(KEY_FORCE_UNINSTALL, packageNames.distinct())
    }

    /** Packages that are never uninstalled or hidden, whatever the strategy says. */
    fun getProtectedPackages(): List<String> = readList(KEY_PROTECTED, String::class.java)

    /** Adds one package to the install white list ([getProtectedPackages]). */
    @Synchronized
    fun addPackage(packageName: String) {
        val packages = getProtectedPackages().toMutableList()
        if (!packages.contains(packageName)) {
            packages.add(packageName)
            writeList(KEY_PROTECTED, packages)
        }
    }

    @Synchronized
    fun removePackage(packageName: String) {
        val packages = getProtectedPackages().toMutableList()
        if (packages.remove(packageName)) {
            writeList(KEY_PROTECTED, packages)
        }
    }

    /** Replaces the install white list. */
    @Synchronized
    fun setPackages(packageNames: List<String>) {
        writeList(KEY_PROTECTED, packageNames.distinct())
    }

    /** System apps kept disabled until a strategy allows them. */
    var disabledSystemApps: List<String>
        get() = readList(KEY_DISABLED_SYSTEM_APPS, String::class.java)
        set(value) = writeList(KEY_DISABLED_SYSTEM_APPS, value)

    var autoLauncherSiteRuleWifis: List<String>
        get() = readList(KEY_AUTO_LAUNCHER_SITE_RULE_WIFIS, String::class.java)
        set(value) = writeList(KEY_AUTO_LAUNCHER_SITE_RULE_WIFIS, value)

    var plugins: List<StrategyTable.PluginsItem>
        get() = readList(KEY_PLUGINS, StrategyTable.PluginsItem::class.java)
        set(value) = writeList(KEY_PLUGINS, value)

    /** The plugins of the fixes that are switched on. */
    fun getEnabledPlugins(): List<StrategyTable.PluginsItem> = plugins.filter { it.IsEnabled }

    /** Apps the launcher starts by itself, each with the site rules it brings. */
    val autoLauncherApps: List<StrategyTable.ApplicationItem>
        get() = readList(KEY_AUTO_LAUNCHER_APPS, StrategyTable.ApplicationItem::class.java)

    /** Apps counted as preinstalled that always stay enabled. */
    val updateUnknownApps: List<String>
        get() = readList(KEY_UPDATE_UNKNOWN_APPS, String::class.java)

    /**
     * Applies the lists now: installed packages that are never allowed are uninstalled, and the
     * system apps kept disabled are disabled.
     */
    fun executeFixesNow() {
        val mdm = P4buApplication.iMdmManager
        for (packageName in getForceUninstallPackages()) {
            if (ApplicationUtils.isPackageInstalled(packageName)) uninstallPackage(packageName)
        }
        for (packageName in disabledSystemApps) {
            if (mdm.isApplicationEnable(packageName)) mdm.setApplicationEnable(packageName, false)
        }
    }

    /** Uninstalls the package through the device manager; protected packages stay. */
    fun uninstallPackage(packageName: String) {
        if (getProtectedPackages().contains(packageName)) {
            LogUtils.w("P4buFixesMngr", "uninstallPackage $packageName is protected")
            return
        }
        LogUtils.i("P4buFixesMngr", "uninstallPackage $packageName")
        P4buApplication.iMdmManager.uninstallApk(packageName)
    }

    /** What the server hands the device besides the strategies. */
    class FixesResponse {
        /** An app to download and install: its package, download address and version. */
        class AutoInstall {
            var packageName: String = ""
            var downloadUrl: String = ""
            var code: Long = 0
            var codeName: String = ""
        }
    }

    private fun <T> readList(key: String, clazz: Class<T>): List<T> =
        GsonUtils.json2BeanArrayPlus(PrefsHelper.getInstance().getString(key), clazz)

    private fun writeList(key: String, value: List<*>) {
        LogUtils.d("P4buFixesMngr", "$key=$value")
        PrefsHelper.getInstance().putString(key, GsonUtils.jsonCreate(value))
    }

    companion object {
        private const val KEY_FORCE_UNINSTALL = "fixes_force_uninstall_packages"
        private const val KEY_PROTECTED = "fixes_protected_packages"
        private const val KEY_DISABLED_SYSTEM_APPS = "fixes_disabled_system_apps"
        private const val KEY_AUTO_LAUNCHER_SITE_RULE_WIFIS = "fixes_auto_launcher_site_rule_wifis"
        private const val KEY_PLUGINS = "fixes_plugins"
        private const val KEY_AUTO_LAUNCHER_APPS = "fixes_auto_launcher_apps"
        private const val KEY_UPDATE_UNKNOWN_APPS = "fixes_update_unknown_apps"

        private val instance = FixesMngr()

        @JvmStatic
        fun getInstance(): FixesMngr = instance
    }
}

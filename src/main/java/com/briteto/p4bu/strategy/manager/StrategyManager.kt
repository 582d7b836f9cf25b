/*
 * Builds a stored strategy table and a setting-strategy table for each mode, then applies the
 * current mode's strategy to the device. buildStrategies and buildSettingStrategies clone the
 * first path's first table once per mode listed in the index. They fold the same-mode tables from
 * the remaining paths into each clone through the replace and merge helpers, then store the
 * results in P4buApplication.db. executeStrategy reads "current_mode" from PrefsHelper and loads
 * that strategy and the opposite one ("FREE"/"CONTROL"). It sorts every installed package into
 * install, update, enable, disable, uninstall and apply lists, and passes them to the device core
 * together with switches, settings, site rules, plugins, widgets and the install allow-list.
 * Companion fields keep state between calls, and the two execute methods are @Synchronized on the
 * companion object.
 */
package com.briteto.p4bu.strategy.manager

import android.app.admin.DevicePolicyManager
import android.content.pm.PackageInfo
import android.os.Build
import android.text.TextUtils
import androidx.annotation.Keep
import app.systemban.AppBanManager
import appinfo.AppInfoRepository
import appinfo.AppKeepManager
import com.briteto.p4bu.aidl.FdAidlHelper
import com.briteto.p4bu.appsetting.AppSetting
import com.briteto.p4bu.common.utils.GsonUtil
import com.briteto.p4bu.common.utils.GsonUtils
import com.briteto.p4bu.common.utils.StatusReporter
import com.briteto.p4bu.common.utils.SystemUtils
import com.briteto.p4bu.common.utils.TimeUtils
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.core.BrowserConnector
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.MemoryDb
import com.briteto.p4bu.ii.lib.entities.AppViewModel
import com.briteto.p4bu.ii.lib.entities.ApplicationTable
import com.briteto.p4bu.ii.lib.entities.ApplyWebsiteTable
import com.briteto.p4bu.ii.lib.entities.BrowserWebsite
import com.briteto.p4bu.ii.lib.entities.SettingItem
import com.briteto.p4bu.ii.lib.entities.SettingStrategyTable
import com.briteto.p4bu.ii.lib.entities.SettingStrategyTablePath
import com.briteto.p4bu.ii.lib.entities.StrategyItem
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.entities.StrategyTablePath
import com.briteto.p4bu.ii.lib.entities.UserAppTable
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.DeviceOwnerUtils
import com.briteto.p4bu.ii.lib.utils.Event
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PermissionUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.ii.lib.utils.SystemHelper
import com.briteto.p4bu.ii.lib.utils.Util
import com.briteto.p4bu.app.managers.PackageStateManager
import com.briteto.p4bu.log.devicestate.DeviceStateRecorder
import com.briteto.p4bu.log.uselog.DeviceUseLogger
import com.briteto.p4bu.log.uselog.DeviceUseType
import com.briteto.p4bu.setting.activity.SimpleSettingsSubActivity
import com.briteto.p4bu.setting.bean.SettingsBean
import com.google.gson.Gson
import modechange.ModeChangeHandler

/**
 * Has no instance members; all behaviour lives in the companion, so callers use it like a set of
 * static functions.
 */
abstract class StrategyManager {

    @Keep
    class AppAction(
        var action: String,
        var Sort: Int,
        var packageName: String,
        var versionCodeToInstall: Long,
        var downloadUrl: String?,
        var fileMd5: String,
        var isSystemApp: Boolean,
        var actionComplete: Event<AppAction, Throwable>?
    )

    companion object {
        /**
         * 尝试对指定应用进行自动授权
         *
         * @param app 策略中的应用。
         */
        private fun handleStrategyAppAutoAuthorize(app: StrategyTable.ApplicationItem, from: String) {
            // Packages with an empty name are ignored. handleAppAdded and executeStrategy also
            // check for an empty name before calling here.
            val packageName = app.PackageName
            if (packageName.isEmpty()) return

            // The child package "com.yqjc.child" is never auto-authorized, even when
            // isAutoAuthorized is set. Every other package needs that flag to be true.
            if ("com.yqjc.child" != packageName && app.isAutoAuthorized) {
                LogUtils.d("P4buStrategyMngr", "handleStrategyAppAutoAuthorize from=$from packageName=$packageName")
                // 加权限白名单
                P4buApplication.iMdmManager.addAppOpsPermissionWhiteList(mutableListOf(packageName))
                // The package is added to both the app-ops and the runtime whitelists before any
                // grant is made. The grants that follow therefore act on a package the MDM layer
                // already treats as allowed.
                P4buApplication.iMdmManager.addRuntimePermissionWhiteList(mutableListOf(packageName))

                // The "manage external storage" app-op only exists from Android 11 (R) onward, so
                // it is granted only on those releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    PermissionUtils.grantPermission(packageName, "android:manage_external_storage")
                }
                PermissionUtils.grantPermission(packageName, "android:system_alert_window")

                // These are runtime permissions forced to GRANTED through the device-owner policy
                // API, which is separate from the app-op grants above. The storage and phone-state
                // grants happen on every release.
                DeviceOwnerUtils.setPermissionGrantState(packageName, "android.permission.SYSTEM_ALERT_WINDOW", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
                DeviceOwnerUtils.setPermissionGrantState(packageName, "android.permission.READ_EXTERNAL_STORAGE", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
                DeviceOwnerUtils.setPermissionGrantState(packageName, "android.permission.WRITE_EXTERNAL_STORAGE", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
                DeviceOwnerUtils.setPermissionGrantState(packageName, "android.permission.READ_PHONE_STATE", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)

                // Camera and microphone are forced on only below Android 12 (S). On S and later
                // the package keeps whatever grant state it already had.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    DeviceOwnerUtils.setPermissionGrantState(packageName, "android.permission.CAMERA", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
                    DeviceOwnerUtils.setPermissionGrantState(packageName, "android.permission.RECORD_AUDIO", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
                }

                // One specific package also gets the screen-projection app-op. Its overlay app-op
                // is granted a second time here, which has no further effect.
                if ("com.datedu.classroom" == packageName) {
                    PermissionUtils.grantPermission("com.datedu.classroom", "android:project_media")
                    PermissionUtils.grantPermission("com.datedu.classroom", "android:system_alert_window")
                }
            }
        }

        // Replaces the target list with a non-empty source list.
        private fun <T> replaceAppRules(sourceItems: List<T>?, targetItems: MutableList<T>?) {
            // A null or empty source leaves the target unchanged, so a later path cannot clear
            // rules by sending an empty list. The target is cleared and refilled in place, so
            // anything holding that list sees the new contents. The items are the same objects as
            // in the source, not copies.
            if (sourceItems != null && targetItems != null && sourceItems.isNotEmpty()) {
                targetItems.clear()
                targetItems.addAll(sourceItems)
            }
        }

        // Merges applications into the target list; cover-locked targets are left unchanged.
        @Throws(Exception::class)
        private fun mergeApplications(
            sourceItems: List<StrategyTable.ApplicationItem>?,
            targetItems: MutableList<StrategyTable.ApplicationItem>?
        ) {
            // A null source is a no-op. A non-null source with a null target throws, and that
            // exception passes up through mergeStrategyTable and buildStrategies.
            if (sourceItems != null) {
                if (targetItems == null) {
                    throw Exception("targetItems is null")
                }
                for (item in sourceItems) {
                    // Entries are matched by PackageName only, and the first matching target entry
                    // wins.
                    val match = Util.findMatch(targetItems) { it.PackageName == item.PackageName }
                    if (match != null) {
                        // A cover-locked target entry keeps all of its fields, and the matching
                        // source entry is skipped entirely.
                        if (!match.isCoverLock) {
                            val index = targetItems.indexOf(match)
                            // The Gson round trip makes a deep copy, so the stored table never
                            // shares mutable objects with the path table it came from.
                            val copy = Gson().fromJson(Gson().toJson(item), StrategyTable.ApplicationItem::class.java)
                            // The site rules start from the target's existing rules, not the
                            // source's, so rules that only the target has survive. Example: target
                            // rules {A}, source rules {A', B} gives A updated with the Urls and
                            // IsEnabled of A', then B appended, so {A, B}.
                            val siteRules = ArrayList<StrategyTable.SiteRuleItem>()
                            if (match.siteRules != null) {
                                siteRules.addAll(match.siteRules)
                            }
                            mergeSiteRules(item.siteRules, siteRules, StrategyTable.SiteRuleItem::class.java)
                            copy.siteRules = siteRules
                            // The entry is replaced at the same index, so the order of the list
                            // stays stable across merges.
                            targetItems[index] = copy
                        }
                        continue
                    }
                    // A source app with no match is appended as a deep copy at the end of the
                    // list.
                    val copy = Gson().fromJson(Gson().toJson(item), StrategyTable.ApplicationItem::class.java)
                    targetItems.add(copy)
                }
            }
        }

        /**
         * Works like replaceAppRules: a non-empty source replaces the mode ranges wholesale, while
         * an empty or null source keeps the earlier ones.
         */
        private fun <T> replaceModeRanges(sourceItems: List<T>?, targetItems: MutableList<T>?) {
            if (sourceItems != null && targetItems != null && sourceItems.isNotEmpty()) {
                targetItems.clear()
                targetItems.addAll(sourceItems)
            }
        }

        /**
         * Mutates and returns the same table. Paths are applied in list order, so a later path
         * overrides an earlier one on value and IsEnabled.
         */
        private fun mergeSettingStrategyTable(
            tablePaths: List<SettingStrategyTablePath>,
            table: SettingStrategyTable,
            mode: String
        ): SettingStrategyTable {
            for (path in tablePaths) {
                // Only the first table in a path whose mode equals the requested mode is used. A
                // path with no table for that mode adds nothing.
                val pathTable = Util.findMatch(path.tables) { it.mode == mode }
                if (pathTable != null) {
                    mergeSettingItems(pathTable.setting, table.setting, SettingItem::class.java)
                }
            }
            return table
        }

        /**
         * Merges site rules by the IsMatch relation of the items. A matched rule keeps its other
         * fields but takes the source's Urls (the same list reference) and IsEnabled.
         */
        @Throws(Exception::class)
        private fun mergeSiteRules(
            sourceItems: List<StrategyTable.SiteRuleItem>?,
            targetItems: MutableList<StrategyTable.SiteRuleItem>?,
            clazz: Class<StrategyTable.SiteRuleItem>
        ) {
            // A null source is a no-op. A non-null source with a null target throws, and so aborts
            // the whole strategy build.
            if (sourceItems != null) {
                if (targetItems == null) {
                    throw Exception("targetItems is null!")
                }
                for (item in sourceItems) {
                    val match = Util.findMatch(targetItems) { it.IsMatch(item) }
                    if (match != null) {
                        match.Urls = item.Urls
                        match.IsEnabled = item.IsEnabled
                        continue
                    }
                    targetItems.add(Gson().fromJson(Gson().toJson(item), clazz))
                }
            }
        }

        /**
         * Matched keeps take IsEnabled and UsableTimes from the source, and new keeps are appended
         * as Gson copies. Unlike mergeSiteRules, a null target is skipped silently.
         */
        private fun mergeKeeps(
            sourceItems: List<StrategyTable.AppKeepsBean>?,
            targetItems: MutableList<StrategyTable.AppKeepsBean>?,
            clazz: Class<StrategyTable.AppKeepsBean>
        ) {
            if (sourceItems != null && targetItems != null) {
                for (item in sourceItems) {
                    val match = Util.findMatch(targetItems) { it.IsMatch(item) }
                    if (match != null) {
                        match.IsEnabled = item.IsEnabled
                        match.UsableTimes = item.UsableTimes
                        continue
                    }
                    targetItems.add(Gson().fromJson(Gson().toJson(item), clazz))
                }
            }
        }

        /**
         * Matched app-time limits take IsEnabled, CanUseSecond and UsableTimes. Unmatched ones are
         * appended as copies, and a null source or target makes this a no-op.
         */
        private fun mergeAppTimes(
            sourceItems: List<StrategyTable.AppTimesItem>?,
            targetItems: MutableList<StrategyTable.AppTimesItem>?,
            clazz: Class<StrategyTable.AppTimesItem>
        ) {
            if (sourceItems != null && targetItems != null) {
                for (item in sourceItems) {
                    val match = Util.findMatch(targetItems) { it.IsMatch(item) }
                    if (match != null) {
                        match.IsEnabled = item.IsEnabled
                        match.CanUseSecond = item.CanUseSecond
                        match.UsableTimes = item.UsableTimes
                        continue
                    }
                    targetItems.add(Gson().fromJson(Gson().toJson(item), clazz))
                }
            }
        }

        /**
         * The target is non-null here. A match overwrites the usage fields and also PackageNames,
         * tagName and tagId, so a class-time entry can be moved to other packages or tags.
         */
        private fun mergeClassTimes(
            sourceItems: List<StrategyTable.ClassTimesItem>?,
            targetItems: MutableList<StrategyTable.ClassTimesItem>,
            clazz: Class<StrategyTable.ClassTimesItem>
        ) {
            if (sourceItems != null) {
                for (item in sourceItems) {
                    val match = targetItems.firstOrNull { it.IsMatch(item) }
                    if (match != null) {
                        match.IsEnabled = item.IsEnabled
                        match.CanUseSecond = item.CanUseSecond
                        match.UsableTimes = item.UsableTimes
                        match.PackageNames = item.PackageNames
                        match.tagName = item.tagName
                        match.tagId = item.tagId
                    } else {
                        // Copies through GsonUtil rather than Gson. If conversion yields null, the
                        // entry is dropped rather than added.
                        val copy = GsonUtil.jsonToBean(GsonUtil.toJson(item), clazz)
                        if (copy != null) {
                            targetItems.add(copy)
                        }
                    }
                }
            }
        }

        /**
         * A generic merge for StrategyItem subtypes that copies only IsEnabled onto matched
         * entries. It throws when a source exists but the target list is null.
         */
        @Throws(Exception::class)
        private fun <T : StrategyItem> mergeStrategyItems(
            sourceItems: List<T>?,
            targetItems: MutableList<T>?,
            clazz: Class<T>
        ) {
            if (sourceItems != null) {
                if (targetItems == null) {
                    throw Exception("targetItems is null!")
                }
                for (item in sourceItems) {
                    val match = Util.findMatch(targetItems) { it.IsMatch(item) }
                    if (match != null) {
                        match.IsEnabled = item.IsEnabled
                        continue
                    }
                    targetItems.add(Gson().fromJson(Gson().toJson(item), clazz))
                }
            }
        }

        /**
         * For matched plugins only IsEnabled changes, and new plugins are appended as copies. A
         * null target is ignored.
         */
        private fun mergePlugins(
            sourceItems: List<StrategyTable.PluginsItem>?,
            targetItems: MutableList<StrategyTable.PluginsItem>?,
            clazz: Class<StrategyTable.PluginsItem>
        ) {
            if (sourceItems != null && targetItems != null) {
                for (item in sourceItems) {
                    val match = Util.findMatch(targetItems) { it.IsMatch(item) }
                    if (match != null) {
                        match.IsEnabled = item.IsEnabled
                        continue
                    }
                    targetItems.add(Gson().fromJson(Gson().toJson(item), clazz))
                }
            }
        }

        /**
         * Matched settings take both IsEnabled and value, and new settings are appended as copies.
         * Nothing happens unless both lists are present.
         */
        private fun mergeSettingItems(
            sourceItems: List<SettingItem>?,
            targetItems: MutableList<SettingItem>?,
            clazz: Class<SettingItem>
        ) {
            if (sourceItems != null && targetItems != null) {
                for (item in sourceItems) {
                    val match = Util.findMatch(targetItems) { it.IsMatch(item) }
                    if (match != null) {
                        match.IsEnabled = item.IsEnabled
                        match.value = item.value
                        continue
                    }
                    targetItems.add(Gson().fromJson(Gson().toJson(item), clazz))
                }
            }
        }

        // Merges every path's table of the given mode into the base table.
        @Throws(Exception::class)
        private fun mergeStrategyTable(
            tablePaths: List<StrategyTablePath>,
            table: StrategyTable,
            mode: String
        ): StrategyTable {
            // Paths are applied in order, so for each field the last path with data for this mode
            // wins. The replace helpers swap whole lists only when the path's list is non-empty.
            // The merge helpers update entries by match and append new ones. An exception from the
            // switch, site-rule or application merge stops the loop with the table partly merged.
            for (path in tablePaths) {
                val pathTable = Util.findMatch(path.tables) { it.mode == mode }
                if (pathTable != null) {
                    mergeStrategyItems(pathTable.switchs, table.switchs, StrategyTable.SwitchItem::class.java)
                    replaceModeRanges(pathTable.modeRanges, table.modeRanges)
                    replaceTimeRanges(pathTable.timeRanges, table.timeRanges)
                    replaceTimeRangeRules(pathTable.timeRangeRules, table.timeRangeRules)
                    replaceAppRules(pathTable.appRules, table.appRules)
                    mergeSiteRules(pathTable.siteRules, table.siteRules, StrategyTable.SiteRuleItem::class.java)
                    mergeApplications(pathTable.Applications, table.Applications)
                    mergePlugins(pathTable.plugins, table.plugins, StrategyTable.PluginsItem::class.java)
                    mergeWidgets(pathTable.widgets, table.widgets, StrategyTable.WidgetsItem::class.java)
                    mergeAppTimes(pathTable.AppTimes, table.AppTimes, StrategyTable.AppTimesItem::class.java)
                    mergeKeeps(pathTable.keeps, table.keeps, StrategyTable.AppKeepsBean::class.java)
                    mergeClassTimes(pathTable.classTimes, table.classTimes, StrategyTable.ClassTimesItem::class.java)
                }
            }
            return table
        }

        /**
         * Matched widgets take IsEnabled and the ids list reference. New widgets are appended as
         * copies.
         */
        private fun mergeWidgets(
            sourceItems: List<StrategyTable.WidgetsItem>?,
            targetItems: MutableList<StrategyTable.WidgetsItem>?,
            clazz: Class<StrategyTable.WidgetsItem>
        ) {
            if (sourceItems != null && targetItems != null) {
                for (item in sourceItems) {
                    val match = Util.findMatch(targetItems) { it.IsMatch(item) }
                    if (match != null) {
                        match.IsEnabled = item.IsEnabled
                        match.ids = item.ids
                        continue
                    }
                    targetItems.add(Gson().fromJson(Gson().toJson(item), clazz))
                }
            }
        }

        /**
         * A non-empty source replaces all time ranges. A null or empty source keeps the earlier
         * ones.
         */
        private fun <T> replaceTimeRanges(sourceItems: List<T>?, targetItems: MutableList<T>?) {
            if (sourceItems != null && targetItems != null && sourceItems.isNotEmpty()) {
                targetItems.clear()
                targetItems.addAll(sourceItems)
            }
        }

        /**
         * Follows the same rule as replaceTimeRanges: only a non-empty source replaces the list.
         */
        private fun <T> replaceTimeRangeRules(sourceItems: List<T>?, targetItems: MutableList<T>?) {
            if (sourceItems != null && targetItems != null && sourceItems.isNotEmpty()) {
                targetItems.clear()
                targetItems.addAll(sourceItems)
            }
        }

        /**
         * Combines a pool entry (store metadata), a strategy entry (permissions) and the installed
         * PackageInfo into one view model for the front end.
         */
        private fun getAppInfoBean(
            userApps: List<UserAppTable>,
            app: StrategyTable.ApplicationItem,
            applicationTable: ApplicationTable,
            packageInfo: PackageInfo?
        ): AppViewModel {
            // Reads the installed version code by package name. This value drives the update flag
            // below.
            val localVersionCode = ApplicationUtils.instance.getVersionCodePackageName(applicationTable.PackageName)
            val model = AppViewModel()
            model.Channel = applicationTable.channel
            model.Id = applicationTable.Id
            model.PackageName = applicationTable.PackageName
            model.PackageLabel = applicationTable.PackageLabel
            model.VersionName = applicationTable.versionName
            model.VersionCode = applicationTable.versionCode
            model.PackageSize = applicationTable.packageSize
            model.PackageIcon = applicationTable.packageIcon
            model.Star = applicationTable.star
            model.Tags = applicationTable.tags
            model.BaseDownloadQuantity = applicationTable.baseDownloadQuantity
            model.RealDownloadQuantity = applicationTable.realDownloadQuantity
            model.DownloadUrl = applicationTable.downloadUrl
            model.Screenshots = applicationTable.screenshots
            model.UpdateLog = applicationTable.updateLog
            model.Describe = applicationTable.describe
            model.IsAllowUninstall = app.isAllowUninstall
            model.IsIconShow = app.isIconShow
            model.IsShowClearAppUserData = app.isAllowDeleteData
            model.LocalVersionCode = localVersionCode
            // Uses an empty version name when the package is not installed.
            model.LocalVersionName = if (packageInfo == null) "" else packageInfo.versionName
            // Looks for a "my apps" record with the same package. The installed state needs both
            // this record and PackageInfo.
            val userApp = Util.findMatch(userApps) { it.PackageName == app.PackageName }
            val isAllowUse = app.isAllowUse
            model.IsShowDisabled = !isAllowUse
            // When the app is not allowed, only IsShowDisabled is set. The install, update and
            // open flags are left unset here.
            if (isAllowUse) {
                // Example: installed version 5 with pool version 7 and a user record gives
                // IsInstalled true and IsShowUpdate true. With no user record, every action flag
                // is false and only IsShowInstall becomes true.
                if (packageInfo != null && userApp != null) {
                    model.IsInstalled = true
                    model.IsShowUpdate = localVersionCode < applicationTable.versionCode
                    model.IsShowUninstall = app.isAllowUninstall
                    model.IsShowOpen = app.isIconShow
                } else {
                    model.IsInstalled = false
                    model.IsShowUpdate = false
                    model.IsShowUninstall = false
                    model.IsShowOpen = false
                }
                model.IsShowInstall = !model.IsInstalled
                model.IsShowExecuting = false
                model.ExecutingMessage = ""
                model.ExecutingValue = 0.0
            }
            return model
        }

        /**
         * Removes the first path from the caller's list and uses that path's first table as the
         * base. The base is cloned through JSON once per mode in the index, so no two modes share
         * objects. An empty list returns an empty result and stores nothing.
         */
        fun buildSettingStrategies(tablePaths: MutableList<SettingStrategyTablePath>): List<SettingStrategyTable> {
            val index = P4buApplication.db.getIndex()
            val settingStrategies = ArrayList<SettingStrategyTable>()
            if (tablePaths.size > 0) {
                val table = tablePaths[0].tables[0]
                tablePaths.removeAt(0)
                for (mode in index.Modes) {
                    val modeTable = GsonUtils.json2Bean(GsonUtils.jsonCreate(table), SettingStrategyTable::class.java)
                    // Whatever mode the base carried is overwritten with the mode being built.
                    modeTable.mode = mode.Code
                    settingStrategies.add(mergeSettingStrategyTable(tablePaths, modeTable, mode.Code))
                }
                // The full list is stored only after every mode has been built.
                P4buApplication.db.setSettingStrategies(settingStrategies)
            }
            return settingStrategies
        }

        @Throws(Exception::class)
        fun buildStrategies(tablePaths: MutableList<StrategyTablePath>): List<StrategyTable> {
            val index = P4buApplication.db.getIndex()
            val strategies = ArrayList<StrategyTable>()
            if (tablePaths.size > 0) {
                val table = tablePaths[0].tables[0]
                tablePaths.removeAt(0)
                for (mode in index.Modes) {
                    val modeTable = GsonUtils.json2Bean(GsonUtils.jsonCreate(table), StrategyTable::class.java)
                    modeTable.mode = mode.Code
                    strategies.add(mergeStrategyTable(tablePaths, modeTable, mode.Code))
                }
                P4buApplication.db.updateStrategies(strategies)
            }
            return strategies
        }

        /**
         * Reconciles FixesMngr with the current strategy and pushes a per-package site-rule map.
         * Outside restricted mode, allowed strategy apps are taken off the disabled-system and
         * auto-launcher wifi lists, and strategy plugins are taken off the plugin list.
         * Auto-launcher apps then add their own site rules.
         */
        fun updateFixes() {
            val autoLauncherSiteRules = HashMap<String, MutableList<StrategyTable.SiteRuleItem?>?>()

            //tips 从策略的application列表中，获取白名单的包名列表，从系统设置中移除
            val currentMode = PrefsHelper.getInstance().getString("current_mode")
            // A missing mode, database, strategy list or strategy each skips the strategy part.
            // The auto-launcher rules are still collected and pushed afterwards.
            if (currentMode != null) {
                val storageData = P4buApplication.db
                if (storageData != null && storageData.strategies != null) {
                    val strategy = storageData.getStrategy(currentMode)
                    if (strategy != null) {
                        LogUtils.d("P4buStrategyMngr", "updateFixes strategy is not null")
                        if (!ChannelConfig.isRestrictedMode()) {
                            strategy.Applications?.forEach { app ->
                                if (app.isAllow) {
                                    // Each list is copied, edited and assigned back, so its setter
                                    // runs once for each allowed app.
                                    val disabledSystemApps = FixesMngr.getInstance().disabledSystemApps.toMutableList()
                                    disabledSystemApps.remove(app.PackageName)
                                    FixesMngr.getInstance().disabledSystemApps = disabledSystemApps
                                    val autoLauncherSiteRuleWifis = FixesMngr.getInstance().autoLauncherSiteRuleWifis.toMutableList()
                                    autoLauncherSiteRuleWifis.remove(app.PackageName)
                                    FixesMngr.getInstance().autoLauncherSiteRuleWifis = autoLauncherSiteRuleWifis
                                    // The map starts empty, so the removal only matters when the
                                    // same package appears earlier in the Applications list.
                                    if (app.siteRules != null && app.siteRules.size > 0) {
                                        autoLauncherSiteRules[app.PackageName] = app.siteRules
                                    } else {
                                        autoLauncherSiteRules.remove(app.PackageName)
                                    }
                                }
                            }

                            //移除插件
                            strategy.plugins?.forEach { pluginItem: StrategyTable.PluginsItem ->
                                val oldItem = Util.findMatch(FixesMngr.getInstance().plugins) { p ->
                                    p.IsMatch(pluginItem)
                                }
                                // Removes the FixesMngr plugin that matches this strategy plugin.
                                // When nothing matches, the list is assigned back without that
                                // removal.
                                val plugins = ArrayList(FixesMngr.getInstance().plugins)
                                plugins.remove(oldItem)
                                FixesMngr.getInstance().plugins = plugins
                            }
                        }
                    } else {
                        LogUtils.d("P4buStrategyMngr", "updateFixes strategy is null")
                    }
                } else {
                    LogUtils.d("P4buStrategyMngr", "updateFixes strategy is null")
                }
            } else {
                LogUtils.d("P4buStrategyMngr", "updateFixes strategy is null")
            }

            // This runs after the strategy rules, so auto-launcher rules win for the same package.
            // An empty auto-launcher rule list leaves the strategy's entry in place.
            FixesMngr.getInstance().autoLauncherApps.forEach { app ->
                if (app.SiteRules.isNotEmpty()) {
                    autoLauncherSiteRules[app.PackageName] = app.SiteRules
                }
            }

            P4buApplication.device.siteRulesManager.setAppSiteRule(autoLauncherSiteRules)
        }

        /**
         * Not synchronized, unlike executeStrategy, which also clears and refills this set.
         */
        fun clearFreeModePackages() {
            freeModePackages.clear()
        }

        @Synchronized
        fun doExecuteSettingStrategy(reason: String) {
            // During a time lock, the full strategy runs with fromStrategy = true instead, so it
            // takes the mode-changed path. The settings-only work below is skipped.
            if (TimeLockManager.getInstance().isDuringTimeLock) {
                executeStrategy(reason, true)
                return
            }
            val currentMode = PrefsHelper.getInstance().getString("current_mode")
            LogUtils.d("P4buStrategyMngr", "doExecuteSettingStrategy currentMode=$currentMode")
            DeviceUseLogger.log(
                DeviceUseType.DoExecuteSettingStrategy,
                currentMode,
                "currentMode = $currentMode"
            )

            // When no setting strategy exists for the mode, null is passed on to updateSettings.
            val settingStrategy =
                P4buApplication.db.getSettingStrategy(currentMode)

            P4buApplication.device.appSetting.updateSettings(settingStrategy?.setting)
            P4buApplication.device.appSetting.execute()

            DeviceStateRecorder.record()
        }

        @Synchronized
        fun executeStrategy(reason: String, fromStrategy: Boolean = false) {
            // The run counts as a mode change when the caller says so or a time lock is active.
            // That triggers the time-warning reset and the mode-change hooks near the end.
            val modeChanged = fromStrategy || TimeLockManager.getInstance().isDuringTimeLock
            val currentMode = PrefsHelper.getInstance().getString("current_mode")
            LogUtils.d("P4buStrategyMngr", "fromStrategy doExecuteSettingStrategy currentMode=$currentMode")
            // When no user is logged in, nothing is applied at all.
            if (SystemUtils.isNoLogin) {
                LogUtils.i("P4buStrategyMngr", "doExecuteStrategy noLogin = ${DeviceUserManager.getInstance().mDevUserInfo.userName},CardNo = ${DeviceUserManager.getInstance().mDevUserInfo.cardNo}")
                return
            }

            LogUtils.d(
                "P4buStrategyMngr",
                "doExecuteStrategy currentMode=" + currentMode
                        + ",modeChanged=" + modeChanged
                        + ",reason=" + reason
                        + ",forceSwitchLauncher=" + P4buApplication.forceSwitchLauncher
            )

            val strategy: StrategyTable? = P4buApplication.db.getStrategy(currentMode)

            // With no strategy for the current mode, the method returns before switches, settings
            // or apps are touched.
            if (strategy == null) {
                LogUtils.d("P4buStrategyMngr", "doExecuteStrategy strategy  == null ,currentMode = $currentMode,reason=  $reason ")
                return
            }

            // Switches and settings are applied before the other-mode check, so they take effect
            // even when the later app handling returns early.
            P4buApplication.device.switchManager.setSwitches(strategy.switchs)
            DeviceUseLogger.log(
                DeviceUseType.DoExecuteSettingStrategy,
                currentMode,
                "fromStrategy currentMode = $currentMode"
            )

            val settingStrategy =
                P4buApplication.db.getSettingStrategy(currentMode)

            P4buApplication.device.appSetting.updateSettings(settingStrategy?.setting)
            P4buApplication.device.appSetting.execute()

            if (modeChanged) {
                TimeWarnManager.getInstance().clearTimeWarn()
            }

            DeviceUseLogger.log(
                DeviceUseType.DoExecuteStrategy,
                currentMode,
                "modeChanged = $modeChanged,reason = $reason"
            )

            // The flag is reset here, before its read in the non-mode-change branch near the end
            // of this method.
            P4buApplication.forceSwitchLauncher = false
            // Only two modes exist for this comparison: "FREE" pairs with "CONTROL", and any other
            // value pairs with "FREE". Example: currentMode "CONTROL" gives otherMode "FREE".
            val otherMode = if (currentMode == "FREE") "CONTROL" else "FREE"

            // The browser push is skipped when reason is "Offline", and happens only if the
            // strategy lists the browser package. One shared BrowserWebsite object is created once
            // and has its fields overwritten on each run.
            if ("Offline" != reason) {
                strategy.Applications.firstOrNull { it.PackageName == "com.briteto.browser" }?.let {
                    if (browserWebsite == null) {
                        browserWebsite = BrowserWebsite()
                    }
                    browserWebsite!!.channel = ChannelConfig.getChannelOrGeneral()
                    browserWebsite!!.mode = currentMode
                    browserWebsite!!.token = P4buApplication.db.getIndex().UserToken
                    browserWebsite!!.siteRuleList = it.siteRules
                    browserWebsite!!.templateList = it.templateList
                    browserWebsite!!.applyWebsiteTableList = GsonUtil.jsonToList(
                        AppDb.applyWebsiteDao().query(DeviceUserManager.getInstance().mDevUserInfo.UserId),
                        ApplyWebsiteTable::class.java
                    )
                    BrowserConnector.sendBrowserUrl(browserWebsite)
                }
            }

            val otherStrategy = P4buApplication.db.getStrategy(otherMode)

            // Returning here leaves switches, settings and the browser push applied. App actions,
            // site rules, plugins and the install allow-list are not updated.
            if (otherStrategy == null) {
                LogUtils.d("P4buStrategyMngr", "doExecuteStrategy otherStrategy  == null ,otherMode = $otherMode,reason=  $reason ")
                return
            }

            // This is the application pool. Strategy items carry only an id, and their store
            // metadata (version, URL, checksum, tags) comes from this pool.
            val storeApplications = P4buApplication.db.applications
            LogUtils.d("P4buStrategyMngr", "应用池storeApplications.size =" + storeApplications.size)

            // These are the "my apps" records for each mode. Only their package names are
            // collected into the two lists that follow.
            val currentUsers = P4buApplication.db.getUserAppTables(currentMode)
            val otherUsers = P4buApplication.db.getUserAppTables(otherMode)

            val mCurrentUserApp: MutableList<String> = ArrayList()
            currentUsers.forEach { app ->
                mCurrentUserApp.add(app.PackageName)
            }
            LogUtils.d(
                "P4buStrategyMngr",
                "我的应用mCurrentUserApp =" + GsonUtils.jsonCreate(mCurrentUserApp)
            )

            val mOtherUserApp: MutableList<String> = ArrayList()
            otherUsers.forEach { app ->
                mOtherUserApp.add(app.PackageName)
            }
            LogUtils.d("P4buStrategyMngr", "我的应用mOtherUserApp =" + GsonUtils.jsonCreate(mOtherUserApp))

            val mCurrentStrategApps: MutableList<StrategyTable.ApplicationItem> =
                ArrayList<StrategyTable.ApplicationItem>()
            val innerCurrentApps: MutableList<StrategyTable.ApplicationItem> =
                ArrayList<StrategyTable.ApplicationItem>()
            // Each strategy item loaded from the database gets its pool entry attached, or a fresh
            // ApplicationTable when the id is not in the pool. This mutates the loaded objects.
            strategy.Applications.forEach { app ->
                storeApplications.firstOrNull { it.Id == app.id }
                    ?.let {
                        app.setAppPoolTable(it)
                    } ?: run {
                    app.setAppPoolTable(ApplicationTable())
                }
                mCurrentStrategApps.add(app)
            }

            // Only items whose attached pool entry has a non-empty Id and that are allowed take
            // part in the classification. innerCurrentApps is this working set.
            mCurrentStrategApps.forEach { app ->
                if (app.appPoolTable.Id.isNotEmpty() && app.isAllow) {
                    innerCurrentApps.add(app)
                }
            }

            val mOtherStrategApps: MutableList<StrategyTable.ApplicationItem> =
                ArrayList<StrategyTable.ApplicationItem>()
            val innerOtherApps: MutableList<StrategyTable.ApplicationItem> =
                ArrayList<StrategyTable.ApplicationItem>()
            // The other mode's apps go through the same pool lookup and filter. They are used only
            // to decide disable versus apply or uninstall, and to match user records.
            otherStrategy.Applications.forEach { app ->
                storeApplications.firstOrNull { it.Id == app.id }
                    ?.let {
                        app.setAppPoolTable(it)
                    } ?: run {
                    app.setAppPoolTable(ApplicationTable())
                }

                mOtherStrategApps.add(app)
            }

            mOtherStrategApps.forEach { app ->
                if (app.appPoolTable.Id.isNotEmpty() && app.isAllow) {
                    innerOtherApps.add(app)
                }
            }

            val currentStrategyPackages: MutableList<String?> = ArrayList<String?>()
            innerCurrentApps.forEach { app ->
                currentStrategyPackages.add(app.PackageName)
            }
            LogUtils.d(
                "P4buStrategyMngr",
                "当前策略应用mCurrentStrategApp =" + GsonUtils.jsonCreate(currentStrategyPackages)
            )

            val otherStrategyPackages: MutableList<String?> = ArrayList<String?>()
            innerOtherApps.forEach { app ->
                otherStrategyPackages.add(app.PackageName)
            }
            LogUtils.d(
                "P4buStrategyMngr",
                "另一策略应用mOtherStrategApp =" + GsonUtils.jsonCreate(otherStrategyPackages)
            )

            // 默认允许使用白名单应用
            val defaultAllowPackage = ApplicationUtils.instance.getDefaultAllowPackageList()
            LogUtils.i(
                "P4buStrategyMngr",
                "默认允许使用列表为 defaultAllowPackage mAllowSystemPackages = $defaultAllowPackage"
            )

            // userApps starts as the current mode's user records whose package is installed, as
            // reported by getAllPackageNameList. It is then edited by the loops below and finally
            // stored.
            val userApps: MutableList<UserAppTable> = ArrayList<UserAppTable>()
            val currentApps = ApplicationUtils.instance.getAllPackageNameList().toMutableList()
            currentUsers.forEach { userApp ->
                if (currentApps.contains(userApp.PackageName))
                    userApps.add(userApp)
            }

            val userAppPackages: MutableList<String?> = ArrayList<String?>()
            userApps.forEach { app ->
                userAppPackages.add(app.PackageName)
            }
            LogUtils.d("P4buStrategyMngr", "我的应用userApps =" + GsonUtils.jsonCreate(userAppPackages))

            val appViewModels = HashMap<String, AppViewModel>()

            // 把所有系统应用都加到preInstalledApps中
            val preInstalledApps = ApplicationUtils.instance.getSystemPackageNameList().toMutableList()
            val defaultLauncher = P4buApplication.context.packageName
            preInstalledApps.add(defaultLauncher)

            // 把预配置的三方插件添加到preInstalledApps中
            val pluginApp = StatusReporter.get().constNeedDisabledPluginApp
            val reservedApp = StatusReporter.get().constNeedDisabledReservedApp
            val thirdPartyPlugin = StatusReporter.get().thirdPartyPlugin
            if (pluginApp.isNotEmpty() && !preInstalledApps.contains(pluginApp)) {
                preInstalledApps.add(pluginApp)
            }
            if (reservedApp.isNotEmpty() && !preInstalledApps.contains(reservedApp)) {
                preInstalledApps.add(reservedApp)
            }
            if (thirdPartyPlugin.isNotEmpty() && !preInstalledApps.contains(thirdPartyPlugin)) {
                if ("com.briteto.fdcardnologin" != thirdPartyPlugin) {
                    preInstalledApps.add(thirdPartyPlugin)
                }
            }

            // 移除所有我的应用
            preInstalledApps.removeAll(MemoryDb.getUserAppPoolPackageNames())
            preInstalledApps.removeAll(FixesMngr.getInstance().disabledSystemApps)
            preInstalledApps.removeAll(FixesMngr.getInstance().updateUnknownApps)
            preInstalledApps.addAll(FixesMngr.getInstance().updateUnknownApps)

            preInstalledApps.removeAll(defaultAllowPackage)
            preInstalledApps.addAll(defaultAllowPackage)
            preInstalledApps.removeAll(innerCurrentApps.map { it.PackageName })

            LogUtils.v("P4buStrategyMngr", "---preInstalledApps" + GsonUtils.jsonCreate(preInstalledApps))

            // Clears the shared list exposed by getStrategyListValue. Nothing in this method adds
            // to it again.
            getStrategyListValue().clear()

            val toInstalls = ArrayList<AppAction>()
            val toUpdates = ArrayList<AppAction>()
            val toDisableApps = ArrayList<String>()
            val toUninstalls = ArrayList<String>()
            val toApplyApp = ArrayList<String>()
            // Packages waiting for approval are never queued for apply or enable. The list itself
            // is passed through to processAppActions.
            val waitApprovalApps: MutableList<String> =
                AppInfoRepository.getInstance().getWaitApprovalList().map { it.getPkgName() }
                    .toMutableList()

            LogUtils.v(
                "P4buStrategyMngr", "processAppActions() waitApprovalApps 待审核列表： " +
                        GsonUtils.jsonCreate(waitApprovalApps)
            )

            // Unknown-update apps start on the enable list whatever the branch taken below.
            val toEnableApps: MutableList<String> = ArrayList<String>()
            toEnableApps.addAll(FixesMngr.getInstance().updateUnknownApps)

            LogUtils.v(
                "P4buStrategyMngr",
                "processAppActions() toEnableApps 待启用列表： " + GsonUtils.jsonCreate(toEnableApps)
            )

            // Each installed package falls into one of three branches. If it is not pre-installed
            // and not in the current strategy, it is disabled, applied for or uninstalled. If it
            // is not pre-installed but is in the current strategy, it is enabled, updated or
            // installed. If it is pre-installed, it is disabled when on the system disable list,
            // otherwise enabled or applied for depending on channel.
            for (currentApp in currentApps) {
                if (!preInstalledApps.contains(currentApp)) {
                    val foundStrategyApp =
                        innerCurrentApps.firstOrNull {
                            it.PackageName == currentApp
                        }
                    // The package is not in the current strategy, so its user record is dropped.
                    // If it is in the other mode's strategy, it is only disabled, so it can come
                    // back when the mode switches.
                    if (foundStrategyApp == null) {
                        LogUtils.v("P4buStrategyMngr", "not find $currentApp in mCurrentStrategApp userApps removeAll")
                        userApps.removeAll { it.PackageName == currentApp }
                        if (innerOtherApps.isNotEmpty() && innerOtherApps.any { it.PackageName == currentApp }) {
                            if (logAppChanges) {
                                LogUtils.v("P4buStrategyMngr", "find $currentApp in mOtherStrategApp")
                            }
                            if (!toDisableApps.contains(currentApp)) {
                                toDisableApps.add(currentApp)
                                LogUtils.d(
                                    "P4buStrategyMngr",
                                    "processAppActions()  toDisableApps  add $currentApp 禁用不在当前应用商店在另一模式应用商店的三方应用"
                                )
                            }
                        } else {
                            if (logAppChanges) {
                                LogUtils.v("P4buStrategyMngr", "not find $currentApp in mOtherStrategApp")
                            }

                            // In the general channel, an unlisted app becomes an apply request
                            // unless it is already waiting for approval. In other channels it is
                            // uninstalled when the b_unstal setting is on, and disabled otherwise.
                            if (ChannelConfig.isGeneralChannel) {
                                if (!waitApprovalApps.contains(currentApp)) {
                                    if (!toApplyApp.contains(currentApp)) {
                                        toApplyApp.add(currentApp)
                                        LogUtils.d(
                                            "P4buStrategyMngr",
                                            "processAppActions()  toApplyApp  add $currentApp C端申请不在应用商店的三方应用"
                                        )
                                    }
                                }
                            } else {
                                if (AppSetting.b_unstal.getValue()) {
                                    if (!toUninstalls.contains(currentApp)) {
                                        toUninstalls.add(currentApp)
                                        LogUtils.d(
                                            "P4buStrategyMngr",
                                            "processAppActions()  toUninstalls  add $currentApp B端卸载不在两个模式下应用商店的三方应用"
                                        )
                                    }
                                } else if (!toDisableApps.contains(currentApp)) {
                                    toDisableApps.add(currentApp)
                                    LogUtils.d(
                                        "P4buStrategyMngr",
                                        "processAppActions()  toDisableApps  add $currentApp B端禁用不在两个模式下应用商店的三方应用"
                                    )
                                }
                            }
                        }
                    } else {
                        // An app in the strategy with a user record is re-enabled if
                        // PackageStateManager lists it as disabled and it is not waiting for
                        // approval. Example: a newer pool version with isAutoUpdate queues an
                        // Update action.
                        if (userApps.any { it.PackageName == currentApp }) {
                            if (!waitApprovalApps.contains(currentApp) && !toEnableApps.contains(currentApp)
                                && PackageStateManager.getInstance().getDisabledPackages().contains(currentApp)
                            ) {
                                toEnableApps.add(currentApp)
                                LogUtils.d(
                                    "P4buStrategyMngr",
                                    "processAppActions()  toEnableApps  add $currentApp 启用在应用商店的，已安装的，我的应用中有的应用"
                                )
                            }

                            val newVersion = foundStrategyApp.appPoolTable.versionCode
                            val currentVersion = SystemHelper.getPackageVersionCode(currentApp)
                            if (foundStrategyApp.isAutoUpdate && currentVersion < newVersion) {
                                val appAction = AppAction(
                                    "Update",
                                    foundStrategyApp.sort,
                                    foundStrategyApp.PackageName,
                                    foundStrategyApp.appPoolTable.versionCode,
                                    foundStrategyApp.appPoolTable.downloadUrl,
                                    foundStrategyApp.appPoolTable.fileMd5 ?: "",
                                    foundStrategyApp.isSystemApp,
                                    null
                                )
                                toUpdates.add(appAction)
                                LogUtils.d("P4buStrategyMngr", "processAppActions()  toUpdates  add $currentApp 更新自动更新的应用")
                            }
                        } else {
                            if (logAppChanges) {
                                LogUtils.v("P4buStrategyMngr", "not find $currentApp in userApps")
                            }
                            // The app is installed and in the strategy but has no user record in
                            // this mode, so an Install action is queued for it.
                            val appAction = AppAction(
                                "Install", foundStrategyApp.sort,
                                currentApp,
                                foundStrategyApp.appPoolTable.versionCode,
                                foundStrategyApp.appPoolTable.downloadUrl, foundStrategyApp.appPoolTable.fileMd5 ?: "",
                                foundStrategyApp.isSystemApp,
                                null
                            )

                            toInstalls.add(appAction)
                            LogUtils.d(
                                "P4buStrategyMngr", "processAppActions()  toInstalls  add $currentApp 安装在应用商店已安装的不在我的应用中的应用"
                            )
                        }
                    }
                } else {
                    LogUtils.v("P4buStrategyMngr", "find $currentApp in preInstalledApps")

                    // A pre-installed package on the system disable list loses its user record and
                    // is disabled, whatever the channel.
                    if (PackageStateManager.getInstance().getDisableSystemPackages().contains(currentApp)) {
                        if (logAppChanges) {
                            LogUtils.v("P4buStrategyMngr", "find $currentApp in getDisableSystemPackages")
                        }
                        userApps.removeAll { it.PackageName == currentApp }

                        if (!toDisableApps.contains(currentApp)) {
                            toDisableApps.add(currentApp)
                            LogUtils.v("P4buStrategyMngr", "processAppActions() toDisableApps add $currentApp 预处理应用 在系统禁用应用列表")
                        }
                    } else {
                        if (ChannelConfig.isGeneralChannel) {
                            //C端
                            if (defaultAllowPackage.contains(currentApp)) {
                                if (!innerCurrentApps.any { it.PackageName == currentApp } && !innerOtherApps.any { it.PackageName == currentApp }
                                    && !waitApprovalApps.contains(currentApp) && "com.yqjc.child" != currentApp
                                ) {
                                    if (!toApplyApp.contains(currentApp)) {
                                        toApplyApp.add(currentApp)
                                        LogUtils.d(
                                            "P4buStrategyMngr",
                                            "processAppActions()  toApplyApp  add $currentApp C端预处理应用申请"
                                        )
                                    }
                                } else if (!waitApprovalApps.contains(currentApp) && PackageStateManager.getInstance().getDisabledPackages().contains(currentApp)) {
                                    if (!toEnableApps.contains(currentApp)) {
                                        toEnableApps.add(currentApp)
                                        LogUtils.d(
                                            "P4buStrategyMngr",
                                            "processAppActions()  toEnableApps  add $currentApp C端预处理defaultAllow应用被禁用后启用"
                                        )
                                    }
                                }
                            } else {
                                //C端
                                if (!innerCurrentApps.any { it.PackageName == currentApp } &&
                                    !innerOtherApps.any { it.PackageName == currentApp } &&
                                    !waitApprovalApps.contains(currentApp)
                                ) {
                                    if (!toApplyApp.contains(currentApp)) {
                                        toApplyApp.add(currentApp)
                                        LogUtils.d(
                                            "P4buStrategyMngr",
                                            "processAppActions()  toApplyApp  add $currentApp C端预处理应用申请"
                                        )
                                    }
                                } else if (!waitApprovalApps.contains(currentApp) && PackageStateManager.getInstance().getDisabledPackages().contains(currentApp)) {
                                    if (!toEnableApps.contains(currentApp)) {
                                        toEnableApps.add(currentApp)
                                        LogUtils.d(
                                            "P4buStrategyMngr",
                                            "processAppActions()  toEnableApps  add $currentApp C端预处理待审核应用被禁用后启用"
                                        )
                                    }
                                }
                            }
                        } else {
                            //B端
                            if (!waitApprovalApps.contains(currentApp) && PackageStateManager.getInstance().getDisabledPackages().contains(currentApp)) {
                                if (!toEnableApps.contains(currentApp)) {
                                    toEnableApps.add(currentApp)
                                    LogUtils.d(
                                        "P4buStrategyMngr",
                                        "processAppActions()  toEnableApps  add $currentApp B端预处理应用被禁用后启用"
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // This pass covers auto-install and auto-update strategy apps missing from
            // currentApps. A user record is added for them first, whether or not an action
            // follows.
            for (currentApp in innerCurrentApps) {
                if (currentApp.isAutoInstall || currentApp.isAutoUpdate) {
                    if (!currentApps.any { it == currentApp.PackageName }) {
                        if (logAppChanges) {
                            LogUtils.v(
                                "P4buStrategyMngr",
                                "find " + currentApp.PackageName + " IsAutoInstall IsAutoUpdate in mCurrentStrategApp and not in currentApps"
                            )
                        }
                        // 添加用户应用安装表
                        val userApp = UserAppTable(
                            P4buApplication.db.getIndex().UserId,
                            currentMode,
                            currentApp.id,
                            currentApp.PackageName,
                            currentApp.appPoolTable.versionCode,
                            TimeUtils.formatDateTime(System.currentTimeMillis())
                        )
                        if (!userApps.any { it.PackageName == currentApp.PackageName }) userApps.add(
                            userApp
                        )
                        // Actions need a download URL. An uninstalled non-system auto-install app
                        // gets Install, and an installed auto-update app with a lower version gets
                        // Update. A system app only logs the skip.
                        if (!TextUtils.isEmpty(currentApp.appPoolTable.downloadUrl)) {
                            val appInfo =
                                SystemHelper.getPackageInfo(
                                    P4buApplication.context,
                                    currentApp.PackageName
                                )
                            val versionCode = SystemHelper.getPackageVersionCode(currentApp.PackageName)
                            if (appInfo == null && currentApp.isAutoInstall && !currentApp.isSystemApp) {
                                val appAction = AppAction(
                                    "Install", currentApp.sort,
                                    currentApp.PackageName,
                                    currentApp.appPoolTable.versionCode,
                                    currentApp.appPoolTable.downloadUrl,
                                    currentApp.appPoolTable.fileMd5 ?: "",
                                    currentApp.isSystemApp,
                                    null
                                )

                                toInstalls.add(appAction)
                                LogUtils.d(
                                    "P4buStrategyMngr", "processAppActions()  toInstalls  add " + currentApp.PackageName +
                                            " 安装自动安装的应用 且加到userapp中 IsAutoInstall"
                                )
                            } else if (appInfo != null && currentApp.isAutoUpdate &&
                                versionCode < currentApp.appPoolTable.versionCode
                            ) {
                                val appAction = AppAction(
                                    "Update",
                                    currentApp.sort,
                                    currentApp.PackageName,
                                    currentApp.appPoolTable.versionCode,
                                    currentApp.appPoolTable.downloadUrl,
                                    currentApp.appPoolTable.fileMd5 ?: "",
                                    currentApp.isSystemApp,
                                    null
                                )
                                toUpdates.add(appAction)
                                LogUtils.d(
                                    "P4buStrategyMngr", "processAppActions()  toUpdates  add " + currentApp.PackageName +
                                            " 更新自动更新的应用 currentApps因没有图标不存在 在但是策略有的 IsAutoUpdate"
                                )
                            } else if (currentApp.isSystemApp) {
                                LogUtils.d(
                                    "P4buStrategyMngr", "processAppActions()  strategyApp IsSystemApp 跳过安装"
                                )
                            }
                        }
                    }
                }
            }

            // Each user record takes its ApplicationId and VersionCode from the matching
            // current-strategy app, or else from the other-mode app. Records with no match keep
            // their values.
            for (userApp in userApps) {
                var matchApp =
                    innerCurrentApps.firstOrNull { it.PackageName == userApp.PackageName }
                if (matchApp == null) {
                    matchApp =
                        innerOtherApps.firstOrNull { it.PackageName == userApp.PackageName }
                }

                if (matchApp != null) {
                    userApp.ApplicationId = matchApp.id
                    //更新到了策略指定的版本
                    userApp.VersionCode = matchApp.appPoolTable.versionCode

                    val versionCode =
                        ApplicationUtils.instance.getVersionCodePackageName(matchApp.PackageName)
                    //实际安装的版本高于策略指定版本
                    if (versionCode > userApp.VersionCode) {
                        userApp.VersionCode = versionCode
                    }
                }
            }

            LogUtils.d("P4buStrategyMngr", "processAppActions() userApps  = ${GsonUtils.jsonCreate(userApps.map { it.PackageName })}")

            val siteRules: HashMap<String?, MutableList<StrategyTable.SiteRuleItem?>?> =
                HashMap<String?, MutableList<StrategyTable.SiteRuleItem?>?>()

            // Rebuilt on every run and filled only in FREE mode, so after a CONTROL run the set is
            // empty.
            freeModePackages.clear()

            for (app in innerCurrentApps) {
                // View models are built only for apps shown on the front end and are keyed by
                // package. A duplicate package overwrites the earlier model.
                if (app.isFrontShow) {
                    val appInfo = SystemHelper.getPackageInfo(
                        P4buApplication.context, app.PackageName
                    )
                    val appViewModel = getAppInfoBean(
                        userApps, app, app.appPoolTable,
                        appInfo
                    )
                    appViewModels[app.PackageName] = appViewModel
                }

                // An empty rule list removes the key, so a duplicate entry with no rules cancels
                // one that had rules.
                if (app.siteRules.isNotEmpty()) {
                    siteRules[app.PackageName] = app.siteRules
                } else {
                    siteRules.remove(app.PackageName)
                }

                // Outside restricted mode, every allowed current-strategy app is taken off the
                // auto-launcher wifi list, with one copy-and-assign per app.
                if (!ChannelConfig.isRestrictedMode()) {
                    val siteRuleWifis = ArrayList(FixesMngr.getInstance().autoLauncherSiteRuleWifis)
                    siteRuleWifis.remove(app.PackageName)
                    FixesMngr.getInstance().autoLauncherSiteRuleWifis = siteRuleWifis
                }

                if (currentMode == "FREE") {
                    freeModePackages.add(app.PackageName)
                }
            }

            // Applied after the strategy rules, so auto-launcher rules win for the same package.
            FixesMngr.getInstance().autoLauncherApps.forEach { app ->
                if (app.SiteRules.isNotEmpty()) {
                    siteRules[app.PackageName] = app.SiteRules
                }
            }

            // Same removal as in updateFixes: each strategy plugin's matching FixesMngr entry is
            // dropped, reassigning the list once for each plugin.
            for (plugin in strategy.plugins) {
                val oldItem = Util.findMatch(FixesMngr.getInstance().plugins) { p ->
                    p.IsMatch(plugin)
                }
                //tips 移除插件
                val plugins = ArrayList(FixesMngr.getInstance().plugins)
                plugins.remove(oldItem)
                FixesMngr.getInstance().plugins = plugins
            }

            // Apps tagged "申请应用" in the pool may be uninstalled; other strategy apps may not.
            userApps.forEach { appUser ->
                val matchApp = innerCurrentApps.firstOrNull { it.PackageName == appUser.PackageName }
                // Uninstall blocking is turned off for user apps outside the current strategy, and
                // for pool entries whose tags equal "申请应用".
                if (matchApp != null) {
                    P4buApplication.iMdmManager.setApplicationUninstallBlocked(
                        appUser.PackageName,
                        "申请应用" != matchApp.appPoolTable.tags
                    )
                } else {
                    P4buApplication.iMdmManager.setApplicationUninstallBlocked(appUser.PackageName, false)
                }
            }

            // Keeps, the stored user table, the repository and the ban manager all receive the
            // same final userApps list.
            AppKeepManager.getInstance().updateKeeps(strategy.keeps)
            P4buApplication.db.updateCurrentUserTable(userApps)
            AppInfoRepository.getInstance().updateUserApps(userApps)
            AppBanManager.updateUserApps(userApps)

            // All collected lists and view models are handed to the device core in one call.
            // Duplicates were kept out of most lists by the contains checks above.
            P4buApplication.device.core.processAppActions(
                toInstalls,
                toUpdates,
                toEnableApps,
                toUninstalls,
                toDisableApps,
                waitApprovalApps,
                toApplyApp,
                appViewModels
            )
            // The time-lock schedule is rebuilt from this mode's rules and ranges on every run.
            TimeLockManager.getInstance().executeSchedule(strategy.timeRangeRules, strategy.timeRanges)
            // Only enabled plugins are passed on, as package names.
            P4buApplication.device.pluginsManager.updatePluginList(strategy.plugins.filter { it.IsEnabled }.map { it.Package })
            P4buApplication.device.widgetManager.setWidgets(strategy.widgets)

            // Global site rules come straight from the strategy. Per-app rules use the map built
            // above.
            P4buApplication.device.siteRulesManager.setGlobalSiteRules(strategy.siteRules)

            P4buApplication.device.siteRulesManager.setAppSiteRule(siteRules)

            //限制安装
            if ("CONTROL" == currentMode) {
                P4buApplication.iMdmManager.clearAllowInstallList()
                if (!AppSetting.f_clear.getValue() && !ChannelConfig.isRestrictedMode()) {
                    val allowInstallList = ArrayList<String?>()
                    allowInstallList.add("com.yqjc.child")
                    innerCurrentApps.forEach { app ->
                        if (app.isSelfUpgrade && app.PackageName.isNotEmpty()) {
                            allowInstallList.add(app.PackageName)
                        }
                    }
                    LogUtils.d("P4buStrategyMngr", "setAllowInstallList allowInstallList = $allowInstallList")
                    P4buApplication.iMdmManager.setAllowInstallList(allowInstallList)
                }

                // Auto-authorization runs only in CONTROL mode, for every allowed current-strategy
                // app with a package name.
                innerCurrentApps.forEach { app ->
                    if (app.PackageName.isNotEmpty()) {
                        handleStrategyAppAutoAuthorize(app, "strategy")
                    }
                }
            } else {
                P4buApplication.iMdmManager.clearAllowInstallList()
            }

            // On a mode change the change hooks run, bans are refreshed when the channel asks for
            // it, the default launcher is reset with an empty name, and the AIDL side is told the
            // new mode. currentMode must be non-null here.
            if (modeChanged) {
                ModeChangeHandler.onModeChanged()
                P4buApplication.iMdmManager.strategyModelChange()
                if (ChannelConfig.isBanOnModeChange && !ChannelConfig.isBanExempt()) {
                    AppBanManager.refresh(true)
                }
                P4buApplication.iMdmManager.setDefaultLauncher("")
                FdAidlHelper.controlModelChange(currentMode!!)
            } else {
                // Without a mode change, the launcher is reset only when forceSwitchLauncher is
                // set.
                if (P4buApplication.forceSwitchLauncher) {
                    P4buApplication.iMdmManager.setDefaultLauncher("")
                }
            }

            DeviceStateRecorder.record()

            // 如果未绑定家长，跳转到绑定界面
            if (ChannelConfig.isGeneralChannel && AppSetting.isGuardianOpen() && !DeviceUserManager.getInstance().mDevUserInfo.isGuardBind) {
                SimpleSettingsSubActivity.launch(P4buApplication.context, SettingsBean.parentbind)
            }
        }

        /**
         * Returns the live shared list, not a copy. executeStrategy clears it on each run.
         */
        fun getStrategyListValue(): MutableList<Any?> {
            return strategyList
        }

        /**
         * Called when a package is added. If the current strategy lists that package as allowed,
         * its auto-authorization grants are applied right away, without waiting for the next
         * strategy run.
         */
        fun handleAppAdded(packageName: String) {
            if (packageName.isEmpty()) return
            val currentMode = PrefsHelper.getInstance().getString("current_mode")

            val strategyApp = P4buApplication.db?.getStrategy(currentMode)?.Applications
                ?.find { it.isAllow && it.PackageName == packageName }

            if (strategyApp != null) {
                handleStrategyAppAutoAuthorize(strategyApp, "packageAdded")
            }
        }

        /**
         * Shared list exposed through getStrategyListValue. This file only clears it.
         */
        private val strategyList: MutableList<Any?> = ArrayList<Any?>()
        /**
         * The packages allowed in FREE mode, as of the last strategy run.
         */
        private val freeModePackages: HashSet<String?> = HashSet<String?>()

        @JvmField
        var browserWebsite: BrowserWebsite? = null

        /**
         * Gates the verbose per-package logs in the classification loops. It defaults to true.
         */
        @JvmField
        var logAppChanges: Boolean = true
    }
}

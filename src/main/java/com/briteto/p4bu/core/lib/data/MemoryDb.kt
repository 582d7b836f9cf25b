/*
 * Holds one process-wide, in-memory cache of app, strategy, user-app, device and widget data, and
 * finds entries by scanning lists for a mode, package name or id. Strategies are found by their
 * mode string. The companion helpers read the mode saved under "current_mode" in prefs, or use the
 * fixed "CONTROL" or "FREE" mode, to list a strategy's packages. User-app rows are kept in two
 * lists, one for the current mode and one for all modes; insert and delete change both, and
 * uploadUserApp replaces the current mode's rows in the all-modes list. Only some methods are
 * @Synchronized on the instance, and the rest read and write fields without a lock.
 */
package com.briteto.p4bu.core.lib.data

import android.text.TextUtils
import androidx.annotation.Keep
import channel.ChannelMode
import com.briteto.p4bu.common.oss.OssHelper
import com.briteto.p4bu.common.utils.GsonUtils
import com.briteto.p4bu.core.ChannelConfig
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.entities.AppViewModel
import com.briteto.p4bu.ii.lib.entities.ApplicationTable
import com.briteto.p4bu.ii.lib.entities.BrowseHistoryTable
import com.briteto.p4bu.ii.lib.entities.DeviceInfoTable
import com.briteto.p4bu.ii.lib.entities.DeviceStatusTable
import com.briteto.p4bu.ii.lib.entities.DeviceUserInfoTable
import com.briteto.p4bu.ii.lib.entities.SettingStrategyTable
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.entities.UserAppTable
import com.briteto.p4bu.ii.lib.utils.ApplicationUtils
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.ii.lib.utils.PrefsHelper
import com.briteto.p4bu.ii.lib.utils.Util
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.deviceanduser.model.IndexTable
import com.briteto.p4bu.strategy.manager.TimeLockManager
import com.google.gson.Gson

@Keep
class MemoryDb {
    /**
     * The single instance is built when this holder initialises, which happens as soon as the
     * companion loads and reads it.
     */
    private object MemoryDbHolder {
        val holder = MemoryDb()
    }
    /**
     * Keyed by PackageName; updateAppViewModels swaps in a whole new map, so a map reference taken
     * earlier stops seeing later updates.
     */
    var appViewModelMaps = hashMapOf<String, AppViewModel>()
    var applicationTables: MutableList<ApplicationTable> = arrayListOf()
    private val browseHistoryTables: MutableList<BrowseHistoryTable> = arrayListOf()
    private var deviceInfo: DeviceInfoTable? = null
    private var mWidgetList: List<StrategyTable.WidgetsItem> = arrayListOf()
    var sitePackageNames: MutableList<String> = arrayListOf()
        private set
    var strategies: MutableList<StrategyTable> = arrayListOf()
    private var settingStrategies: MutableList<SettingStrategyTable> = arrayListOf()
    val userAppTables: MutableList<UserAppTable> = arrayListOf()
    var deviceStatus: DeviceStatusTable = DeviceStatusTable()
        private set
    /**
     * Rows for the current mode only; getCurrentUserAppTables hands out this same list, so
     * callers' changes land here directly.
     */
    private val mCurrentUserAppTables: MutableList<UserAppTable> = arrayListOf()
    companion object {
        private val instance = MemoryDbHolder.holder
        private val LOGCAT = "P4bu" + MemoryDb::class.java.simpleName

        @JvmStatic
        fun getInstance(): MemoryDb = instance

        // Lists every application in the current mode's strategy, whatever its IsAllow flag; the
        // list is empty when there is no MemoryDb or no strategy for that mode.
        fun getUserAppPoolPackageNames(): MutableList<String> {
            val list = mutableListOf<String>()
            val memoryDb = P4buApplication.db
            if (memoryDb != null) {
                val strategy = memoryDb.getStrategy(PrefsHelper.getInstance().getString("current_mode"))
                strategy?.Applications?.forEach { app ->
                    list.add(app.PackageName)
                }
            }
            return list
        }


        fun getUserAppPoolApps(): MutableList<StrategyTable.ApplicationItem> {
            val list = mutableListOf<StrategyTable.ApplicationItem>()
            val memoryDb = P4buApplication.db
            if (memoryDb != null) {
                val strategy = memoryDb.getStrategy(PrefsHelper.getInstance().getString("current_mode"))
                strategy?.Applications?.forEach { app ->
                    list.add(app)
                }
            }
            return list
        }


        // Unlike the current-mode helpers, this keeps only CONTROL-strategy apps whose IsAllow is
        // true.
        fun getControlUserAppPoolPackageNames(): MutableList<String> {
            val list = mutableListOf<String>()
            val memoryDb = P4buApplication.db
            if (memoryDb != null) {
                val strategy = memoryDb.getStrategy("CONTROL")
                strategy?.Applications?.forEach { app ->
                    if(app.IsAllow){
                        list.add(app.PackageName)
                    }
                }
            }

            return list
        }

        // Same filter as the CONTROL helper, applied to the FREE strategy.
        fun getFreeUserAppPoolPackageNames(): MutableList<String> {
            val list = mutableListOf<String>()
            val memoryDb = P4buApplication.db
            if (memoryDb != null) {
                val strategy = memoryDb.getStrategy("FREE")
                strategy?.Applications?.forEach { app ->
                    if(app.IsAllow){
                        list.add(app.PackageName)
                    }
                }
            }

            return list
        }
    }

    /**
     * Removes only the first row in each list whose package and mode both match the current mode;
     * any later duplicates stay because of the break.
     */
    @Synchronized
    fun deleteCurrentUserApp(packageName: String) {
        val currentMode = PrefsHelper.getInstance().getString("current_mode")
        LogUtils.d(LOGCAT, "deleteUserApp packageName=$packageName,mCurrentMode=$currentMode")
        val currentIterator = mCurrentUserAppTables.iterator()
        while (currentIterator.hasNext()) {
            val table = currentIterator.next()
            if (packageName == table.PackageName && currentMode == table.Mode) {
                LogUtils.d(LOGCAT, "current user app deleteUserApp remove" + Gson().toJson(table))
                currentIterator.remove()
                break
            }
        }
        val allIterator = userAppTables.iterator()
        while (allIterator.hasNext()) {
            val table = allIterator.next()
            if (packageName == table.PackageName && currentMode == table.Mode) {
                LogUtils.d(LOGCAT, "all user app deleteUserApp remove" + Gson().toJson(table))
                allIterator.remove()
                break
            }
        }
    }

    fun getAppViewModelByPackage(packageName: String): AppViewModel? {
        return appViewModelMaps[packageName]
    }

    fun getAppViewModelLists(): List<AppViewModel> {
        return ArrayList(appViewModelMaps.values)
    }

    /**
     * Needs an exact versionCode match, so the same package at another version returns null.
     */
    fun getApplication(packageName: String?, versionCode: Long): ApplicationTable? {
        applicationTables.forEach {
            if (it.PackageName == packageName && it.versionCode == versionCode) {
                return it
            }
        }
        return null
    }

    fun getApplicationById(id: String?): ApplicationTable? {
        applicationTables.forEach {
            if (it.Id == id) {
                return it
            }
        }
        return null
    }

    /**
     * Falls back to the package name itself, so the caller always gets a string it can show.
     */
    fun getApplicationLabel(packageName: String): String {
        for (application in applicationTables) {
            if (application.PackageName == packageName) {
                return application.PackageLabel
            }
        }
        return packageName
    }

    /**
     * Picks the id from the real-mode channel or the current user's UserId, then filters by
     * channel. For example, in real mode with channel "A", rows with channel "A", the stored
     * channel or the user's UserId are kept.
     */
    val applications: List<ApplicationTable>
        @Synchronized get() {
        val tables = mutableListOf<ApplicationTable>()
        var channelOrUserId = ""
        if (ChannelMode.isRealMode()) {
            channelOrUserId = ChannelConfig.getChannel()
        } else {
            channelOrUserId = DeviceUserManager.getInstance().indexTable.UserId
        }
        // This runs before the all-apps check, so an empty id returns nothing even when every app
        // would be visible.
        if (TextUtils.isEmpty(channelOrUserId)) {
            return tables
        }
        if (ChannelMode.isAllAppsVisible()) {
            tables.addAll(applicationTables)
        } else {
            // Keep only apps of this channel, the stored channel or the current user
            applicationTables.forEach {
                if (it.channel == channelOrUserId || it.channel == ChannelConfig.getChannel() || it.channel==DeviceUserManager.getInstance().indexTable.UserId) {
                    tables.add(it)
                }
            }
        }
        return tables
    }

    fun getCurrentUserAppTables(): MutableList<UserAppTable> {
        return mCurrentUserAppTables
    }

    /** The same list as getCurrentUserAppTables, for callers that read it as a property. */
    val currentUserAppTables: MutableList<UserAppTable>
        @JvmName("currentUserAppTables") get() = mCurrentUserAppTables

    fun getDeviceInfo(): DeviceInfoTable? {
        return deviceInfo
    }

    fun getIndex(): IndexTable {
        return DeviceUserManager.getInstance().indexTable
    }

    /**
     * Returns the first entry whose mode equals the argument; a null mode matches only entries
     * whose mode is null.
     */
    fun getSettingStrategy(mode: String?): SettingStrategyTable? {
        settingStrategies.forEach {
            if (it.mode == mode) return it

        }
        return null;

    }

    fun getStrategy(mode: String?): StrategyTable? {
        strategies.forEach {
            if (it.mode == mode) return it
        }
    return null
    }

    /**
     * Builds a new list, but it holds the same row objects, so editing a row changes the cache.
     */
    fun getUserAppTables(mode: String?): MutableList<UserAppTable> {
        val tables = mutableListOf<UserAppTable>()
        userAppTables.forEach {
            if (it.Mode == mode) {
                tables.add(it)
            }
        }
        return tables
    }

    /**
     * Sets data's Mode to the current mode. A row with the same package in either list, whatever
     * its mode, is updated in place with install time and version. Data itself is added only when
     * no such row exists, and then the same object goes into both lists. Errors are logged and
     * swallowed, so the first list may change while the second does not.
     */
    @Synchronized
    fun insertCurrentUserApp(data: UserAppTable) {
        try {
            // If the installed version is higher it wins: installed 12 against data 10 makes data
            // 12, while installed 8 leaves 10.
            var versionCode = ApplicationUtils.instance.getVersionCodePackageName(data.PackageName)
            if (versionCode > data.VersionCode) {
                data.VersionCode = versionCode
            }
            LogUtils.d(LOGCAT, "insertCurrentUserApp data=${Gson().toJson(data)}")
            data.Mode = PrefsHelper.getInstance().getString("current_mode")
            var app = mCurrentUserAppTables.firstOrNull { it.PackageName == data.PackageName }
            if (null == app) {
                val matchItem = Util.findMatch(mCurrentUserAppTables) { it.PackageName == data.PackageName && it.Mode == data.Mode }
                if (matchItem == null) {
                    mCurrentUserAppTables.add(data)
                }
            } else {
                app.LastInstallTime = data.LastInstallTime
                app.VersionCode = data.VersionCode
            }
            app = userAppTables.firstOrNull { it.PackageName == data.PackageName }
            if (null == app) {
                val matchItem = Util.findMatch(userAppTables) { it.PackageName == data.PackageName && it.Mode == data.Mode }
                if (matchItem == null) {
                    userAppTables.add(data)
                }
            } else {
                app.LastInstallTime = data.LastInstallTime
                app.VersionCode = data.VersionCode
            }
        } catch (e: Throwable) {
            LogUtils.d(LOGCAT, "insertCurrentUserApp Throwable = $e")
        }
    }

    /**
     * Serialises the list to JSON and sends it to the MDM manager under "setWidgetList"; `!!`
     * throws if jsonCreate returns null.
     */
    fun setmWidgetList(mWidgetList: List<StrategyTable.WidgetsItem>) {
        this.mWidgetList = mWidgetList
        P4buApplication.iMdmManager.putRemoteString("setWidgetList", GsonUtils.jsonCreate(mWidgetList)!!)
    }

    fun updateAppViewModel(appViewModel: AppViewModel) {
        appViewModelMaps[appViewModel.PackageName] = appViewModel
    }

    fun updateAppViewModels(appViewModels: HashMap<String, AppViewModel>) {
        appViewModelMaps = appViewModels
    }

    fun updateApplications(tables: MutableList<ApplicationTable>?) {
        // A null argument becomes an empty list, so applicationTables is never null.
        applicationTables = tables ?: mutableListOf()
    }

    /**
     * Copies into the existing list instead of replacing it, so lists already handed out by
     * getCurrentUserAppTables stay live.
     */
    fun updateCurrentUserTable(mCurrentUserAppTables: MutableList<out UserAppTable>?) {
        this.mCurrentUserAppTables.clear()
        if (mCurrentUserAppTables != null) {
            this.mCurrentUserAppTables.addAll(mCurrentUserAppTables)
        }
    }

    fun updateDeviceInfo(data: DeviceInfoTable?) {
        deviceInfo = data
    }

    /**
     * Does nothing while deviceInfo is null.
     */
    fun updateDeviceInfoId(id: String?) = run { deviceInfo?.Id = id }

    fun updateDeviceStatus(data: DeviceStatusTable) {
        deviceStatus = data
    }

    fun updateIndex(index: IndexTable) {
        DeviceUserManager.getInstance().indexTable = index
    }

    fun setSettingStrategies(tables: MutableList<SettingStrategyTable>) {
        settingStrategies = tables
    }

    /**
     * Keeps the caller's list itself, not a copy.
     */
    fun updateSitePackageNames(sitePackageNames: MutableList<String>) {
        this.sitePackageNames = sitePackageNames
    }

    /**
     * A rule list is rebuilt only when it is empty and its source data is not. Strategies that
     * already have rules keep them, and a null classTimes counts as empty.
     */
    fun updateStrategies(tables: MutableList<StrategyTable>) {
        // Build missing rules from the raw time ranges and app/class times
        tables.forEach {
            val needUpdateTimeRange = it.timeRangeRules.isEmpty() && it.timeRanges.isNotEmpty()
            val needUpdateTimeRule =
                it.appRules.isEmpty() && (it.AppTimes.isNotEmpty() || it.classTimes?.isNotEmpty() ?: false)
            if (needUpdateTimeRange) {
                it.timeRangeRules.clear()
                it.timeRangeRules.addAll(TimeLockManager.getInstance().convertTimeRanges(it.timeRanges))
            }
            if (needUpdateTimeRule) {
                it.appRules.clear()
                it.appRules.addAll(TimeLockManager.getInstance().buildTimeRules(it.AppTimes, it.classTimes))
            }
        }
        strategies = tables
    }

    @Synchronized
    fun updateUserApp(tables: MutableList<out UserAppTable>?) {
        userAppTables.clear()
        tables?.let {
            userAppTables.addAll(it)
        }
    }

    /**
     * Does nothing when the current list is empty, so the all-modes list keeps its old rows for
     * this mode. Otherwise it drops every all-modes row of the current mode, then appends current
     * rows not already present by package and mode. For example, current rows [a, a, b] become [a,
     * b]. Like insert and delete, it holds the instance lock.
     */
    @Synchronized
    fun uploadUserApp() {
        if (mCurrentUserAppTables.isNotEmpty()) {
            val mode = PrefsHelper.getInstance().getString("current_mode")
            val iterator = userAppTables.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().Mode == mode) {
                    try {
                        iterator.remove()
                    } catch (e: Exception) {
                        LogUtils.e(LOGCAT, "Exception", e)
                    }
                }
            }
            mCurrentUserAppTables.forEach {
                val matchItem = Util.findMatch(userAppTables) { sameApp ->
                    sameApp.PackageName == it.PackageName && sameApp.Mode == it.Mode
                }
                if (matchItem == null) {
                    userAppTables.add(it)
                }
            }
        }
    }

    /**
     * Missing or unparsable JSON yields a default DeviceStatusTable; the result is returned, not
     * stored in deviceStatus.
     */
    suspend fun downloadDeviceStatus(): DeviceStatusTable {
        val json = OssHelper.downloadString(getIndex().PathDeviceStatus)
        return GsonUtils.json2Bean(json, DeviceStatusTable::class.java) ?: DeviceStatusTable()
    }

    /**
     * Throws when the downloaded JSON cannot be parsed into a DeviceUserInfoTable.
     */
    suspend fun downloadDeviceUserInfo(): DeviceUserInfoTable {
        val json = OssHelper.downloadString(getIndex().PathDeviceUserInfo)
        return GsonUtils.json2Bean(json, DeviceUserInfoTable::class.java)
            ?: throw Throwable("DeviceUserInfoTable is null")
    }
}

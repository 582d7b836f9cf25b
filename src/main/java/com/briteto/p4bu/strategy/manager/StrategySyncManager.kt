package com.briteto.p4bu.strategy.manager

import com.briteto.p4bu.common.oss.OssHelper
import com.briteto.p4bu.common.utils.GsonUtils
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.entities.ApplicationTable
import com.briteto.p4bu.ii.lib.entities.SettingStrategyTablePath
import com.briteto.p4bu.ii.lib.entities.StrategyTablePath
import com.briteto.p4bu.ii.lib.utils.LogUtils
import dao.CacheEntity

/**
 * Pulls what the server keeps for this device from the cloud storage paths of the index into the
 * app's stores. [src] names the caller in the log. A missing object leaves the stored data as it is.
 */
class StrategySyncManager private constructor() {

    /** The strategy tables of every path, merged per mode by StrategyManager. */
    suspend fun updateStrategy(src: String) {
        val paths = download(src, "updateStrategy", P4buApplication.db.getIndex().PathStrategys, StrategyTablePath::class.java)
        if (paths.isNotEmpty()) StrategyManager.buildStrategies(paths)
    }

    /** The setting tables of the strategies, merged per mode by StrategyManager. */
    suspend fun updateStrategyItems(src: String) {
        val paths = download(src, "updateStrategyItems", P4buApplication.db.getIndex().PathStrategysSetting, SettingStrategyTablePath::class.java)
        if (paths.isNotEmpty()) StrategyManager.buildSettingStrategies(paths)
    }

    /** The device's switch status. */
    suspend fun updateStrategySwitch(src: String) {
        LogUtils.i(TAG, "updateStrategySwitch src=$src")
        val db = P4buApplication.db
        if (db.getIndex().PathDeviceStatus.isNotEmpty()) db.updateDeviceStatus(db.downloadDeviceStatus())
    }

    /** The applications of the app pools. */
    suspend fun updateAppPool(src: String) {
        val applications = ArrayList<ApplicationTable>()
        for (path in P4buApplication.db.getIndex().PathAppPools) {
            val json = OssHelper.downloadString(path) ?: continue
            applications.addAll(GsonUtils.json2BeanArrayPlus(json, ApplicationTable::class.java))
        }
        LogUtils.i(TAG, "updateAppPool src=$src applications=${applications.size}")
        if (applications.isNotEmpty()) P4buApplication.db.updateApplications(applications)
    }

    /** The user's applied applications. */
    suspend fun updateAppPoolSetting(src: String) {
        cache(src, P4buApplication.db.getIndex().PathApplyApplication, CacheEntity.APPLY_APPLICATION)
    }

    /** The user's applied websites. */
    suspend fun updateWebsite(src: String) {
        cache(src, P4buApplication.db.getIndex().PathApplyWebsite, CacheEntity.APPLY_WEBSITE)
    }

    private suspend fun <T> download(src: String, what: String, paths: List<String>, clazz: Class<T>): MutableList<T> {
        val tables = ArrayList<T>()
        for (path in paths) {
            val json = OssHelper.downloadString(path) ?: continue
            GsonUtils.json2Bean(json, clazz)?.let { tables.add(it) }
        }
        LogUtils.i(TAG, "$what src=$src paths=${paths.size} tables=${tables.size}")
        return tables
    }

    private suspend fun cache(src: String, path: String, name: String) {
        val json = if (path.isEmpty()) null else OssHelper.downloadString(path)
        LogUtils.i(TAG, "$name src=$src path=$path found=${json != null}")
        if (json == null) return
        val userId = P4buApplication.db.getIndex().UserId
        AppDb.getCacheDao().insert(CacheEntity(userId, name, json, System.currentTimeMillis()))
    }

    companion object {
        private const val TAG = "P4buStrategySync"
        private val instance = StrategySyncManager()

        @JvmStatic
        fun getInstance(): StrategySyncManager = instance
    }
}

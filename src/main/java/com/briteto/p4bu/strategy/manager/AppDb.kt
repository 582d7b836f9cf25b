/*
 * Defines the app's Room database for OSS data, strategy and cache tables, reached through one
 * lazily built shared instance whose DAOs the companion getters hand out. Every getter goes
 * through getInstance, so the first DAO call of any kind opens the database file. Start-up
 * launches an IO-thread deletion of week-old OSS and strategy rows. It then widens the cursor
 * window at once, without waiting for that deletion.
 */
package com.briteto.p4bu.strategy.manager

import android.database.CursorWindow
import androidx.room.Room
import androidx.room.RoomDatabase
import com.briteto.p4bu.common.utils.TimeUtils
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.utils.LogUtils
import androidx.room.Database
import dao.ApplyApplicationDao
import dao.ApplyWebsiteDao
import dao.CacheDao
import dao.CacheEntity
import dao.LogDao
import dao.OssDataDao
import dao.OssDataEntity
import dao.StrategyDao
import dao.StrategyEntity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [OssDataEntity::class, StrategyEntity::class, CacheEntity::class], version = 2, exportSchema = false)
abstract class AppDb : RoomDatabase() {
    abstract val ossDataDao: OssDataDao
    abstract val strategyDao: StrategyDao
    abstract val logDao: LogDao
    abstract val cacheDao2: CacheDao
    abstract val applyApplicationDao: ApplyApplicationDao
    abstract val applyWebsiteDao: ApplyWebsiteDao

    /** The start-up step: the seven-day cleanup and the larger cursor window. */
    fun init() = initCursorWindowSize()

    companion object {
        // Volatile lets threads that read instance outside the lock see a fully built database.
        @Volatile
        private var instance: AppDb? = null

        // Deletes data older than seven days in the background and enlarges the cursor window to 5 MB.
        fun initCursorWindowSize() {
            MainScope().launch(kotlinx.coroutines.Dispatchers.IO) {
                // Any failure, including one while opening the database, is caught and logged
                // rather than thrown out of the coroutine.
                kotlin.runCatching {
                    // 3600 * 1000 * 24 * 7 is 604,800,000 ms, which fits in Int, so nothing
                    // overflows before it is subtracted from the Long clock.
                    val cutoff = System.currentTimeMillis() - 3600 * 1000 * 24 * 7
                    getOssDataDao().deleteExpired(cutoff)
                    getStrategyDao().deleteExpired(cutoff)
                    LogUtils.i("AppDb", "deleteExpiredData delete 7 Days Ago stime = $cutoff , ${TimeUtils.format(cutoff)}")
                }.onFailure {
                    LogUtils.i("AppDb", "deleteExpiredData delete 7 Days Ago Throwable = $it")
                }
            }
            try {
                // The field is static, so set takes a null receiver; if the field is absent or
                // blocked, only a log line results and the default window size stays.
                val field = CursorWindow::class.java.getDeclaredField("sCursorWindowSize")
                field.isAccessible = true
                field.set(null, 5 * 1024 * 1024)
            } catch (e: Throwable) {
                LogUtils.i("AppDb", "sCursorWindowSize Throwable = $e")
            }
        }

        private val MIGRATION_1_2: androidx.room.migration.Migration = object : androidx.room.migration.Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // When upgrading from schema 1, this sets dataVersion to 1 on every existing
                // ossdata row and changes no table structure.
                database.execSQL("UPDATE ossdata SET dataVersion = 1")
            }
        }

        fun getOssDataDao(): OssDataDao {
            return getInstance().ossDataDao
        }

        fun getMigration1To2(): androidx.room.migration.Migration {
            return MIGRATION_1_2
        }

        fun getStrategyDao(): StrategyDao {
            return getInstance().strategyDao
        }

        val logDao: LogDao
            get() {
                return getInstance().logDao
            }

        /** The shared database, built on first use; every DAO getter opens it here. */
        @JvmStatic
        fun getInstance(): AppDb {
            // The outer check skips locking once the database is built; the inner check stops two
            // threads that both passed the outer one from building two databases.
            if (instance == null) {
                synchronized(AppDb::class.java) {
                    if (instance == null) {
                        // Room runs MIGRATION_1_2 for the 1-to-2 upgrade; any other version change
                        // with no migration drops and recreates the tables.
                        instance = Room.databaseBuilder(
                            P4buApplication.context,
                            AppDb::class.java, "fdcontrol.db"
                        ).allowMainThreadQueries().fallbackToDestructiveMigration().addMigrations(MIGRATION_1_2).build()
                    }
                }
            }
            return instance!!
        }

        fun getApplyStore(): ApplyApplicationDao = getInstance().applyApplicationDao

        fun applyWebsiteDao(): ApplyWebsiteDao = getInstance().applyWebsiteDao

        @JvmStatic
        fun getCacheDao(): CacheDao {
            return getInstance().cacheDao2
        }

    }
}

package com.briteto.p4bu.ii.lib.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The settings database ("settings.db"): the package_status table that ApkManager keeps in line
 * with the hidden packages and PackageContentProvider serves to other apps.
 */
@Database(entities = [PackageStatus::class], version = 1, exportSchema = false)
abstract class SettingsDb : RoomDatabase() {
    abstract val settingsDao: SettingsDao

    companion object {
        @Volatile
        private var instance: SettingsDb? = null

        /** The DAO of the one shared database, built on first use from the application context. */
        @JvmStatic
        fun getDao(context: Context): SettingsDao {
            if (instance == null) {
                synchronized(SettingsDb::class.java) {
                    if (instance == null) {
                        // The provider answers on the caller's thread, the main one included.
                        instance = Room.databaseBuilder(
                            context.applicationContext ?: context,
                            SettingsDb::class.java, "settings.db"
                        ).allowMainThreadQueries().build()
                    }
                }
            }
            return instance!!.settingsDao
        }
    }
}

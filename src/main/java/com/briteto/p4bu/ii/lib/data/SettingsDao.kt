/*
 * Room queries on package_status: cursors over all rows or the one row an _id names, which a
 * provider can return as they are, plus a row list, insert and delete.
 */
package com.briteto.p4bu.ii.lib.data

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SettingsDao {
    @Query("SELECT * FROM package_status")
    fun getAllPackagesCursor(): Cursor

    @Query("SELECT * FROM package_status WHERE _id = :id")
    fun getPackagesCursorById(id: Long): Cursor

    @Query("SELECT * FROM package_status")
    fun getAllPackages(): List<PackageStatus>

    @Delete
    fun deletePackage(packageStatus: PackageStatus)

    /**
     * Returns the generated _id of the new row.
     */
    @Insert
    fun insertPackageStatus(packageStatus: PackageStatus): Long
}

package com.briteto.p4bu.ii.lib.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A row of the package_status table that PackageContentProvider serves: a package the launcher
 * keeps hidden, with its status.
 */
@Entity(tableName = "package_status")
class PackageStatus(var packageName: String, var status: Int) {
    /** The row id a package_status/# URI names. */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Long = 0
}

package dao

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A row of the ossdata table: the compressed JSON of one object-storage file, with its data
 * version and the time it was saved (the seven-day cleanup reads [time]).
 */
@Entity(tableName = "ossdata")
class OssDataEntity(
    @PrimaryKey
    var objectKey: String,
    var dataVersion: Long,
    var dataCompressValue: ByteArray,
    var time: Long
)

package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface OssDataDao {
    /** Saves a file's data, replacing the row of the same object key. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: OssDataEntity)

    /** Deletes the rows saved before [time] (ms); returns how many went. */
    @Query("DELETE FROM ossdata WHERE time < :time")
    fun deleteExpired(time: Long): Int
}

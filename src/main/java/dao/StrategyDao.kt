package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StrategyDao {
    /** Saves the strategy JSON of a path, replacing the row of the same path. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(strategy: StrategyEntity)

    /** Deletes the rows saved before [time] (ms); returns how many went. */
    @Query("DELETE FROM strategy WHERE time < :time")
    fun deleteExpired(time: Long): Int
}

package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CacheDao {
    /** Saves a user's value, replacing the row of the same user and name. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(cache: CacheEntity)

    /** The browser's website rules JSON of the user, or null when none was saved. */
    @Query("SELECT value FROM cache WHERE userId = :userId AND name = '${CacheEntity.BROWSER_WEBSITE}'")
    fun getBrowserWebsites(userId: String): String?
}

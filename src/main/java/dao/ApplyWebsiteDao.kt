package dao

import androidx.room.Dao
import androidx.room.Query

/** The websites a user applied for, kept in the cache table. */
@Dao
interface ApplyWebsiteDao {
    /** The JSON list of the user's applied websites, or null when none was saved. */
    @Query("SELECT value FROM cache WHERE userId = :userId AND name = '${CacheEntity.APPLY_WEBSITE}'")
    fun query(userId: String): String?
}

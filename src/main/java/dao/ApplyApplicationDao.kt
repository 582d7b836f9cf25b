package dao

import androidx.room.Dao
import androidx.room.Query

/** The applications a user applied for, kept in the cache table. */
@Dao
interface ApplyApplicationDao {
    /** The JSON list of the user's applied applications, or null when none was saved. */
    @Query("SELECT value FROM cache WHERE userId = :userId AND name = '${CacheEntity.APPLY_APPLICATION}'")
    fun getApplyApplicationsJson(userId: String): String?
}

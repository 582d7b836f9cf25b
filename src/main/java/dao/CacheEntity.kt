package dao

import androidx.room.Entity

/**
 * A row of the cache table: one JSON value the server keeps for a user, by [name]
 * ([BROWSER_WEBSITE], [APPLY_APPLICATION], [APPLY_WEBSITE]), with the time it was saved.
 */
@Entity(tableName = "cache", primaryKeys = ["userId", "name"])
class CacheEntity(
    var userId: String,
    var name: String,
    var value: String,
    var time: Long
) {
    companion object {
        /** The website rules handed to the browser. */
        const val BROWSER_WEBSITE = "browser_website"

        /** The applications the user applied for. */
        const val APPLY_APPLICATION = "apply_application"

        /** The websites the user applied for. */
        const val APPLY_WEBSITE = "apply_website"
    }
}

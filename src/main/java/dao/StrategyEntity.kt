package dao

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A row of the strategy table: the strategy JSON read from one storage path, with the time it was
 * saved (the seven-day cleanup reads [time]).
 */
@Entity(tableName = "strategy")
class StrategyEntity(
    @PrimaryKey
    var path: String,
    var json: String,
    var time: Long
)

package dao

import androidx.room.Dao

/** The log DAO AppDb hands out; no query of it is used yet. */
@Dao
interface LogDao

/*
 * Tests for AppDb, run with a plain Application so that P4buApplication's start-up does not run.
 * setUp builds a P4buApplication by hand, attaches the test context through reflection, sets it as
 * P4buApplication.context (where AppDb opens), and drops the AppDb singleton so each test opens
 * its own database. tearDown closes the database and drops the singleton again. The tests cover
 * the version 1 to 2 migration, the deleteExpired cutoff, and cache reads kept apart by user.
 */
package com.briteto.p4bu.strategy.manager

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.ii.lib.utils.LogUtils
import dao.CacheEntity
import dao.StrategyEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDbTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        LogUtils.init(context)
        // AppDb opens on P4buApplication.context: an application over the test's context, without
        // the app's start-up.
        val app = P4buApplication()
        // attachBaseContext is protected, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod<Any>(app, "attachBaseContext", ClassParameter.from(Context::class.java, context))
        P4buApplication.context = app
        // Drops any instance an earlier test left, so the next getter opens the database again on
        // this context.
        ReflectionHelpers.setStaticField(AppDb::class.java, "instance", null)
    }

    @After
    fun tearDown() {
        // Closes before clearing, so no open handle is left on the database file for the next
        // test.
        AppDb.getInstance().close()
        ReflectionHelpers.setStaticField(AppDb::class.java, "instance", null)
    }

    @Test
    fun v1DatabaseIsMigratedWhenAGetterOtherThanLogDaoOpensIt() {
        // Must be the file name AppDb opens, or the prepared version 1 file would never be seen.
        val file = context.getDatabasePath("fdcontrol.db")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            V1_SCHEMA.forEach { db.execSQL(it) }
            db.execSQL("INSERT INTO ossdata (objectKey, dataVersion, dataCompressValue, time) VALUES (?, ?, ?, ?)", arrayOf<Any>("strategy/a.json", 0L, byteArrayOf(1), 5L))
            // Marking the file as version 1 makes the next open run the migration.
            db.version = 1
        }

        // The database is opened only through the strategy DAO getter, and that getter has to
        // trigger the migration.
        AppDb.getStrategyDao()
        AppDb.getInstance().openHelper.readableDatabase.query("SELECT objectKey, dataVersion FROM ossdata").use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            assertEquals("strategy/a.json", c.getString(0))
            // The dataVersion of 0 written above reads back as 1 after the migration.
            assertEquals(1L, c.getLong(1))
        }
        assertEquals(2, AppDb.getInstance().openHelper.readableDatabase.version)
    }

    @Test
    fun deleteExpiredKeepsRowsSavedAtOrAfterTheCutoff() {
        val dao = AppDb.getStrategyDao()
        dao.insert(StrategyEntity("old", "{}", 999L))
        dao.insert(StrategyEntity("new", "{}", 1000L))

        // The row saved at 999 is older than the cutoff of 1000 and is deleted, while the row
        // saved at 1000 stays; the repeat call deletes nothing.
        assertEquals(1, dao.deleteExpired(1000L))
        assertEquals(0, dao.deleteExpired(1000L))
    }

    @Test
    fun userStoresReadTheirOwnValueOfTheUser() {
        // Cache rows are keyed by user id and name, so each user holds their own value under each
        // name.
        AppDb.getCacheDao().insert(CacheEntity("u1", CacheEntity.APPLY_APPLICATION, "[{\"ApplicationId\":\"7\"}]", 1L))
        AppDb.getCacheDao().insert(CacheEntity("u1", CacheEntity.BROWSER_WEBSITE, "{\"mode\":\"CONTROL\"}", 1L))
        AppDb.getCacheDao().insert(CacheEntity("u2", CacheEntity.APPLY_WEBSITE, "[]", 1L))

        assertEquals("[{\"ApplicationId\":\"7\"}]", AppDb.getApplyStore().getApplyApplicationsJson("u1"))
        assertEquals("{\"mode\":\"CONTROL\"}", AppDb.getCacheDao().getBrowserWebsites("u1"))
        // u1 has no APPLY_WEBSITE row, and u2's row is not returned for u1.
        assertEquals(null, AppDb.applyWebsiteDao().query("u1"))
        assertEquals("[]", AppDb.applyWebsiteDao().query("u2"))
    }

    companion object {
        /** Version 1 had the tables of version 2; only the meaning of dataVersion changed. */
        private val V1_SCHEMA = listOf(
            "CREATE TABLE `ossdata` (`objectKey` TEXT NOT NULL, `dataVersion` INTEGER NOT NULL, `dataCompressValue` BLOB NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`objectKey`))",
            "CREATE TABLE `strategy` (`path` TEXT NOT NULL, `json` TEXT NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`path`))",
            "CREATE TABLE `cache` (`userId` TEXT NOT NULL, `name` TEXT NOT NULL, `value` TEXT NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`userId`, `name`))"
        )
    }
}

/*
 * Tests for StrategyManager.buildStrategies. setUp installs MemoryDb and an IndexTable listing the
 * modes FREE and CONTROL. Each StrategyTablePath wraps its tables; the first path is the base, and
 * a later table with a Mode changes only that mode's strategy. After the build, each mode's
 * strategy is read back from MemoryDb.
 */
package com.briteto.p4bu.strategy.manager

import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.MemoryDb
import com.briteto.p4bu.deviceanduser.DeviceUserManager
import com.briteto.p4bu.deviceanduser.model.IndexTable
import com.briteto.p4bu.ii.lib.entities.StrategyMode
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.entities.StrategyTablePath
import com.briteto.p4bu.ii.lib.utils.LogUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StrategyManagerTest {

    @Before
    fun setUp() {
        LogUtils.init(RuntimeEnvironment.getApplication())
        P4buApplication.db = MemoryDb.getInstance()
        // Both modes are listed here, and each is expected to get a stored strategy.
        DeviceUserManager.getInstance().indexTable = IndexTable().apply {
            Modes = listOf("FREE", "CONTROL").map { code -> StrategyMode().apply { Code = code } }
        }
    }

    /**
     * One switch item with code AllowBluetooth and the given state.
     */
    private fun bluetooth(enabled: Boolean) = StrategyTable.SwitchItem().apply { Code = "AllowBluetooth"; IsEnabled = enabled }

    /**
     * The tables keep the order in which they are passed.
     */
    private fun path(vararg tables: StrategyTable) = StrategyTablePath().apply { Tables = tables.toMutableList() }

    @Test
    fun strategyPathsAreMergedPerModeIntoMemoryDb() {
        val base = StrategyTable().apply {
            Switchs.add(bluetooth(false))
            AppTimes.add(StrategyTable.AppTimesItem().apply { PackageName = "a.b"; IsEnabled = true; CanUseSecond = 600 })
        }
        val school = StrategyTable().apply {
            Mode = "CONTROL"
            Switchs.add(bluetooth(true))
        }
        // Must be a mutable list, because buildStrategies removes the base path from it.
        val paths = mutableListOf(path(base), path(school))

        StrategyManager.buildStrategies(paths)

        val control = P4buApplication.db.getStrategy("CONTROL")!!
        val free = P4buApplication.db.getStrategy("FREE")!!
        // Only the CONTROL table of the later path overrides the base switch.
        assertTrue(control.Switchs.single().IsEnabled)
        assertFalse(free.Switchs.single().IsEnabled)
        // MemoryDb builds each mode's app rules from its app times.
        assertEquals(listOf("a.b"), free.AppRules.single().AppPackageNames)
        // The base app time of 600 seconds reaches CONTROL too, because the later table sets no
        // app times.
        assertEquals(600, control.AppRules.single().CanUseSecond)
        // The base path is taken off the caller's list.
        assertEquals(1, paths.size)
    }

    @Test
    fun aLaterPathsSiteRuleUrlsReplaceThoseAnAppHadBefore() {
        // One browser app with a single enabled "blocked" site rule that holds one URL.
        fun browser(url: String) = StrategyTable.ApplicationItem().apply {
            PackageName = "a.browser"
            SiteRules.add(StrategyTable.SiteRuleItem().apply { Code = "blocked"; IsEnabled = true; Urls = mutableListOf(url) })
        }
        val base = StrategyTable().apply { Applications.add(browser("old.example")) }
        val school = StrategyTable().apply {
            Mode = "CONTROL"
            Applications.add(browser("new.example"))
        }

        StrategyManager.buildStrategies(mutableListOf(path(base), path(school)))

        val rule = P4buApplication.db.getStrategy("CONTROL")!!.Applications.single().siteRules.single()
        // The later URL replaces the earlier one instead of being added to it.
        assertEquals(listOf("new.example"), rule.Urls)
    }
}

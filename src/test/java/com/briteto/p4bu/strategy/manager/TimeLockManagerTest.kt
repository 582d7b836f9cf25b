/*
 * Tests for TimeLockManager's rule building and lock state. convertTimeRanges turns time ranges
 * into one screen rule per weekday, buildTimeRules turns app and class time limits into rules, and
 * executeSchedule sets isDuringTimeLock from the screen rules it is given. All tests share the
 * singleton, so the lock state one test leaves behind remains when the next test starts.
 */
package com.briteto.p4bu.strategy.manager

import com.briteto.p4bu.core.P4buApplication
import com.briteto.p4bu.core.lib.data.MemoryDb
import com.briteto.p4bu.ii.lib.entities.StrategyTable
import com.briteto.p4bu.ii.lib.utils.LogUtils
import com.briteto.p4bu.strategy.model.RuleUsableTimes
import com.briteto.p4bu.strategy.model.TimeRangeRuleItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimeLockManagerTest {
    /**
     * The same singleton in every test, so its state is carried over between them.
     */
    private val manager = TimeLockManager.getInstance()

    @Before
    fun setUp() {
        LogUtils.init(RuntimeEnvironment.getApplication())
        P4buApplication.db = MemoryDb.getInstance()
    }

    private fun time(weekDay: Int, start: String, end: String) =
        StrategyTable.UsableTimeItem().apply { WeekDay = weekDay; Start = start; End = end }

    @Test
    fun aTimeRangeBecomesOneUsableRulePerWeekDay() {
        val range = StrategyTable.TimeRangeItem().apply {
            IsEnabled = true
            UsableTimes = mutableListOf(time(1, "8:00", "12:00"), time(64, "9:00", "10:00"), time(1, "14:00", "24:00"))
        }
        // A range without times gives no rule.
        val empty = StrategyTable.TimeRangeItem().apply { IsEnabled = true }

        // Three times on weekdays 1, 64 and 1 give two rules, in the order the weekdays first
        // appear; the range with no times adds none.
        val rules = manager.convertTimeRanges(listOf(range, empty))

        assertEquals(listOf(1, 64), rules.map { it.WeekDay })
        // Both times for weekday 1 end up in one rule, in the input order.
        assertEquals(listOf("8:00-12:00", "14:00-24:00"), rules[0].UsableTimes.map { "${it.Start}-${it.End}" })
        assertTrue(rules.all { it.IsEnabled && it.RuleType == 2 && it.UsableTimesModel == 0 })
    }

    @Test
    fun appAndClassTimesBecomeRulesOfWhatTheyLimit() {
        val quota = StrategyTable.AppTimesItem().apply { PackageName = "a.b"; IsEnabled = true; CanUseSecond = 3600 }
        val nothing = StrategyTable.AppTimesItem().apply { PackageName = "c.d"; IsEnabled = true; CanUseSecond = 0 }
        val games = StrategyTable.ClassTimesItem().apply {
            Code = "games"
            IsEnabled = true
            PackageNames = mutableListOf("x.y", "x.z")
            UsableTimes = mutableListOf(RuleUsableTimes().apply { Start = "18:00"; End = "19:00" })
        }

        val rules = manager.buildTimeRules(listOf(quota, nothing), listOf(games))

        // 3600 allowed seconds gives type 1, 0 seconds gives type 0, and a class item gives type
        // 2.
        assertEquals(listOf(1, 0, 2), rules.map { it.RuleType })
        // TagId is the package name for app items and the class code for class items.
        assertEquals(listOf("a.b", "c.d", "games"), rules.map { it.TagId })
        // App limits give CanUseSecondMode 1, and the class limit, which has only time windows,
        // gives 0.
        assertEquals(listOf(1, 1, 0), rules.map { it.CanUseSecondMode })
        assertEquals(listOf("x.y", "x.z"), rules[2].AppPackageNames)
        // Every rule gets WeekDay 0x7F, with all seven low bits set.
        assertTrue(rules.all { it.WeekDay == 0x7F })
    }

    @Test
    fun theLockFollowsTodaysScreenRules() {
        val allDay = TimeRangeRuleItem().apply {
            IsEnabled = true; WeekDay = 0x7F; RuleType = 2
            UsableTimes = listOf(RuleUsableTimes().apply { Start = "0:00"; End = "24:00" })
        }
        // An enabled rule that is usable from 0:00 to 24:00 every day leaves the device unlocked
        // at any hour.
        manager.executeSchedule(listOf(allDay), null)
        assertFalse(manager.isDuringTimeLock)

        val never = TimeRangeRuleItem().apply { IsEnabled = true; WeekDay = 0x7F; RuleType = 3 }
        // An enabled type 3 rule with no usable times locks the device.
        manager.executeSchedule(listOf(never), null)
        assertTrue(manager.isDuringTimeLock)

        // The same rule once disabled is ignored, and the lock is released.
        never.IsEnabled = false
        manager.executeSchedule(listOf(never), null)
        assertFalse(manager.isDuringTimeLock)
    }
}

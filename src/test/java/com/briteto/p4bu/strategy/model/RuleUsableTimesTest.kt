/*
 * Tests for RuleUsableTimes, which turns its Start and End clock strings into a millisecond window
 * for today and reports whether the current time lies inside it and how much of the window is
 * left. The first test fills timeRange through currentDayChanged(); the second sets timeRange
 * directly, so it does not depend on the clock strings.
 */
package com.briteto.p4bu.strategy.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class RuleUsableTimesTest {

    @Test
    fun currentDayChangedResolvesStartAndEndToday() {
        val rule = RuleUsableTimes().apply { Start = "8:30"; End = "24:00" }
        rule.currentDayChanged()

        val start = Calendar.getInstance().apply { timeInMillis = rule.timeRange[0] }
        val end = Calendar.getInstance().apply { timeInMillis = rule.timeRange[1] }
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR))
        assertEquals(listOf(8, 30, 0), listOf(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), start.get(Calendar.SECOND)))
        // "24:00" resolves to the last second of the same day, 23:59:59, and not to midnight of
        // the next day.
        assertEquals(listOf(23, 59, 59), listOf(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE), end.get(Calendar.SECOND)))
    }

    @Test
    fun usableOnlyInsideTheWindowWithExtraTimeBeforeMidnight() {
        val now = System.currentTimeMillis()
        val rule = RuleUsableTimes().apply { End = "23:59"; timeRange = longArrayOf(now - 60_000, now + 30_000) }
        assertTrue(rule.isInDurationNoEnd())
        // The window closes 30 000 ms after now, so about 30 000 ms should be left; the check also
        // accepts up to 32 000.
        assertTrue(rule.canUseDuration() in 30_000L..32_000L)

        // With a window that opens a minute from now, the rule reports "not inside" and 0 ms left,
        // not a negative value and not the window's length.
        rule.timeRange = longArrayOf(now + 60_000, now + 120_000)
        assertFalse(rule.isInDurationNoEnd())
        assertEquals(0L, rule.canUseDuration())
    }
}
